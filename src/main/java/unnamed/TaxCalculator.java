/*
 * Sums all incomes, then subtracts the exemptions, the general deduction and the special
 * deductions. It applies the bracket found for the remaining net income. Most sums are widened to
 * long before adding or multiplying, and only the final tax is checked against the int range.
 */
package unnamed;

/**
 * Taiwan individual income tax with the fixed amounts the income-tax screen shows: exemption
 * 85,000 a person (127,500 from age 70), standard deduction 90,000 single or 180,000 married,
 * disability 128,000 and tuition and preschool 25,000 each, and the six progressive brackets.
 */
public class TaxCalculator {
    static final int EXEMPTION = 85000;
    static final int EXEMPTION_OVER_70 = 127500;
    static final int STANDARD_DEDUCTION_SINGLE = 90000;
    static final int STANDARD_DEDUCTION_MARRIED = 180000;
    static final int DISABILITY_DEDUCTION = 128000;
    static final int TUITION_DEDUCTION = 25000;
    static final int PRESCHOOL_DEDUCTION = 25000;
    /** Upper bound of each bracket, its rate in percent and its progressive difference. */
    static final long[] BRACKET_LIMITS = {520000, 1170000, 2350000, 4400000, 10000000, Long.MAX_VALUE};
    static final int[] BRACKET_RATES = {5, 12, 20, 30, 40, 45};
    /**
     * Each difference makes the flat-rate formula equal the progressive tax: 520000 × (12 − 5)% =
     * 36400, and adding 1170000 × 8% gives 130000.
     */
    static final long[] BRACKET_DIFFERENCES = {0, 36400, 130000, 365000, 805000, 1305000};

    public static int calculate(TaxInput input) throws DeductionCalculator.CalculationException {
        // Each salary, including every supporting one, gets its own
        // DeductionCalculator.salaryDeduction.
        long salaryDeduction = DeductionCalculator.salaryDeduction(input.getSelfSalary())
                + DeductionCalculator.salaryDeduction(input.getMateSalary());
        long income = (long) input.getSelfSalary() + input.getMateSalary();
        for (int support : input.getSupportSalaries()) {
            income += support;
            salaryDeduction += DeductionCalculator.salaryDeduction(support);
        }
        income += (long) input.getInterest() + input.getStockDividend()
                + input.getHousingProperty() + input.getOtherIncome();

        long exemptions = (long) input.getUnder70() * EXEMPTION + (long) input.getOver70() * EXEMPTION_OVER_70;
        int standard = input.getStatus() == FilingStatus.married ? STANDARD_DEDUCTION_MARRIED : STANDARD_DEDUCTION_SINGLE;
        // Listed deductions replace the standard one only when positive; zero or a negative value
        // falls back to the standard one.
        long general = input.getListDeductions() > 0 ? input.getListDeductions() : standard;
        // The loss of property counts only up to the housingProperty income.
        long special = salaryDeduction
                + DeductionCalculator.savingInvestmentDeduction(input.getInterest() + input.getStockDividend())
                + Math.min(input.getLossOfProperty(), input.getHousingProperty())
                + (long) input.getDisabilities() * DISABILITY_DEDUCTION
                + (long) input.getTuitions() * TUITION_DEDUCTION
                + (long) input.getPreschoolChildren() * PRESCHOOL_DEDUCTION;

        long net = income - exemptions - general - special;
        if (net <= 0) {
            return 0;
        }
        int i = 0;
        // The loop ends at the last bracket at the latest, since that limit is Long.MAX_VALUE.
        while (net > BRACKET_LIMITS[i]) {
            i++;
        }
        // Example: net 1,000,000 falls in bracket 1, so 1,000,000 × 12 / 100 − 36,400 = 83,600.
        long tax = net * BRACKET_RATES[i] / 100 - BRACKET_DIFFERENCES[i];
        if (tax > Integer.MAX_VALUE) {
            throw new DeductionCalculator.CalculationException("輸入金額超過計算上限，請重新輸入");
        }
        return (int) tax;
    }
}
