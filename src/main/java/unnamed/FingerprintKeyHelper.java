/*
 * Manages two AES/CBC/PKCS7 keys in the Android key store that can only be used after the user's
 * fingerprint: a probe key, made and deleted at once to test whether a fingerprint is enrolled,
 * and the lasting lock-screen key. isKeyValid makes the lasting key on first use and leaves a
 * cipher set up with it. getCipher returns that cipher, so isKeyValid must run first, or getCipher
 * gives null. When isKeyValid returns false, createKey makes the key again under the same name.
 */
package unnamed;

import android.annotation.TargetApi;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The lock screen's fingerprint key in the Android key store. The key needs the user's fingerprint
 * for every use, so the platform refuses to make one while no fingerprint is enrolled, and voids it
 * when a new fingerprint is enrolled (the lock screen then asks for the password once).
 */
@TargetApi(23)
public class FingerprintKeyHelper {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_NAME = "lock_screen_key";
    private static final String PROBE_KEY_NAME = "lock_screen_probe_key";

    private Cipher cipher;

    /**
     * Only the generation result matters. Any exception, such as the platform refusing the key
     * because no finger is enrolled, turns into false. When a probe key is made, it is deleted
     * again straight away.
     */
    public boolean hasEnrolledFingerprints() {
        try {
            generateKey(PROBE_KEY_NAME);
            keyStore().deleteEntry(PROBE_KEY_NAME);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** False when the key was voided by a newly enrolled fingerprint; the first use makes the key. */
    public boolean isKeyValid() throws Exception {
        KeyStore keyStore = keyStore();
        if (!keyStore.containsAlias(KEY_NAME)) {
            createKey();
        }
        // A new Cipher is built on every call, so getCipher always returns the one from the latest
        // check.
        cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        try {
            // Init is what shows whether the key is still usable. Only the invalidated case
            // becomes false; any other failure is thrown to the caller.
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(KEY_NAME, null));
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        }
    }

    public Cipher getCipher() {
        return cipher;
    }

    public void createKey() {
        try {
            generateKey(KEY_NAME);
        } catch (GeneralSecurityException e) {
            // Callers of createKey get an unchecked exception instead of the checked one.
            throw new IllegalStateException(e);
        }
    }

    private static void generateKey(String name) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        // These settings have to match the transformation isKeyValid builds, or init fails; the
        // user-authentication flag is what ties the key to a fingerprint.
        generator.init(new KeyGenParameterSpec.Builder(name, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
        generator.generateKey();
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // An AndroidKeyStore instance must be loaded, here with no parameters, before aliases or
        // keys can be read.
        keyStore.load(null);
        return keyStore;
    }
}
