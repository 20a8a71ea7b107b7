/*
 * Outcome of matching one invoice: its tier, invoice number, prize name and a claim deadline that
 * the constructor derives from the invoice period. The nested enum supplies a one-character label
 * for each tier.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PrizeResult {
	private String invoiceNumber, prizeName, claimDeadline;
	private PrizeTier tier;

	public PrizeResult(PrizeTier tier, String invoiceNumber, String prizeName, String invoicePeriod) {
		this.tier = tier;
		this.invoiceNumber = invoiceNumber;
		this.prizeName = prizeName;
		computeDeadline(invoicePeriod);
	}

	// Deadline is five months after the 5th of the period's last month
	private void computeDeadline(String invoicePeriod) {
		try {
			// Takes the first four characters as the year and the last two as the month. Example:
			// a period ending in "10" gives month 10 and day 5, and adding five months rolls over
			// into March of the next year before DateConverter formats it.
			String dateText = invoicePeriod.substring(0, 4) + "/" + invoicePeriod.substring(invoicePeriod.length() - 2) + "/5";
			Date time = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN).parse(dateText);
			Calendar timeCalendar = Calendar.getInstance();
			timeCalendar.setTime(time);
			timeCalendar.add(Calendar.MONTH, 5);
			claimDeadline = DateConverter.formatRocDate(timeCalendar);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public PrizeTier getTier() {
		return tier;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public String getPrizeName() {
		return prizeName;
	}

	public String getClaimDeadline() {
		return claimDeadline;
	}

	public enum PrizeTier {
		/**
		 * SUPER and SPECIAL share the same label, so getLabel alone cannot tell them apart.
		 */
		SUPER("特"), SPECIAL("特"), FIRST("頭"), SECOND("二"), THIRD("三"), FOURTH("四"), FIFTH("五"), SIXTH("六"), NONE("無");

		private String label;

		PrizeTier(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}
}
