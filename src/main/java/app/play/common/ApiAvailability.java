/*
 * Reports whether the Play services package is installed and current, and turns an error code into
 * an Intent or PendingIntent the user can act on. Status checks, version lookups, error strings
 * and signature checks go to PlayServicesChecker. This class adds the resolution intents and maps
 * an update in progress to SERVICE_UPDATING. getInstance hands out one shared instance, and that
 * instance keeps no state of its own.
 */
package app.play.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.util.DeviceProperties;
import com.google.android.gms.common.wrappers.Wrappers;

import compat.PendingIntents;
import internal.IntentFactory;

public class ApiAvailability {
    public static final int CLIENT_VERSION = PlayServicesChecker.CLIENT_VERSION;
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final ApiAvailability instance = new ApiAvailability();

    ApiAvailability() {
    }

    public static ApiAvailability getInstance() {
        return instance;
    }

    public int getApkVersion(Context context) {
        return PlayServicesChecker.getApkVersion(context);
    }

    public Intent getErrorResolutionIntent(Context context, int errorCode, String tag) {
        // Only three codes have a resolution. Missing or outdated leads to the store page, and
        // disabled leads to the app settings page. Every other code returns null, which
        // buildPendingIntent passes on as a null PendingIntent.
        if (errorCode != ConnectionResult.SERVICE_MISSING && errorCode != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            if (errorCode != ConnectionResult.SERVICE_DISABLED) {
                return null;
            }
            return IntentFactory.createSettingsIntent("com.google.android.gms");
        }
        // Wearables without a store get a fallback intent instead of a store link; with a null
        // context this check is skipped.
        if (context != null && DeviceProperties.isWearableWithoutPlayStore(context)) {
            return IntentFactory.createFallbackIntent();
        }
        // Builds a referrer of the form gcore_<CLIENT_VERSION>-<tag>-<package>-<versionCode>.
        // Empty parts keep their dash, so a null tag and a null context give
        // gcore_<CLIENT_VERSION>---.
        StringBuilder builder = new StringBuilder();
        builder.append("gcore_");
        builder.append(CLIENT_VERSION);
        builder.append("-");
        if (!TextUtils.isEmpty(tag)) {
            builder.append(tag);
        }
        builder.append("-");
        if (context != null) {
            builder.append(context.getPackageName());
        }
        builder.append("-");
        if (context != null) {
            // If the package lookup fails, only the version code is dropped and the store intent
            // is still built.
            try {
                builder.append(Wrappers.packageManager(context).getPackageInfo(context.getPackageName(), 0).versionCode);
            }
            catch (PackageManager.NameNotFoundException e) {
                // the version code is left out
            }
        }
        return IntentFactory.createStoreIntent("com.google.android.gms", builder.toString());
    }

    public PendingIntent getErrorPendingIntent(Context context, int errorCode, int requestCode) {
        return this.buildPendingIntent(context, errorCode, requestCode, null);
    }

    public PendingIntent buildPendingIntent(Context context, int errorCode, int requestCode, String tag) {
        Intent intent = this.getErrorResolutionIntent(context, errorCode, tag);
        if (intent == null) {
            return null;
        }
        // FLAG_UPDATE_CURRENT makes a repeat call that matches an existing PendingIntent replace
        // its extras with the new intent's.
        return PendingIntents.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntents.EXTRA_FLAGS);
    }

    public String getErrorString(int errorCode) {
        return PlayServicesChecker.getErrorString(errorCode);
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // This library's own CLIENT_VERSION is the minimum version accepted.
        return this.getErrorCodeWithMinVersion(context, CLIENT_VERSION);
    }

    public int getErrorCodeWithMinVersion(Context context, int minVersion) {
        // When PlayServicesChecker.isUpdating reports an update for this status, callers see
        // SERVICE_UPDATING instead of the raw code.
        int errorCode = PlayServicesChecker.getAvailabilityStatus(context, minVersion);
        if (PlayServicesChecker.isUpdating(context, errorCode)) {
            return ConnectionResult.SERVICE_UPDATING;
        }
        return errorCode;
    }

    public boolean isPackageGoogleSigned(Context context, String packageName) {
        return PlayServicesChecker.isPackageGoogleSigned(context, packageName);
    }

    public boolean isUserRecoverableError(int errorCode) {
        return PlayServicesChecker.isUserRecoverableError(errorCode);
    }
}
