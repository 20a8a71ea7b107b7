/*
 * A plain holder whose public fields an adapter reads directly; nothing here checks or formats the
 * values.
 */
package unnamed;

/**
 * One row of CurrencyListAdapter: currency code, rate text ("1:rate"), name and flag file.
 */
public class CurrencyRate {
	public String currencyCode;
	public String rateText;
	public String currencyName;
	public String flagFile;
	/** 1 for the main currency row, else 0. */
	public int main;

	/**
	 * Arguments are stored as given, in field order.
	 */
	public CurrencyRate(String currencyCode, String rateText, String currencyName, String flagFile, int main) {
		this.currencyCode = currencyCode;
		this.rateText = rateText;
		this.currencyName = currencyName;
		this.flagFile = flagFile;
		this.main = main;
	}
}
