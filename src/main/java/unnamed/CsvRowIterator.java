/*
 * Iterates a CsvReader one record ahead: the constructor reads the first record, hasNext checks
 * whether a record is buffered, and next returns that record after fetching the following one.
 */
package unnamed;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class CsvRowIterator implements Iterator<String[]> {

	private final CsvReader reader;
	private String[] nextRow;

	public CsvRowIterator(CsvReader reader) throws IOException {
		this.reader = reader;
		this.nextRow = reader.readNext();
	}

	@Override
	public boolean hasNext() {
		return this.nextRow != null;
	}

	public String[] readNext() {
		String[] r = this.nextRow;
		try {
			this.nextRow = this.reader.readNext();
		} catch (IOException e) {
			// A read error ends iteration with NoSuchElementException, and the IOException is not
			// kept.
			throw new NoSuchElementException();
		}
		return r;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("This is a read only iterator.");
	}

	@Override
	public String[] next() {
		return readNext();
	}
}
