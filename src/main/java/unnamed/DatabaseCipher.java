/*
 * Both factory methods derive the key the same way, from the password and the fixed salt and IV
 * texts. A stream encrypted with forEncryption is therefore read back with forDecryption and the
 * same password.
 */
package unnamed;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stream cipher for the encrypted database backup (DatabaseManager.backupTo / restoreBackup):
 * AES/CBC with a key derived from the password as AesCipher does.
 */
public class DatabaseCipher {
	private static String saltText = "SALT_PLACEHOLDER";
	private static String ivText = "IV_PLACEHOLDER16";

	public static Cipher forEncryption(String password) throws Exception {
		return create(Cipher.ENCRYPT_MODE, password);
	}

	public static Cipher forDecryption(String password) throws Exception {
		return create(Cipher.DECRYPT_MODE, password);
	}

	private static Cipher create(int mode, String password) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// Uses PBKDF2 with HMAC-SHA1, 10 iterations and 256-bit output; the salt is the UTF-8
		// bytes of saltText.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), saltText.getBytes("UTF-8"), 10, 256);
		SecretKey secretKey = factory.generateSecret(spec);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// AES in CBC mode needs a 16-byte IV, so ivText must encode to exactly 16 UTF-8 bytes, or
		// init throws.
		cipher.init(mode, new SecretKeySpec(secretKey.getEncoded(), "AES"), new IvParameterSpec(ivText.getBytes("UTF-8")));
		return cipher;
	}
}
