package app.process;

import android.content.Context;

import com.google.android.gms.common.util.DeviceProperties;

public final class DeviceInfo {
    private DeviceInfo() {
    }

    /** True on a wearable that has no Play Store to install or update packages from. */
    public static boolean lacksPlayStore(Context context) {
        return DeviceProperties.isWearableWithoutPlayStore(context);
    }
}
