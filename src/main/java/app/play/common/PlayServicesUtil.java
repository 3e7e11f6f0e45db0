/*
 * Exposes PlayServicesChecker's static helpers under another class name, adding only a public
 * pass-through for the Play services package's Resources.
 */
package app.play.common;

import android.content.Context;
import android.content.res.Resources;

public final class PlayServicesUtil
        extends PlayServicesChecker {
    @Deprecated
    public static final int CLIENT_VERSION = PlayServicesChecker.CLIENT_VERSION;

    public static Resources getRemoteResources(Context context) {
        return PlayServicesChecker.getRemoteResources(context);
    }
}
