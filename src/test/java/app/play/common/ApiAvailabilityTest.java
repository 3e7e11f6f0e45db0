/*
 * Checks ApiAvailability's availability codes and error-resolution intents against packages
 * installed in Robolectric's shadow package manager. install() registers a PackageInfo with an
 * enabled ApplicationInfo. The first test adds packages step by step and reads the code after each
 * step, and the second maps error codes to intents. The store link's campaign parameter is
 * compared with a string built from CLIENT_VERSION, a tag, the app's package name and the app's
 * own version code.
 */
package app.play.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiAvailabilityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ApiAvailability availability = ApiAvailability.getInstance();

    @Test
    public void answersForAMissingAndAnInstalledServicesPackage() {
        // a phone needs the Play Store beside the services package
        install("com.android.vending", 1);
        // With only the store installed and no services package, the answer is code 1.
        assertEquals(1, availability.isGooglePlayServicesAvailable(context));

        // A version 1000 above CLIENT_VERSION rules out the version check, and this PackageInfo
        // has no signatures set.
        install("com.google.android.gms", ApiAvailability.CLIENT_VERSION + 1000);
        // installed, but not signed with Google's certificate
        assertEquals(9, availability.isGooglePlayServicesAvailable(context));
    }

    @Test
    public void resolutionIntentsFollowTheErrorCode() {
        // Code 3 yields an intent whose data is the package: URI of the services package; the null
        // tag is allowed here.
        Intent settings = availability.getErrorResolutionIntent(context, 3, null);
        assertEquals(Uri.parse("package:com.google.android.gms"), settings.getData());

        // Code 1 yields an intent restricted to the store package, with the services package as
        // the id parameter and the tag embedded in pcampaignid.
        Intent store = availability.getErrorResolutionIntent(context, 1, "tag");
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("com.google.android.gms", store.getData().getQueryParameter("id"));
        assertEquals("gcore_" + ApiAvailability.CLIENT_VERSION + "-tag-" + context.getPackageName() + "-"
                + versionCode(), store.getData().getQueryParameter("pcampaignid"));

        // Code 9 has no resolution, so both the intent and the pending intent are null, while code
        // 2 gets a pending intent.
        assertNull(availability.getErrorResolutionIntent(context, 9, null));
        assertNull(availability.getErrorPendingIntent(context, 9, 0));
        assertNotNull(availability.getErrorPendingIntent(context, 2, 0));
    }

    /**
     * Registers a package with the shadow package manager, and sets enabled to true so a disabled
     * package cannot be the cause of a returned code.
     */
    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Reads the test app's own versionCode, turning a lookup failure into an AssertionError so
     * callers need no throws clause.
     */
    private int versionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
