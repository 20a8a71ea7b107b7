/*
 * Runs one fingerprint scan and sends its outcome to an AuthCallback: a match calls onAuthSuccess,
 * a non-matching finger or a help hint only updates the status text, and an error calls
 * onAuthFallback. The cancellationSignal field tells the callbacks whether a scan is still live.
 * It is set by startListening and cleared by stopListening, by a match and by an error. Because
 * stopListening clears it before cancelling, the error that cancelling delivers is ignored instead
 * of being taken for a real failure.
 */
package unnamed;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldavel.android.R;

/**
 * Listens for a fingerprint through the platform's FingerprintManager and reports the outcome to
 * the lock screen: a match unlocks, an error (lockout, no sensor) falls back to the password.
 */
@TargetApi(23)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    public interface AuthCallback {
        void onAuthSuccess();

        void onAuthFallback();
    }

    private final FingerprintManager fingerprintManager;
    private final TextView status;
    private final AuthCallback callback;
    private CancellationSignal cancellationSignal;

    public FingerprintHelper(FingerprintManager fingerprintManager, ImageView icon, TextView status, AuthCallback callback) {
        this.fingerprintManager = fingerprintManager;
        this.status = status;
        this.callback = callback;
    }

    /**
     * Both are needed: a sensor with no enrolled finger cannot authenticate.
     */
    public boolean isFingerprintAvailable() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * When no fingerprint can be used, this returns without scanning, so the caller gets no
     * callback at all and must offer another way in itself.
     */
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAvailable()) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        // Flags 0 and a null handler are the plain call; this object gets every outcome.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            // The field is cleared before cancel() so that onAuthenticationError, which the cancel
            // triggers, finds null and returns early.
            CancellationSignal signal = cancellationSignal;
            cancellationSignal = null;
            signal.cancel();
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Clearing the field ends the scan, so a later stopListening cancels nothing.
        cancellationSignal = null;
        callback.onAuthSuccess();
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger that did not match does not end the scan; the user may simply try again.
        status.setText(R.string.fingerprint_not_recognized);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        status.setText(helpString);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // A cancel asked for by stopListening is no error.
        if (cancellationSignal == null) {
            // No live scan means this error came from our own cancel or arrived after the scan had
            // already ended.
            return;
        }
        cancellationSignal = null;
        status.setText(errString);
        callback.onAuthFallback();
    }
}
