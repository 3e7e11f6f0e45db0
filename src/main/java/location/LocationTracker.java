/*
 * Tracks device location from the GPS and network providers and keeps the latest position and
 * readable address in static fields shared by all instances. start creates two listeners and
 * registers them for updates at least 60 seconds apart. Each fix goes to processLocation, which
 * checks accuracy and connectivity and reverse-geocodes with the platform Geocoder, falling back
 * to GeocodeTask when that yields no usable text. stop unregisters both listeners. The static
 * getters may return null or an empty address until a fix has been geocoded, and constructing a
 * tracker clears them.
 */
package location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import app.util.ConnectionChecker;

import com.welrotix.utilities.SystemUtils;

import java.util.List;

public class LocationTracker {
    private Context context;
    private LocationManager locationManager;
    private LocationListener networkListener;
    private LocationListener gpsListener;
    /**
     * Set to Double.MAX_VALUE in the constructor, so the accuracy test in processLocation accepts
     * every fix.
     */
    private double maxAccuracy;

    /**
     * Static, so every instance and the static getters share one value, overwritten by whichever
     * listener reports last.
     */
    private static Location lastLocation;
    private static String lastAddress;
    /**
     * Becomes true only when requestUpdates finishes without a SecurityException.
     */
    private boolean listening;

    public static String getLastAddress() {
        return lastAddress;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    public LocationTracker(Context context) {
        this.context = context;
        this.maxAccuracy = Double.MAX_VALUE;
        // Building a tracker resets the shared results, including those gathered by another
        // instance.
        lastLocation = null;
        lastAddress = null;
        listening = false;
    }

    /**
     * Needs locationManager and both listeners already set, which is why only start calls it.
     */
    private void requestUpdates() {
        if (this.locationManager != null) {
            try {
                if (this.locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    // minTime 60000 ms with minDistance 0 asks for about one update a minute
                    // whatever the movement; providers absent from the device are skipped.
                    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 0, this.gpsListener);
                }
                if (this.locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 0, this.networkListener);
                }
                listening = true;
            } catch (SecurityException e) {
                // Location permission not granted; updates are not requested
            }
        }
    }

    private void processLocation(Location location) {
        if (location != null) {
            float accuracy = location.getAccuracy();
            // An accuracy of 0 means the fix carries no accuracy estimate, and it is accepted.
            if (accuracy == 0 || accuracy <= this.maxAccuracy) {
                // Verificar la conexión a la red
                if (ConnectionChecker.isWifiOrMobileConnected(this.context)) {
                    try {
                        // Cleared first so that the fallback test below sees an empty string when
                        // the platform geocoder finds nothing.
                        lastAddress = "";
                        Geocoder geocoder = new Geocoder(this.context);
                        // The lookup blocks the thread that delivers the listener callback.
                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(),
                                1);
                        if (addresses != null && addresses.size() > 0) {
                            Address adr = addresses.get(0);
                            StringBuilder sb = new StringBuilder();
                            // getMaxAddressLineIndex is -1 for an address with no lines, so the
                            // loop is skipped; lines "A" and "B" give "A B " with a trailing
                            // space.
                            for (int i = 0; i < adr.getMaxAddressLineIndex() + 1; i++) {
                                sb.append(adr.getAddressLine(i)).append(" ");
                            }
                            lastLocation = location;
                            lastAddress = sb.toString();
                            SystemUtils.Companion.logMessage(lastAddress);
                        }
                        // Fall back to the web geocoder when the platform one gives no usable address
                        if (lastAddress == null || lastAddress.contains("??") || lastAddress.equals("")) {
                            // get() waits for the task to finish, so this lookup is synchronous
                            // too; a null or empty result leaves both fields as they were.
                            List<Address> resultats = new GeocodeTask(this.context).execute(location.getLatitude(), location.getLongitude()).get();
                            if (resultats != null && resultats.size() > 0) {
                                Address adr = resultats.get(0);
                                StringBuilder sb = new StringBuilder();
                                for (int idx = 0; idx <= adr.getMaxAddressLineIndex(); idx++) {
                                    sb.append(adr.getAddressLine(idx)).append(" ");
                                }
                                lastLocation = location;
                                lastAddress = sb.toString();
                                SystemUtils.Companion.logMessage(lastAddress);
                            }
                        }
                    } catch (Exception e) {
                        // Address lookup failures are ignored
                    }
                }
            }
        }
    }

    public void start() {
        // While listening, the registered listeners are kept so that stop removes them.
        if (listening) {
            return;
        }
        // Listeners are created anew on each start, so stop removes only those from the latest
        // start.
        this.locationManager = (LocationManager) this.context
                .getSystemService(Context.LOCATION_SERVICE);
        this.networkListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Both listeners share this handler, so fixes from either provider overwrite the
                // same fields in arrival order.
                processLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
        this.gpsListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                processLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
        if (!listening) {
            requestUpdates();
        }
    }

    public void stop() {
        // If start was never called, locationManager is null and stop does nothing.
        if (this.locationManager != null) {
            try {
                this.locationManager.removeUpdates(this.networkListener);
                this.locationManager.removeUpdates(this.gpsListener);
                // Reset so that a later start registers the listeners again.
                listening = false;
                SystemUtils.Companion.logMessage("stopLocation");
            } catch (SecurityException e) {
                SystemUtils.Companion.logThrowable(e);
            }

        }
    }
}
