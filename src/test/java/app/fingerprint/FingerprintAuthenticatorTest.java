/*
 * Runs the fingerprint authenticator under Robolectric against a shadow fingerprint manager that
 * reports hardware and one enrolled fingerprint, with the permission and the system feature
 * granted. Each test starts authentication with a callback that records every status in a list. It
 * then makes the shadow sensor accept or reject, idles the main looper, and checks the exact list
 * of statuses.
 */
package app.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.List;

/** The fingerprint sign-in's reader: the key store key, the cipher and the statuses it reports. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintAuthenticatorTest {
    private final List<Integer> statuses = new ArrayList<>();
    private ShadowFingerprintManager sensor;
    private FingerprintAuthenticator authenticator;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.USE_FINGERPRINT");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // Shadow.extract returns the shadow behind the real system service, so the authenticator,
        // built afterwards, sees the hardware and the fingerprint set up here.
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        authenticator = new FingerprintAuthenticator(app);
    }

    @Test
    public void anAcceptedFingerprintUnlocksTheCipher() {
        // startAuthentication has to return true, or the success path is never exercised.
        assertEquals(true, authenticator.startAuthentication(statuses::add));
        sensor.authenticationSucceeds();
        // Idling runs whatever the authentication left queued on the main looper before the list
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // An accepted fingerprint must produce exactly one status, 3.
        assertEquals(List.of(3), statuses);
    }

    @Test
    public void aRejectedFingerprintIsReportedAsFailed() {
        authenticator.startAuthentication(statuses::add);
        sensor.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();

        // A rejection must produce the single status 2, which differs from the success value.
        assertEquals(List.of(2), statuses);
    }
}
