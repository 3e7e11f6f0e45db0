package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChecker {
    public static boolean isWifiOrMobileConnected(Context context) {
        boolean wifiConnected = false;
        boolean mobileConnected = false;

        // Any exception, such as a null service or array, ends the scan and keeps the flags found
        // so far. If none were found, the result is false.
        try {
            NetworkInfo[] networkInfos = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();

            for (NetworkInfo thisInfo : networkInfos) {
                // Looking for WiFi connection
                if (thisInfo.getTypeName().equalsIgnoreCase("WIFI") && thisInfo.isConnected()) {
                    wifiConnected = true;
                }

                // Looking for Cell Network connection
                if (thisInfo.getTypeName().equalsIgnoreCase("MOBILE") && thisInfo.isConnected()) {
                    mobileConnected = true;
                }
            }
        } catch (Exception ex) {
            // keep whatever was found before the failure
        }

        // if at least WIFI or MOBILE is connected
        return (wifiConnected || mobileConnected);
    }
}
