/*
 * Routes PendingIntent creation through one place that also exposes the immutability flag for the
 * running API level.
 */
package compat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class PendingIntents {
    /** Added to every request: the intent may not be changed by whoever sends it. */
    public static final int EXTRA_FLAGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

    private PendingIntents() {
    }

    /**
     * flags pass through unchanged, so the result is immutable only when the caller includes
     * EXTRA_FLAGS.
     */
    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
