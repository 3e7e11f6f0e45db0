package internal;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Argument checks that throw NullPointerException on a missing value.
 */
public final class Logger {
    private Logger() {
    }

    public static <T> T checkNotNull(T value, String message) {
        return Preconditions.checkNotNull(value, message);
    }

    public static <T> T requireNotNull(T value) {
        return Preconditions.checkNotNull(value);
    }
}
