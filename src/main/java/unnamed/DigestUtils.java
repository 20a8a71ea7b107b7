/*
 * Provides SHA-256 hashing helpers, each delegating to the next: sha256Hex calls sha256Bytes,
 * which UTF-8 encodes the string through StringBytes and calls sha256, which gets a digest through
 * getSha256Digest and getDigest. Each call asks MessageDigest for a new instance, so no digest
 * state is shared between calls or threads.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class DigestUtils {
	/**
	 * Gets a <code>MessageDigest</code> for a given algorithm.
	 * 
	 * @param algorithm
	 *            standard algorithm name
	 * @return hashing function corresponding to the specified algorithm.
	 * 
	 * @throws IllegalArgumentException
	 *             if the given algorithm is invalid.
	 */
	public static MessageDigest getDigest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			// Turns the checked exception into an unchecked one and keeps it as the cause.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Gets a <code>MessageDigest</code> for the SHA-256 algorithm.
	 * 
	 * @return SHA-256 MessageDigest instance
	 */
	public static MessageDigest getSha256Digest() {
		return getDigest("SHA-256");
	}

	/**
	 * Gets the SHA256 digest of the given data.
	 * 
	 * @param data
	 *            input data
	 * @return digested data
	 */
	public static byte[] sha256(byte[] data) {
		// A SHA-256 digest is always 32 bytes, whatever the input length.
		return getSha256Digest().digest(data);
	}

	/**
	 * Gets the SHA256 digest of the UTF-8 encoded input string.
	 * 
	 * @param data
	 *            input string
	 * @return digested data
	 */
	public static byte[] sha256Bytes(String data) {
		// The string is encoded as UTF-8 first, so the same text always hashes the same on every
		// platform.
		return sha256(StringBytes.getUtf8Bytes(data));
	}

	/**
	 * Gets the SHA256 digest of the UTF-8 encoded input string represented as a Hex String.
	 * 
	 * @param data
	 *            input string
	 * @return digested data represented as a Hex String
	 */
	public static String sha256Hex(String data) {
		// Hex.encodeHexString gives two lowercase characters per byte, so a 32-byte digest becomes
		// a 64-character string.
		return Hex.encodeHexString(sha256Bytes(data));
	}
}
