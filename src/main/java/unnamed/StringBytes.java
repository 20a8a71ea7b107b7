/*
 * Converts strings to bytes through one path that tolerates null. getUtf8Bytes fixes the charset
 * to UTF-8 and hands off to getBytes, which returns null for a null string instead of throwing.
 * DigestUtils uses it to encode text before hashing.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringBytes {
	/**
	 * Encodes the specified <code>String</code> into a sequence of bytes using the given {@link Charset}, storing the result into a
	 * new byte array.
	 * 
	 * @param string
	 *            the String to encode, may be <code>null</code>
	 * @param charset
	 *            the charset to use
	 * @return the encoded bytes, or <code>null</code> if the input string was <code>null</code>
	 * 
	 * @see String#getBytes(Charset)
	 */
	private static byte[] getBytes(String string, Charset charset) {
		// The Charset overload needs no checked exception. Characters that cannot be mapped are
		// replaced rather than raising an error.
		return string == null ? null : string.getBytes(charset);
	}

	/**
	 * Encodes the specified <code>String</code> into a sequence of bytes using the UTF-8 charset, storing the result into a new byte
	 * array.
	 * 
	 * @param string
	 *            the String to encode, may be <code>null</code>
	 * @return the encoded bytes, or <code>null</code> if the input string was <code>null</code>
	 * @see String#getBytes(Charset)
	 */
	public static byte[] getUtf8Bytes(String string) {
		// UTF-8 uses a varying number of bytes per character: "a" gives 1 byte and "é" gives 2.
		return getBytes(string, StandardCharsets.UTF_8);
	}
}
