/*
 * Sets up fingerprint authentication backed by an Android Keystore AES key that needs user
 * authentication. canAuthenticate() returns an integer saying whether the device, lock screen,
 * permission and enrolled fingerprints allow it. startAuthentication() must run createKey() before
 * initCipher(), because initCipher() uses the keyStore field that createKey() fills and loads the
 * key by the same alias. The initialised cipher is wrapped in a CryptoObject and passed to the
 * shared FingerprintAuthCallback, which calls back into getFingerprintManager(); cancel() forwards
 * to that callback.
 */
package app.fingerprint;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.welrotix.utilities.SystemUtils;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintAuthenticator {

    private Context context;

    private KeyguardManager keyguardManager;

    /**
     * One callback per authenticator, reused by every startAuthentication() and cancel() call, so
     * cancel() stops whichever authentication was started last.
     */
    private FingerprintAuthCallback authCallback;

    private FingerprintManagerCompat fingerprintManager;

    private KeyGenerator keyGenerator;

    private KeyStore keyStore;

    private Cipher cipher;

    private FingerprintManagerCompat.CryptoObject cryptoObject;

    /**
     * Instantiate the utility class with context and fingerprint manager instance
     * @param context the application context
     */
    public FingerprintAuthenticator(final Context context) {
        this.context = context;
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = FingerprintManagerCompat.from(context);
        authCallback = new FingerprintAuthCallback(context);
    }

    /**
     * Starts fingerprint authentication
     * @return false if the key or the cipher could not be set up
     */
    public boolean startAuthentication(FingerprintAuthCallback.AuthListener listener) {
        // Any exception from createKey() or initCipher(), both of which wrap their failures in
        // RuntimeException, ends up here and the method returns false.
        try {
            createKey();
            if (initCipher()) {
                cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
                // All later statuses reach the listener through the callback; the return value
                // only says that setup did not throw.
                authCallback.authenticate(this, cryptoObject, listener);
                return true;
            }
            return true;
        }
        catch (Exception e) {
            // Error handled below
        }
        return false;
    }

    /**
     * Returns the current status of the fingerprint authentication check
     * @return integer constant representing the status of fingerprint authentication
     */
    public int canAuthenticate() {
        int returnVal;
        // Checks run in a fixed order and the first that fails decides the result: a device on API
        // M or later with a sensor but no secure lock screen returns 2 even if no fingerprints are
        // enrolled, and below API M or without hardware the result is 1.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && fingerprintManager.isHardwareDetected()) {
            if(!keyguardManager.isKeyguardSecure()) {
                returnVal = 2;
            }
            else if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                returnVal = 3;
            }
            else if(!fingerprintManager.hasEnrolledFingerprints()) {
                returnVal = 4;
            }
            else {
                returnVal = 0;
            }
        }
        else {
            returnVal = 1;
        }
        return returnVal;
    }

    public void cancel() {
        authCallback.cancel();
    }

    /** Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated.
     */
    protected void createKey() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Each call generates a key under this alias; initCipher() must use the same alias
                // to find it.
                String KEY_NAME = "3g_mobile_form_key";
                String CRYPTO_MODE = "CBC";
                String CRYPTO_PADDING = "PKCS7Padding";
                String CRYPTO_PROVIDER = "AndroidKeyStore";
                keyStore = KeyStore.getInstance(CRYPTO_PROVIDER);
                // Loading with null initialises the AndroidKeyStore provider, which has to happen
                // before it can be used.
                keyStore.load(null);
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, CRYPTO_PROVIDER);
                // The block mode and padding allowed here must match the transformation built in
                // initCipher(), or cipher.init rejects the key.
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(CRYPTO_MODE)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(CRYPTO_PADDING).build());
                keyGenerator.generateKey();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public FingerprintManagerCompat getFingerprintManager() {
        return this.fingerprintManager;
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected boolean initCipher() {
        try {
            String CRYPTO_MODE = "CBC";
            String CRYPTO_PADDING = "PKCS7Padding";
            // Builds "AES/CBC/PKCS7Padding", matching the block mode and padding the key was
            // generated for.
            String transformation = KeyProperties.KEY_ALGORITHM_AES + "/"
                    + CRYPTO_MODE + "/"
                    + CRYPTO_PADDING;
            cipher = Cipher.getInstance(transformation);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            String KEY_NAME = "3g_mobile_form_key";
            // Reloads the keystore so that the key generated by createKey() is found; keyStore is
            // only set once createKey() has run on API M or later.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            // The callback later encrypts its test block with this cipher, which becomes usable
            // only through the authenticated CryptoObject.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            // Logged before rethrowing, so the failure is recorded even though
            // startAuthentication() catches it and returns false.
            SystemUtils.Companion.logException (e);
            throw new RuntimeException("Failed to initialize Cipher Encryptor", e);
        }
    }

}
