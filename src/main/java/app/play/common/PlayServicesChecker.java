/*
 * Gathers static wrappers around GooglePlayServicesUtilLight and GoogleSignatureVerifier, so
 * callers reach the Play services checks through one class. Each method passes its arguments
 * straight through and returns the library's answer unchanged, and no state is kept between calls.
 */
package app.play.common;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.GoogleSignatureVerifier;

/**
 * Checks the installed Google Play services package; the checks are Play services' own.
 */
public class PlayServicesChecker {
    /**
     * Copied from the library's version code constant.
     */
    public static final int CLIENT_VERSION = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;

    PlayServicesChecker() {
    }

    public static int getApkVersion(Context context) {
        return GooglePlayServicesUtilLight.getApkVersion(context);
    }

    public static String getErrorString(int errorCode) {
        return GooglePlayServicesUtilLight.getErrorString(errorCode);
    }

    /**
     * 0 when a signed services package of at least minVersion is installed and enabled, else the
     * ConnectionResult error code.
     */
    public static int getAvailabilityStatus(Context context, int minVersion) {
        return GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context, minVersion);
    }

    /**
     * The library decides from the error code and the installed package whether an update may be
     * in progress.
     */
    public static boolean isUpdating(Context context, int errorCode) {
        return GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, errorCode);
    }

    /**
     * The verifier is fetched through getInstance on every call, and the package name is checked
     * exactly as given.
     */
    public static boolean isPackageGoogleSigned(Context context, String packageName) {
        return GoogleSignatureVerifier.getInstance(context).isPackageGoogleSigned(packageName);
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return GooglePlayServicesUtilLight.isUserRecoverableError(errorCode);
    }

    public static Resources getRemoteResources(Context context) {
        return GooglePlayServicesUtilLight.getRemoteResource(context);
    }
}
