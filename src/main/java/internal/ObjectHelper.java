package internal;

import com.google.android.gms.common.internal.Objects;

/**
 * hashCode and toString helpers for value classes.
 */
public final class ObjectHelper {
    private ObjectHelper() {
    }

    public static int hashOf(Object... values) {
        return Objects.hashCode(values);
    }

    public static ToStringHelper toStringHelper(Object object) {
        return new ToStringHelper(Objects.toStringHelper(object));
    }

    /**
     * Collects name=value pairs and prints them as ClassName{name=value, ...}.
     */
    public static final class ToStringHelper {
        private final Objects.ToStringHelper helper;

        ToStringHelper(Objects.ToStringHelper helper) {
            this.helper = helper;
        }

        public ToStringHelper add(String name, Object value) {
            helper.add(name, value);
            return this;
        }

        @Override
        public String toString() {
            return helper.toString();
        }
    }
}
