/*
 * Reads delimited records from a character stream: text lines come from a LineReader over a
 * BufferedReader, and each line goes to a CsvParser. While the parser asks for more lines, their
 * fields are appended to one record. The configured number of lines is skipped once, before the
 * first record. lineNumber counts every physical line consumed, including skipped ones, while
 * recordCount counts only non-null records returned. hasMoreRows latches false at end of input;
 * after that, readNext returns any partial record it had gathered, then null.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

public class CsvReader implements Closeable, Iterable<String[]> {
	protected BufferedReader reader;
	protected LineReader lineReader;
	protected CsvParser parser;
	/**
	 * Set after the header skip has run, so the skip happens once per reader.
	 */
	protected boolean linesSkipped;
	protected boolean hasMoreRows;
	protected int linesToSkip;
	protected long lineNumber;
	protected long recordCount;
	protected boolean charMode;
	protected boolean stopAtEof;

	/**
	 * Constructor chain defaults: '"' as quote, '\0' as escape, no skipped lines, first parser
	 * flag false, second true. They all end in the package-private constructor with char mode off
	 * and end-of-stream probing on.
	 */
	public CsvReader(Reader reader, char separator) {
		this(reader, separator, '"', '\0');
	}

	public CsvReader(Reader reader, char separator, char quoteChar,
			char escapeChar) {
		this(reader, separator, quoteChar, escapeChar, 0, false);
	}

	public CsvReader(Reader reader, char separator, char quoteChar,
			char escapeChar, int linesToSkip, boolean firstParserFlag) {
		this(reader, separator, quoteChar, escapeChar, linesToSkip,
				firstParserFlag, true);
	}

	public CsvReader(Reader reader, char separator, char quoteChar,
			char escapeChar, int linesToSkip, boolean firstParserFlag,
			boolean secondParserFlag) {
		this(reader, linesToSkip, new DefaultCsvParser(separator, quoteChar,
				escapeChar, firstParserFlag, secondParserFlag));
	}

	public CsvReader(Reader reader, int linesToSkip, CsvParser parser) {
		this(reader, linesToSkip, parser, false, true);
	}

	CsvReader(Reader reader, int linesToSkip,
			CsvParser parser, boolean charMode,
			boolean stopAtEof) {
		this.hasMoreRows = true;

		this.lineNumber=0L;
		
		this.recordCount=0L;
		// isAtEof needs mark/reset, and LineReader reads from this same buffered stream, so both
		// see one position.
		if ((reader instanceof BufferedReader))
			this.reader = ((BufferedReader) reader);
		else
			this.reader = new BufferedReader(reader);
		this.lineReader = new LineReader(this.reader, charMode);
		this.linesToSkip = linesToSkip;
		this.parser = parser;
		this.charMode = charMode;
		this.stopAtEof = stopAtEof;
	}

	// Keeps reading lines while the parser reports an unfinished record.
	public String[] readNext() throws IOException {
		// pending holds the fields gathered so far. A line that parses to zero fields keeps the
		// previous value. Example: if two lines parse to [a, b] and [c] and the parser asks for
		// more after the first, concatRows yields [a, b, c].
		String[] pending = null;
		String[] row;
		do {
			String line = readLine();
			// At end of input the partly built record is returned rather than lost; it is null
			// when nothing was gathered.
			if (!this.hasMoreRows) {
				return countRecord(pending);
			}

			// line is non-null here, since readLine returns null only after clearing hasMoreRows.
			row = this.parser.parseLine(line);
			if (row.length > 0) {
				if (pending != null)
					row = concatRows(pending, row);
			} else {
				row = pending;
			}
			pending = row;
		} while (this.parser.needsMoreLines());

		return countRecord(row);
	}

	/**
	 * Null results from end of input leave recordCount unchanged.
	 */
	protected String[] countRecord(String[] row) {
		if (row != null)
			this.recordCount += 1L;
		return row;
	}

	/**
	 * Keeps field order: all of first, then all of second.
	 */
	protected String[] concatRows(String[] first,
			String[] second) {
		String[] combined = new String[first.length
				+ second.length];
		System.arraycopy(first, 0, combined, 0,
				first.length);
		System.arraycopy(second, 0, combined,
				first.length, second.length);
		return combined;
	}

	protected String readLine() throws IOException {
		String line;
		// Either the probe finding end of stream or a null from the line reader clears
		// hasMoreRows.
		if (isAtEof()) {
			this.hasMoreRows = false;
			line = null;
		} else {
			// The skip runs lazily on the first read rather than in the constructor, and skipped
			// lines are added to lineNumber.
			if (!this.linesSkipped) {
				for (int i = 0; i < this.linesToSkip; i++) {
					this.lineReader.readLine();
					this.lineNumber += 1L;
				}
				this.linesSkipped = true;
			}
			line = this.lineReader.readLine();
			if (line == null)
				this.hasMoreRows = false;
			else
				this.lineNumber += 1L;
			if (!this.hasMoreRows) {
				return null;
			}
		}
		return line;
	}

	/**
	 * Peeks one char with mark/reset, so nothing is consumed. It returns false without probing
	 * when stopAtEof is off, and treats a read error as end of input.
	 */
	protected boolean isAtEof() {
		if (!this.stopAtEof) {
			return false;
		}
		try {
			this.reader.mark(2);
			int next = this.reader.read();
			this.reader.reset();

			return next == -1;
		} catch (IOException e) {
		}
		return true;
	}

	@Override
	public void close() throws IOException {
		this.reader.close();
	}

	@Override
	public Iterator<String[]> iterator() {
		// The iterator constructor reads the first record right away, so an IOException there is
		// rethrown unchecked.
		try {
			return new CsvRowIterator(this);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
