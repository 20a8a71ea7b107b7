/*
 * Each method clamps its amount to the range from zero to its limit.
 */
package unnamed;

/**
 * Special deductions of the income-tax screen: salary (up to 128,000 per earner) and savings and
 * investment (interest plus dividends, up to 270,000 per return).
 */
public class DeductionCalculator {
    public static final int SALARY_DEDUCTION_LIMIT = 128000;
    public static final int SAVING_INVESTMENT_DEDUCTION_LIMIT = 270000;

    public static int salaryDeduction(int salary) {
        // For example, -500 gives 0, 90,000 stays 90,000 and 150,000 gives 128,000.
        return Math.min(Math.max(salary, 0), SALARY_DEDUCTION_LIMIT);
    }

    public static int savingInvestmentDeduction(int amount) {
        // Same clamp with the 270,000 limit, so 300,000 gives 270,000.
        return Math.min(Math.max(amount, 0), SAVING_INVESTMENT_DEDUCTION_LIMIT);
    }

    /**
     * Thrown when an amount of the calculation no longer fits an int.
     */
    public static class CalculationException extends Exception {
        public CalculationException(String message) {
            super(message);
        }
    }
}
