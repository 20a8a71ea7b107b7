/*
 * Formats rows of strings as delimited text and writes each row to the Writer in one write call.
 * Fields are joined by the separator. A field is wrapped in quote marks when quoting is forced or
 * when it contains the quote, escape or separator char or a line break. Only fields that need
 * quoting get their special chars prefixed with the escape char. IO errors from writeRow are kept
 * in writeError instead of being thrown.
 */
package unnamed;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;

public class CsvWriter implements Closeable, Flushable {
	protected final Writer writer;
	protected final char separator;
	protected final char escapeChar;
	protected final char quoteChar;
	protected String lineEnd;
	/**
	 * Holds the last IOException hit by writeRow; volatile makes the latest value visible to other
	 * threads.
	 */
	protected volatile IOException writeError;

	public CsvWriter(Writer writer, char separator) {
		this(writer, separator, '"');
	}

	/**
	 * Using the quote char as escape char writes a quote inside a field doubled, so say "hi"
	 * becomes "say ""hi""".
	 */
	public CsvWriter(Writer writer, char separator, char quoteChar) {
		this(writer, separator, quoteChar, quoteChar);
	}

	public CsvWriter(Writer writer, char separator, char quoteChar,
			char escapeChar) {
		this(writer, separator, quoteChar, escapeChar, "\n");
	}

	public CsvWriter(Writer writer, char separator, char quoteChar,
			char escapeChar, String lineEnd) {
		this.writer = writer;
		this.separator = separator;
		this.quoteChar = quoteChar;
		this.escapeChar = escapeChar;
		this.lineEnd = lineEnd;
	}

	public void writeRow(String[] row,
			boolean quoteAll) {
		try {
			appendRow(row, quoteAll,
					new StringBuilder(1024));
		} catch (IOException e) {
			this.writeError = e;
		}
	}

	protected void appendRow(String[] row,
			boolean quoteAll, Appendable out) throws IOException {
		// A null row writes nothing, not even the line end.
		if (row == null) {
			return;
		}
		for (int i = 0; i < row.length; i++) {
			if (i != 0) {
				out.append(this.separator);
			}

			String value = row[i];
			// A null field writes nothing between its separators, even when quoteAll is set, so
			// [a, null, b] with quoteAll gives "a",,"b".
			if (value == null) {
				continue;
			}
			Boolean quote = Boolean.valueOf(needsQuotes(value));
			// A quoteChar of 0 turns quote marks off entirely.
			if (((quoteAll) || (quote.booleanValue()))
					&& (this.quoteChar != 0)) {
				out.append(this.quoteChar);
			}

			if (quote.booleanValue())
				appendEscaped(value, out);
			else
				out.append(value);

			if (((quoteAll) || (quote.booleanValue()))
					&& (this.quoteChar != 0)) {
				out.append(this.quoteChar);
			}
		}

		// The whole row is built in the StringBuilder first, so the writer receives one write per
		// row.
		out.append(this.lineEnd);
		this.writer.write(out.toString());
	}

	/**
	 * Quotes every non-null field.
	 */
	public void writeNext(String[] row) {
		writeRow(row, true);
	}

	protected boolean needsQuotes(String value) {
		return (value.indexOf(this.quoteChar) != -1)
				|| (value.indexOf(this.escapeChar) != -1)
				|| (value.indexOf(this.separator) != -1)
				|| (value.contains("\n"))
				|| (value.contains("\r"));
	}

	protected void appendEscaped(String value, Appendable out)
			throws IOException {
		for (int i = 0; i < value.length(); i++)
			appendChar(out, value.charAt(i));
	}

	protected void appendChar(Appendable out, char ch)
			throws IOException {
		if (this.escapeChar != 0 && isSpecialChar(ch)) {
			out.append(this.escapeChar);
		}
		out.append(ch);
	}

	/**
	 * With quoteChar 0 no quotes surround the field, so the separator is escaped as well. Example:
	 * separator ',' and escape '\' turn a,b into a\,b.
	 */
	protected boolean isSpecialChar(char ch) {
		return (this.quoteChar == 0) ? (ch == this.quoteChar)
				|| (ch == this.escapeChar)
				|| (ch == this.separator) : (ch == this.quoteChar)
				|| (ch == this.escapeChar);
	}

	@Override
	public void flush() throws IOException {
		this.writer.flush();
	}

	@Override
	public void close() throws IOException {
		flush();
		this.writer.close();
	}
}
