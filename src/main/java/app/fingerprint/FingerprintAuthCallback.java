/*
 * Bridges fingerprint callbacks to a single AuthListener, turning each framework event into an
 * integer status. authenticate() stores the listener, prepares a fresh CancellationSignal and,
 * once the permission and crypto object checks pass, hands this callback to the fingerprint
 * manager supplied by FingerprintAuthenticator. A successful scan is reported as status 3 only
 * after the unlocked cipher encrypts a test block; otherwise status 2 is sent. cancel() sets a
 * flag so that the error callback following the cancellation stays silent.
 */
package app.fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class FingerprintAuthCallback extends FingerprintManagerCompat.AuthenticationCallback {

    private Context context;

    private CancellationSignal cancellationSignal;

    /**
     * Set by cancel() and cleared at the start of each authenticate() call; while it is true,
     * onAuthenticationError reports nothing.
     */
    private boolean selfCancelled = false;

    /**
     * Interface that can be implemented by the using class to perform operations when
     * status of authentication changes
     */
    public interface AuthListener {
        void onStatus(int code);
    }

    /**
     * Create an instance of callback to be used in fingerprint manager authenticate method
     * @param context the application context
     */
    public FingerprintAuthCallback(Context context) {
        this.context = context;
    }

    /**
     * Data encrypted with the authenticated cipher to confirm that it is usable
     */
    private static byte[] cipherInput = {
        0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09
    };

    
    private AuthListener listener = null;

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Errors that arrive after our own cancel() are dropped, so the listener does not hear of
        // a cancellation it asked for.
        if (!selfCancelled && listener != null) {
            listener.onStatus(0);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        if (listener != null) {
            listener.onStatus(2);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        if (listener != null) {
            listener.onStatus(1);
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        if (listener == null) {
            return;
        }
        // With an authenticated key doFinal succeeds; if it throws a padding or block-size
        // exception, control falls through to status 2, the same result as a failed scan.
        if (result.getCryptoObject().getCipher() != null) {
            try {
                result.getCryptoObject().getCipher().doFinal(cipherInput);

                listener.onStatus(3);
                return;
            } catch (BadPaddingException  | IllegalBlockSizeException  e) {
                // Error message handled below
            }
        }

        listener.onStatus(2);
    }

    public void cancel() {
        if(cancellationSignal != null) {
            // Set before cancelling so the error callback caused by the cancellation is already
            // suppressed.
            selfCancelled = true;
            cancellationSignal.cancel();
            // Nulled so a second cancel() does nothing until authenticate() creates a new signal.
            cancellationSignal = null;
        }
    }

    public void authenticate(FingerprintAuthenticator authenticator, FingerprintManagerCompat.CryptoObject cryptoObject, AuthListener listener) {
        this.listener = listener;

        selfCancelled = false;
        // Created before the permission check, so cancel() has a signal to act on even if
        // authentication never starts.
        cancellationSignal = new CancellationSignal();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            // Without the permission the method returns and the listener gets no status at all.
            return;
        }
        if (cryptoObject == null) {
            if (listener != null) {
                listener.onStatus(2);
            }
            return;
        }
        authenticator.getFingerprintManager()
                .authenticate(cryptoObject, 0 /* flags */, cancellationSignal, this, null);
    }

}
