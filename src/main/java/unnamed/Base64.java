/*
 * Encodes bytes to Base64 text and decodes it back, using the standard alphabet with "=" padding.
 * encode packs each 3 input bytes into four 6-bit indices into ALPHABET and inserts a space after
 * every 15 groups (60 characters). decode skips characters at or below the space, so it reads that
 * output back.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 encoding.
 */
public class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] in) {
        int iLen = in.length;
        // This is only the initial capacity; the StringBuffer grows as needed, since the real
        // output is about 4/3 of the input plus spaces.
        int oDataLen = (iLen * 3) / 2;
        StringBuffer out = new StringBuffer(oDataLen);
        int ip = 0;
        int iEnd = iLen - 3;
        int lineCount = 0;
        // Handles whole 3-byte groups. For example, bytes 0x4D 0x61 0x6E give indices 19, 22, 5
        // and 46, which is "TWFu".
        while (ip <= iEnd) {
            int i0 = in[ip++] & 0xff;
            int i1 = in[ip++] & 0xff;
            int i2 = in[ip++] & 0xff;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3F;
            out.append(ALPHABET[o0]);
            out.append(ALPHABET[o1]);
            out.append(ALPHABET[o2]);
            out.append(ALPHABET[o3]);
            lineCount++;
            if (lineCount >= 15) {
                out.append(" ");
                lineCount = 0;
            }
        }
        // Two leftover bytes give three characters plus one "="; one leftover byte gives two
        // characters plus "==".
        if (ip == iLen - 2) {
            int i0 = in[ip++] & 0xff;
            int i1 = in[ip++] & 0xff;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2);
            out.append(ALPHABET[o0]);
            out.append(ALPHABET[o1]);
            out.append(ALPHABET[o2]);
            out.append("=");
        } else if (ip == iLen - 1) {
            int i0 = in[ip++] & 0xff;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4);
            out.append(ALPHABET[o0]);
            out.append(ALPHABET[o1]);
            out.append("==");
        }
        return out.toString();
    }

    /**
     * Decodes text into bytes; an I/O failure from the stream becomes an unchecked exception.
     */
    public static byte[] decode(String in) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            decodeTo(in, baos);
        } catch (IOException e) {
            throw new RuntimeException();
        }
        byte[] out = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            System.err.println("Error while decoding BASE64: " + e.toString());
        }
        return out;
    }

    /**
     * Reads four characters at a time into one 24-bit value and writes up to three bytes. A "=" in
     * the third position stops after one byte, and in the fourth after two, so padding ends
     * decoding; for example "TQ==" yields only 0x4D.
     */
    private static void decodeTo(String s, OutputStream out) throws IOException {
        int sLen = s.length();
        int i = 0;
        while (i < sLen) {
            int ch = s.charAt(i);
            // Whitespace is skipped only between groups; the four characters of a group are read
            // without skipping.
            if (ch <= ' ') {
                i++;
                continue;
            }

            int o0 = (decodeChar(s.charAt(i)) << 18)
                    + (decodeChar(s.charAt(i + 1)) << 12)
                    + (decodeChar(s.charAt(i + 2)) << 6)
                    + (decodeChar(s.charAt(i + 3)));

            out.write((o0 >>> 16) & 0xff);
            if (s.charAt(i + 2) == '=') {
                return;
            }
            out.write((o0 >>> 8) & 0xff);
            if (s.charAt(i + 3) == '=') {
                return;
            }
            out.write(o0 & 0xff);
            i += 4;
        }
    }

    /**
     * Maps a Base64 character to its 6-bit value. "=" counts as 0 so padding adds no bits, and any
     * other character throws.
     */
    private static int decodeChar(char c) {
        int i;
        if (c >= 'A' && c <= 'Z') {
            i = c - 'A';
        } else if (c >= 'a' && c <= 'z') {
            i = c - 'a' + 26;
        } else if (c >= '0' && c <= '9') {
            i = c - '0' + 26 + 26;
        } else {
            switch (c) {
                case '+':
                    i = 62;
                    break;
                case '/':
                    i = 63;
                    break;
                case '=':
                    i = 0;
                    break;
                default:
                    throw new RuntimeException("unexpected code: " + c);
            }
        }
        return i;
    }
}
