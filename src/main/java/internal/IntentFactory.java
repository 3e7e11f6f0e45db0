/*
 * Builds intents that take the user to a screen where a package can be installed, updated or
 * enabled. Each method returns a fresh intent and leaves starting it to the caller.
 */
package internal;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Intents that let the user install, update or enable a package.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /** The system's details screen of the package, where it can be enabled. */
    public static Intent createSettingsIntent(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a package: URI that carries the name, which tells the details screen which app to
        // open.
        intent.setData(Uri.fromParts("package", packageName, null));
        return intent;
    }

    /** On a wearable without the Play Store, the companion app's update screen. */
    public static Intent createFallbackIntent() {
        Intent intent = new Intent("com.google.android.clockwork.home.UPDATE_ANDROID_WEAR_ACTION");
        // Setting the package limits resolution to that one app, so the intent resolves to nothing
        // when the app is not installed.
        intent.setPackage("com.google.android.wearable.app");
        return intent;
    }

    /** The Play Store page of the package, with the campaign tag when there is one. */
    public static Intent createStoreIntent(String packageName, String campaign) {
        Uri.Builder uri = Uri.parse("market://details").buildUpon().appendQueryParameter("id", packageName);
        if (!TextUtils.isEmpty(campaign)) {
            uri.appendQueryParameter("pcampaignid", campaign);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        intent.setPackage("com.android.vending");
        // This flag removes the store screen from the task when the task is reset.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }
}
