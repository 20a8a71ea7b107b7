/*
 * Four quoting choices; CsvParser's default is NEITHER.
 */
package unnamed;

public enum QuoteMode {
	EMPTY_SEPARATORS, EMPTY_QUOTES, BOTH, NEITHER;
}
