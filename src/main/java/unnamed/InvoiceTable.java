/*
 * Column-oriented store of invoice lines in which each field is a parallel array indexed by
 * position, and size bounds every lookup rather than the arrays' lengths. Per-position getters
 * return a fixed fallback for positions outside 0 to size-1. getItem assembles one InvoiceDetail
 * from a position, and the counts of zero and non-zero flags are computed once and then cached.
 */
package unnamed;

import java.io.Serializable;

public class InvoiceTable implements Serializable {
	private int[] serials, quantities, prices, stocks, totals, weights, sequences;
	private String[] names, codes, brands, remarks, origins, units, specs, grades, itemCodes, categories, descriptions;
	private int[] flags;
	/**
	 * -1 marks a count that has not been computed yet; both caches assume that flags and size
	 * never change after construction.
	 */
	private int zeroCount = -1, nonZeroCount = -1, size;

	/**
	 * Stores the arrays as given; each one must hold at least size entries, because lookups check
	 * the position only against size.
	 */
	public InvoiceTable(int[] serials, int[] quantities, String[] names, String[] codes, String[] brands,
						String[] units, int[] flags, String[] origins, String[] remarks, int[] prices, String[] specs,
						int[] stocks, String[] grades, int[] weights, int[] totals, String[] itemCodes, int size,
						int[] sequences, String[] categories, String[] descriptions) {
		this.serials = serials;
		this.quantities = quantities;
		this.names = names;
		this.codes = codes;
		this.size = size;
		this.flags = flags;
		this.brands = brands;
		this.remarks = remarks;
		this.origins = origins;
		this.units = units;
		this.specs = specs;
		this.stocks = stocks;
		this.prices = prices;
		this.totals = totals;
		this.weights = weights;
		this.grades = grades;
		this.itemCodes = itemCodes;
		this.sequences = sequences;
		this.categories = categories;
		this.descriptions = descriptions;
	}

	/**
	 * Out-of-range positions yield 0 for the numeric columns, "" for name, "0" for code and brand,
	 * and null for remark, spec and grade.
	 */
	public int getSerial(int position) {
		return isValidIndex(position) ? serials[position] : 0;
	}

	public int getQuantity(int position) {
		return isValidIndex(position) ? quantities[position] : 0;
	}

	public String getName(int position) {
		return isValidIndex(position) ? names[position] : "";
	}

	public String getCode(int position) {
		return isValidIndex(position) ? codes[position] : "0";
	}

	public String getBrand(int position) {
		return isValidIndex(position) ? brands[position] : "0";
	}

	public String getRemark(int position) {
		return isValidIndex(position) ? remarks[position] : null;
	}

	public String getSpec(int position) {
		return isValidIndex(position) ? specs[position] : null;
	}

	public int getSize() {
		return size;
	}

	/**
	 * On the first call it counts flags equal to 0 over the first size entries, then stores and
	 * returns that count; later calls return the stored value. Example: flags {0, 2, 0} with size
	 * 3 gives 2, and getNonZeroCount then gives 1.
	 */
	public int getZeroCount() {
		int zeroCount = 0;
		if (this.zeroCount == -1) {
			for (int i = 0; i < size; i++) {
				if (flags[i] == 0) {
					zeroCount++;
				}
			}
		} else {
			return this.zeroCount;
		}
		return this.zeroCount = zeroCount;
	}

	public int getNonZeroCount() {
		// Derived from getZeroCount, so calling this first also fills the zero-count cache.
		return nonZeroCount == -1 ? nonZeroCount = size - getZeroCount() : nonZeroCount;
	}

	private boolean isValidIndex(int index) {
		return index >= 0 && index < size;
	}

	public int getPrice(int position) {
		return isValidIndex(position) ? prices[position] : 0;
	}

	public int getTotal(int position) {
		return isValidIndex(position) ? totals[position] : 0;
	}

	public int getWeight(int position) {
		return isValidIndex(position) ? weights[position] : 0;
	}

	public String getGrade(int position) {
		return isValidIndex(position) ? grades[position] : null;
	}

	/**
	 * Builds a new InvoiceDetail from the values at that position on every call, so changes to the
	 * returned object do not reach the table; returns null when the position is out of range.
	 */
	public InvoiceDetail getItem(int position) {
		return !isValidIndex(position) ? null : new InvoiceDetail(serials[position], names[position], quantities[position],
				codes[position], origins[position], brands[position], weights[position], totals[position],
				itemCodes[position], flags[position], remarks[position], prices[position], sequences[position],
				categories[position], descriptions[position]);
	}
}
