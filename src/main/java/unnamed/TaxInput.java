/*
 * A plain holder of the values TaxCalculator.calculate reads, with no checks of its own. All
 * amounts are int, and calculate widens most of them to long.
 */
package unnamed;

/**
 * The amounts and counts typed into the income-tax screen, in its field order.
 */
public class TaxInput {
    private final int selfSalary;
    private final int mateSalary;
    /**
     * The salary of each supporting person; calculate adds it to income and gives it a salary
     * deduction. It is stored and returned as the same array, and calculate loops over it, so it
     * must not be null; an empty array means there are none.
     */
    private final int[] supportSalaries;
    private final int interest;
    private final int stockDividend;
    private final int housingProperty;
    private final int otherIncome;
    /**
     * Counts of persons, multiplied by the two exemption amounts.
     */
    private final int under70;
    private final int over70;
    /**
     * married selects the married standard deduction; every other value selects the single one.
     */
    private final FilingStatus status;
    /**
     * Used instead of the standard deduction only when above zero.
     */
    private final int listDeductions;
    /**
     * Deducted only up to housingProperty.
     */
    private final int lossOfProperty;
    /**
     * disabilities, tuitions and preschoolChildren are counts, each multiplied by its fixed
     * deduction.
     */
    private final int disabilities;
    private final int tuitions;
    private final int preschoolChildren;

    public TaxInput(int selfSalary, int mateSalary, int[] supportSalaries, int interest,
                    int stockDividend, int housingProperty, int otherIncome, int under70,
                    int over70, FilingStatus status, int listDeductions, int lossOfProperty,
                    int disabilities, int tuitions, int preschoolChildren) {
        this.selfSalary = selfSalary;
        this.mateSalary = mateSalary;
        this.supportSalaries = supportSalaries;
        this.interest = interest;
        this.stockDividend = stockDividend;
        this.housingProperty = housingProperty;
        this.otherIncome = otherIncome;
        this.under70 = under70;
        this.over70 = over70;
        this.status = status;
        this.listDeductions = listDeductions;
        this.lossOfProperty = lossOfProperty;
        this.disabilities = disabilities;
        this.tuitions = tuitions;
        this.preschoolChildren = preschoolChildren;
    }

    public int getSelfSalary() { return selfSalary; }
    public int getMateSalary() { return mateSalary; }
    public int[] getSupportSalaries() { return supportSalaries; }
    public int getInterest() { return interest; }
    public int getStockDividend() { return stockDividend; }
    public int getHousingProperty() { return housingProperty; }
    public int getOtherIncome() { return otherIncome; }
    public int getUnder70() { return under70; }
    public int getOver70() { return over70; }
    public FilingStatus getStatus() { return status; }
    public int getListDeductions() { return listDeductions; }
    public int getLossOfProperty() { return lossOfProperty; }
    public int getDisabilities() { return disabilities; }
    public int getTuitions() { return tuitions; }
    public int getPreschoolChildren() { return preschoolChildren; }
}
