/*
 * Decides which prize tier an invoice wins by comparing its digits with one period's winning
 * numbers. Non-digit characters are stripped from the invoice number, which is then checked in
 * full against the super number, the three special numbers and the nine first-prize numbers. After
 * that, each lower tier drops one more leading digit from both the invoice number and the
 * first-prize numbers and compares the remaining suffixes; the six extra numbers join only at the
 * last level. The first match decides the result, so a higher tier always wins over a lower one.
 */
package unnamed;

public class PrizeMatcher {
	/**
	 * Returns a PrizeResult carrying the tier, the unfiltered invoice number, that tier's prize
	 * name from winningNumbers and the invoice's period. Every number getter on winningNumbers
	 * must return a non-null string, since each value is dereferenced with equals or isEmpty.
	 */
	public static PrizeResult match(InvoiceResponse.Invoice invoice, WinningNumbers winningNumbers) {
		PrizeResult prizeResult;
		String invoiceBodyNumber;
		// The regex keeps digits and dots and removes everything else, so "AB12345678" becomes
		// "12345678", while invoiceNumber keeps the letters for the result.
		String invoiceNumber = invoice.getInvNum(), subNumber = invoiceNumber.replaceAll("[^\\d.]", "");
		String period = invoice.getInvPeriod();
		// Super and special prizes need the whole filtered number to match exactly; the three
		// special numbers share one tier and one prize name.
		if (winningNumbers.getSuperPrizeNumber().equals(subNumber)) {
			prizeResult = new PrizeResult(PrizeResult.PrizeTier.SUPER, invoiceNumber, winningNumbers.getSuperPrizeName(), period);
		} else if (winningNumbers.getSpecialNumber1().equals(subNumber) ||
				winningNumbers.getSpecialNumber2().equals(subNumber) ||
				winningNumbers.getSpecialNumber3().equals(subNumber)) {
			prizeResult = new PrizeResult(PrizeResult.PrizeTier.SPECIAL, invoiceNumber, winningNumbers.getSpecialPrizeName(), period);
		} else {
			// Copied into locals because the lower tiers shorten these copies step by step while
			// the WinningNumbers object stays unchanged.
			String firstNumber1 = winningNumbers.getFirstNumber1();
			String firstNumber2 = winningNumbers.getFirstNumber2();
			String firstNumber3 = winningNumbers.getFirstNumber3();
			String firstNumber4 = winningNumbers.getFirstNumber4();
			String firstNumber5 = winningNumbers.getFirstNumber5();
			String firstNumber6 = winningNumbers.getFirstNumber6();
			String firstNumber7 = winningNumbers.getFirstNumber7();
			String firstNumber8 = winningNumbers.getFirstNumber8();
			String firstNumber9 = winningNumbers.getFirstNumber9();
			// First prize also needs an exact full-length match with one of the nine numbers; the
			// shortened comparisons start only after this fails.
			if (firstNumber1.equals(subNumber) || firstNumber2.equals(subNumber) || firstNumber3.equals(subNumber) ||
					firstNumber4.equals(subNumber) || firstNumber5.equals(subNumber) || firstNumber6.equals(subNumber) ||
					firstNumber7.equals(subNumber) || firstNumber8.equals(subNumber) || firstNumber9.equals(subNumber)) {
				prizeResult = new PrizeResult(PrizeResult.PrizeTier.FIRST, invoiceNumber, winningNumbers.getFirstPrizeName(), period);
			} else {
				// Each lower tier drops one more leading digit and compares the remaining suffix
				invoiceBodyNumber = subNumber.substring(1);
				// Empty first-prize slots stay empty instead of being trimmed, because
				// substring(1) on "" throws. For an eight-digit invoice every compared suffix is
				// non-empty, so an empty slot can never match.
				firstNumber1 = ((firstNumber1.isEmpty()) ? ("") : (firstNumber1.substring(1)));
				firstNumber2 = ((firstNumber2.isEmpty()) ? ("") : (firstNumber2.substring(1)));
				firstNumber3 = ((firstNumber3.isEmpty()) ? ("") : (firstNumber3.substring(1)));
				firstNumber4 = ((firstNumber4.isEmpty()) ? ("") : (firstNumber4.substring(1)));
				firstNumber5 = ((firstNumber5.isEmpty()) ? ("") : (firstNumber5.substring(1)));
				firstNumber6 = ((firstNumber6.isEmpty()) ? ("") : (firstNumber6.substring(1)));
				firstNumber7 = ((firstNumber7.isEmpty()) ? ("") : (firstNumber7.substring(1)));
				firstNumber8 = ((firstNumber8.isEmpty()) ? ("") : (firstNumber8.substring(1)));
				firstNumber9 = ((firstNumber9.isEmpty()) ? ("") : (firstNumber9.substring(1)));
				// Second-prize test on the last seven digits. Example: invoice 12345678 against
				// first-prize number 92345678 fails the full match, but "2345678" matches here and
				// gives SECOND. The condition is negated, so the nested branch continues downward
				// only when no suffix matched.
				if (!firstNumber1.equals(invoiceBodyNumber) && !firstNumber2.equals(invoiceBodyNumber) && !firstNumber3.equals(invoiceBodyNumber) &&
						!firstNumber4.equals(invoiceBodyNumber) && !firstNumber5.equals(invoiceBodyNumber) && !firstNumber6.equals(invoiceBodyNumber) &&
						!firstNumber7.equals(invoiceBodyNumber) && !firstNumber8.equals(invoiceBodyNumber) && !firstNumber9.equals(invoiceBodyNumber)) {
					// The same trim-and-compare step repeats from here: third prize compares six
					// digits, fourth five, fifth four and the sixth-prize level three. Each trim
					// needs a non-empty suffix, so a filtered number with fewer than five digits
					// that matches nothing throws StringIndexOutOfBoundsException.
					invoiceBodyNumber = invoiceBodyNumber.substring(1);
					firstNumber1 = firstNumber1.isEmpty() ? "" : firstNumber1.substring(1);
					firstNumber2 = ((firstNumber2.isEmpty()) ? ("") : (firstNumber2.substring(1)));
					firstNumber3 = ((firstNumber3.isEmpty()) ? ("") : (firstNumber3.substring(1)));
					firstNumber4 = ((firstNumber4.isEmpty()) ? ("") : (firstNumber4.substring(1)));
					firstNumber5 = ((firstNumber5.isEmpty()) ? ("") : (firstNumber5.substring(1)));
					firstNumber6 = ((firstNumber6.isEmpty()) ? ("") : (firstNumber6.substring(1)));
					firstNumber7 = ((firstNumber7.isEmpty()) ? ("") : (firstNumber7.substring(1)));
					firstNumber8 = ((firstNumber8.isEmpty()) ? ("") : (firstNumber8.substring(1)));
					firstNumber9 = ((firstNumber9.isEmpty()) ? ("") : (firstNumber9.substring(1)));
					if (!firstNumber1.equals(invoiceBodyNumber) && !firstNumber2.equals(invoiceBodyNumber) && !firstNumber3.equals(invoiceBodyNumber) &&
							!firstNumber4.equals(invoiceBodyNumber) && !firstNumber5.equals(invoiceBodyNumber) && !firstNumber6.equals(invoiceBodyNumber) &&
							!firstNumber7.equals(invoiceBodyNumber) && !firstNumber8.equals(invoiceBodyNumber) && !firstNumber9.equals(invoiceBodyNumber)) {
						// Fourth-prize level: the invoice suffix and every non-empty first-prize
						// number are cut to their last five digits for an eight-digit invoice.
						invoiceBodyNumber = invoiceBodyNumber.substring(1);
						firstNumber1 = firstNumber1.isEmpty() ? "" : firstNumber1.substring(1);
						firstNumber2 = ((firstNumber2.isEmpty()) ? ("") : (firstNumber2.substring(1)));
						firstNumber3 = ((firstNumber3.isEmpty()) ? ("") : (firstNumber3.substring(1)));
						firstNumber4 = ((firstNumber4.isEmpty()) ? ("") : (firstNumber4.substring(1)));
						firstNumber5 = ((firstNumber5.isEmpty()) ? ("") : (firstNumber5.substring(1)));
						firstNumber6 = ((firstNumber6.isEmpty()) ? ("") : (firstNumber6.substring(1)));
						firstNumber7 = ((firstNumber7.isEmpty()) ? ("") : (firstNumber7.substring(1)));
						firstNumber8 = ((firstNumber8.isEmpty()) ? ("") : (firstNumber8.substring(1)));
						firstNumber9 = ((firstNumber9.isEmpty()) ? ("") : (firstNumber9.substring(1)));
						if (!firstNumber1.equals(invoiceBodyNumber) && !firstNumber2.equals(invoiceBodyNumber) && !firstNumber3.equals(invoiceBodyNumber) &&
								!firstNumber4.equals(invoiceBodyNumber) && !firstNumber5.equals(invoiceBodyNumber) && !firstNumber6.equals(invoiceBodyNumber) &&
								!firstNumber7.equals(invoiceBodyNumber) && !firstNumber8.equals(invoiceBodyNumber) && !firstNumber9.equals(invoiceBodyNumber)) {
							// Fifth-prize level: the suffixes shrink to four digits; example:
							// invoice 12345678 against first-prize number 00005678 first matches
							// here.
							invoiceBodyNumber = invoiceBodyNumber.substring(1);
							firstNumber1 = firstNumber1.isEmpty() ? "" : firstNumber1.substring(1);
							firstNumber2 = ((firstNumber2.isEmpty()) ? ("") : (firstNumber2.substring(1)));
							firstNumber3 = ((firstNumber3.isEmpty()) ? ("") : (firstNumber3.substring(1)));
							firstNumber4 = ((firstNumber4.isEmpty()) ? ("") : (firstNumber4.substring(1)));
							firstNumber5 = ((firstNumber5.isEmpty()) ? ("") : (firstNumber5.substring(1)));
							firstNumber6 = ((firstNumber6.isEmpty()) ? ("") : (firstNumber6.substring(1)));
							firstNumber7 = ((firstNumber7.isEmpty()) ? ("") : (firstNumber7.substring(1)));
							firstNumber8 = ((firstNumber8.isEmpty()) ? ("") : (firstNumber8.substring(1)));
							firstNumber9 = ((firstNumber9.isEmpty()) ? ("") : (firstNumber9.substring(1)));
							if (!firstNumber1.equals(invoiceBodyNumber) && !firstNumber2.equals(invoiceBodyNumber) && !firstNumber3.equals(invoiceBodyNumber) &&
									!firstNumber4.equals(invoiceBodyNumber) && !firstNumber5.equals(invoiceBodyNumber) && !firstNumber6.equals(invoiceBodyNumber) &&
									!firstNumber7.equals(invoiceBodyNumber) && !firstNumber8.equals(invoiceBodyNumber) && !firstNumber9.equals(invoiceBodyNumber)) {
								// Last trim, leaving three digits of an eight-digit invoice for
								// the sixth-prize comparison below.
								invoiceBodyNumber = invoiceBodyNumber.substring(1);
								firstNumber1 = firstNumber1.isEmpty() ? "" : firstNumber1.substring(1);
								firstNumber2 = ((firstNumber2.isEmpty()) ? ("") : (firstNumber2.substring(1)));
								firstNumber3 = ((firstNumber3.isEmpty()) ? ("") : (firstNumber3.substring(1)));
								firstNumber4 = ((firstNumber4.isEmpty()) ? ("") : (firstNumber4.substring(1)));
								firstNumber5 = ((firstNumber5.isEmpty()) ? ("") : (firstNumber5.substring(1)));
								firstNumber6 = ((firstNumber6.isEmpty()) ? ("") : (firstNumber6.substring(1)));
								firstNumber7 = ((firstNumber7.isEmpty()) ? ("") : (firstNumber7.substring(1)));
								firstNumber8 = ((firstNumber8.isEmpty()) ? ("") : (firstNumber8.substring(1)));
								firstNumber9 = ((firstNumber9.isEmpty()) ? ("") : (firstNumber9.substring(1)));
								// Extra numbers are compared exactly as given, without trimming,
								// so they match only when they hold exactly the digits left in
								// invoiceBodyNumber, three for an eight-digit invoice.
								String extraNumber1 = winningNumbers.getExtraNumber1();
								String extraNumber2 = winningNumbers.getExtraNumber2();
								String extraNumber3 = winningNumbers.getExtraNumber3();
								String extraNumber4 = winningNumbers.getExtraNumber4();
								String extraNumber5 = winningNumbers.getExtraNumber5();
								String extraNumber6 = winningNumbers.getExtraNumber6();
								// Sixth prize matches either the last three digits of a
								// first-prize number or an extra number; example: invoice 12345678
								// with the extra number "678" gives SIXTH.
								if (!firstNumber1.equals(invoiceBodyNumber) && !firstNumber2.equals(invoiceBodyNumber) && !firstNumber3.equals(invoiceBodyNumber) &&
										!firstNumber4.equals(invoiceBodyNumber) && !firstNumber5.equals(invoiceBodyNumber) && !firstNumber6.equals(invoiceBodyNumber) &&
										!firstNumber7.equals(invoiceBodyNumber) && !firstNumber8.equals(invoiceBodyNumber) && !firstNumber9.equals(invoiceBodyNumber) &&
										!extraNumber1.equals(invoiceBodyNumber) && !extraNumber2.equals(invoiceBodyNumber) && !extraNumber3.equals(invoiceBodyNumber) &&
										!extraNumber4.equals(invoiceBodyNumber) && !extraNumber5.equals(invoiceBodyNumber) && !extraNumber6.equals(invoiceBodyNumber)) {
									// NONE carries a fixed message in place of a prize name read
									// from winningNumbers.
									prizeResult = new PrizeResult(PrizeResult.PrizeTier.NONE, invoiceNumber, "請至財政部查詢", period);
								} else {
									prizeResult = new PrizeResult(PrizeResult.PrizeTier.SIXTH, invoiceNumber, winningNumbers.getSixthPrizeName(), period);
								}
							} else {
								prizeResult = new PrizeResult(PrizeResult.PrizeTier.FIFTH, invoiceNumber, winningNumbers.getFifthPrizeName(), period);
							}
						} else {
							prizeResult = new PrizeResult(PrizeResult.PrizeTier.FOURTH, invoiceNumber, winningNumbers.getFourthPrizeName(), period);
						}
					} else {
						prizeResult = new PrizeResult(PrizeResult.PrizeTier.THIRD, invoiceNumber, winningNumbers.getThirdPrizeName(), period);
					}
				} else {
					prizeResult = new PrizeResult(PrizeResult.PrizeTier.SECOND, invoiceNumber, winningNumbers.getSecondPrizeName(), period);
				}
			}
		}
		return prizeResult;
	}
}
