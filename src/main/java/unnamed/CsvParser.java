/*
 * Parses one line at a time into fields and reports whether the current record still needs further
 * lines.
 */
package unnamed;

import java.io.IOException;

public abstract interface CsvParser {
	public static final QuoteMode defaultQuoteMode = QuoteMode.NEITHER;

	public abstract String[] parseLine(String line) throws IOException;

	public abstract boolean needsMoreLines();
}
