/*
 * Computes the equal monthly payment of an annuity loan. The total and the interest are derived
 * from that payment, so all three agree. attach and release are empty hooks for the screen's start
 * and end.
 */
package unnamed;

import android.app.Activity;

/**
 * Equal-payment (annuity) loan maths for the loan trial: the monthly payment for a principal, an
 * annual rate in percent and a term in months, and from it the total paid and the interest.
 */
public class LoanCalculator {

    /** principal * r / (1 - (1 + r)^-n) with r the monthly rate; principal / n when r is 0. */
    public double monthlyPayment(double principal, double annualRatePercent, int months) {
        // A term of 0 or less gives a payment of 0 instead of dividing by zero; totalInterest then
        // comes out as minus the principal.
        if (months <= 0) {
            return 0;
        }
        double r = annualRatePercent / 100 / 12;
        if (r == 0) {
            // The annuity formula's denominator is 0 at a zero rate, so the principal is spread
            // evenly: 12000 over 12 months gives 1000.
            return principal / months;
        }
        // Example: 12000 at 12% a year over 12 months gives r = 0.01 and 120 / (1 - 1.01^-12),
        // about 1066.19 a month. That is about 12794.19 in total and 794.19 in interest.
        return principal * r / (1 - Math.pow(1 + r, -months));
    }

    public double totalPayment(double principal, double annualRatePercent, int months) {
        return monthlyPayment(principal, annualRatePercent, months) * months;
    }

    public double totalInterest(double principal, double annualRatePercent, int months) {
        return totalPayment(principal, annualRatePercent, months) - principal;
    }

    /** Called when the screen is built; the plain calculator adds nothing to it. */
    public void attach(Activity activity) {
    }

    /** Called when the screen goes away. */
    public void release() {
    }
}
