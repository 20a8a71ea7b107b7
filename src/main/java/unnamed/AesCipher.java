/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. The key comes from the
 * password through PBKDF2 with HMAC-SHA1, using the class's fixed salt, iteration count and key
 * length. The IV is built from the fixed IV text. encrypt turns UTF-8 text into Base64 ciphertext
 * and decrypt reverses that. Both derive the key the same way, so a value decrypts only with the
 * same password and the same static settings. On any caught exception each method prints it and
 * returns null.
 */
package unnamed;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	private static String saltText = "SALT_PLACEHOLDER";
	/**
	 * This text must encode to exactly 16 UTF-8 bytes, the AES block size, or cipher.init throws
	 * and the method returns null.
	 */
	private static String ivText = "IV_PLACEHOLDER16";
	/**
	 * Salt, iteration count and key length all feed PBKDF2. Changing any of them changes the
	 * derived key, so text encrypted earlier will no longer decrypt.
	 */
	private static int iterationCount = 10;
	/**
	 * Given in bits: 256 bits is a 32-byte AES key.
	 */
	private static int keyLength = 256;

	public static String encrypt(String data, String password) {
		try {
			byte[] saltText_bytearray = saltText.getBytes("UTF-8");
			byte[] ivText_bytearray = ivText.getBytes("UTF-8");

			// Derive the key
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			PBEKeySpec spec = new PBEKeySpec(
				password.toCharArray(),
				saltText_bytearray,
				iterationCount,
				keyLength);

			SecretKey secretKey = factory.generateSecret(spec);
			// Only the raw derived bytes are kept, tagged as an AES key so that Cipher accepts
			// them.
			SecretKeySpec secret = new SecretKeySpec(secretKey.getEncoded(), "AES");

			// Encrypt the message
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(ivText_bytearray));

			// PKCS5 pads up to the next multiple of 16 bytes. For example, 5 input bytes give 16
			// bytes of ciphertext, and 16 input bytes give 32.
			byte[] enc_bytearray = cipher.doFinal(data.getBytes("UTF-8"));

			// base64
			Base64.encode(enc_bytearray);
			String encoded_string = Base64.encode(enc_bytearray);

			return encoded_string;

		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		return null;
	}

	public static String decrypt(String encoded_string, String password) {
		try {
			byte[] saltText_bytearray = saltText.getBytes("UTF-8");
			byte[] ivText_bytearray = ivText.getBytes("UTF-8");
			// The input must be the Base64 text produced by encrypt. Decoding happens before the
			// key is derived.
			byte[] encoded = Base64.decode(encoded_string);
			// Derive the key
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			PBEKeySpec spec = new PBEKeySpec(
				password.toCharArray(),
				saltText_bytearray,
				iterationCount,
				keyLength);

			SecretKey secretKey = factory.generateSecret(spec);//GENERATE SECRET
			SecretKeySpec secret = new SecretKeySpec(secretKey.getEncoded(), "AES");

			// Decrypt the message
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(ivText_bytearray));

			byte[] decrypted = null;
			try {
				// If doFinal throws here, the exception is only printed and decrypted stays null.
				decrypted = cipher.doFinal(encoded);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}

			// When decrypted is null, this line throws, and the outer catch turns that into a null
			// return.
			return new String(decrypted);

		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		return null;
	}

}
