/*
 * Converts between the three stored sort settings and one index of an eight-item choice list, and
 * builds the eight labels in index order.
 */
package unnamed;

/**
 * The record sort choices of the settings sort dialog. Choice index = type * 4 + (main key
 * ascending ? 2 : 0) + (time ascending ? 1 : 0), where type is the PREF_SORT_TYPE value the
 * record query reads (0 by date, 1 by amount); the main key's direction is SORT_RECORD_KEY for
 * dates and SORT_RECORD_AMOUNT_KEY for amounts, the time's is SORT_RECORD_TIME_KEY.
 */
public class SortOptions {

	public static int flagsToSortType(int type, boolean dateDesc, boolean amountDesc, boolean timeDesc) {
		boolean mainDesc = type == 1 ? amountDesc : dateDesc;
		// Example: amount type, amount ascending and time descending give 4 + 2 + 0 = 6;
		// indexToSortType(6) gives back 1.
		return (type == 1 ? 4 : 0) + (mainDesc ? 0 : 2) + (timeDesc ? 0 : 1);
	}

	public static int indexToSortType(int index) {
		return index / 4;
	}

	public static boolean isSortByRecord(int index) {
		return index >= 4 || index % 4 < 2;
	}

	public static boolean isSortByAmount(int index) {
		return index < 4 || index % 4 < 2;
	}

	public static boolean isSortByTime(int index) {
		// True when bit 0 is clear, which the formula uses for time descending.
		return index % 2 == 0;
	}

	public static String[] buildSortLabels(String date, String time, String amount) {
		String[] labels = new String[8];
		for (int i = 0; i < labels.length; i++) {
			// Index 6 gives amount ↑, time ↓, matching the bits of the formula.
			labels[i] = (i < 4 ? date : amount) + (i % 4 < 2 ? " \u2193, " : " \u2191, ") + time + (i % 2 == 0 ? " \u2193" : " \u2191");
		}
		return labels;
	}
}
