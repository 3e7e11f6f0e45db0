package location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import geocoder.GeocodeServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A GPS cell's position and address: a fix from the host's GPS, its address from the geocoding service. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    private GeocodeServer server;

    @Before
    public void setUp() throws Exception {
        server = GeocodeServer.start(0, new File(GeocodeServer.DEFAULT_PLACES));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fixGetsTheAddressOfItsPlace() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(GeocodeTask.GEOCODE_URL_SETTING, server.getUrl()).commit();
        // The host's networks (a connected mobile one by default) get the type names the app reads.
        for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        new LocationTracker(app).start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(5);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(40.4168, LocationTracker.getLastLocation().getLatitude(), 1e-9);
        assertEquals("Puerta del Sol, 28013 Madrid, España ", LocationTracker.getLastAddress());
    }
}
