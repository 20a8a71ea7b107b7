/*
 * Reads lines from a BufferedReader, either through readLine or, in char mode, one char at a time
 * up to a newline.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;

public class LineReader {
	private final BufferedReader reader;
	private final boolean readByChar;

	public LineReader(BufferedReader reader, boolean readByChar) {
		this.reader = reader;
		this.readByChar = readByChar;
	}

	public String readLine() throws IOException {
		if (this.readByChar) {
			return readLineByChar();
		}
		return this.reader.readLine();
	}

	private String readLineByChar() throws IOException {
		StringBuilder sb = new StringBuilder(1024);
		int nextChar = this.reader.read();
		// In char mode only '\n' (10) ends a line. A '\r' before it stays in the string, and a
		// lone '\r' does not split lines. The '\n' itself is dropped.
		while ((nextChar > -1) && (nextChar != 10)) {
			sb.append((char) nextChar);
			nextChar = this.reader.read();
		}

		// Only end of input with nothing read returns null; an empty line returns "".
		return (sb.length() > 0 || nextChar > -1) ? sb.toString() : null;
	}
}
