/*
 * Adapts opencsv's CSVParser to the CsvParser interface, passing the constructor options through
 * unchanged.
 */
package unnamed;

import com.opencsv.CSVParser;

import java.io.IOException;

/**
 * The CsvParser that CsvReader builds by default: opencsv's CSVParser, fed line by line so that
 * a quoted field may span several lines.
 */
class DefaultCsvParser implements CsvParser {
	private final CSVParser parser;

	DefaultCsvParser(char separator, char quoteChar, char escapeChar,
			boolean strictQuotes, boolean ignoreLeadingWhiteSpace) {
		parser = new CSVParser(separator, quoteChar, escapeChar, strictQuotes,
				ignoreLeadingWhiteSpace);
	}

	@Override
	public String[] parseLine(String line) throws IOException {
		// While a quoted field is still open, parseLineMulti keeps that field's text and continues
		// it with the next line it is given.
		return parser.parseLineMulti(line);
	}

	@Override
	public boolean needsMoreLines() {
		// True while a quoted field is unfinished, which tells the caller to pass the next line to
		// parseLine.
		return parser.isPending();
	}
}
