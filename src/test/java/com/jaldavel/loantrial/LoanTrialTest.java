/*
 * Opens the loan trial screen directly and taps its keypad keys in order, checking that the
 * payment figures follow from the typed amount, rate and term. The OK key moves input to the next
 * field, so the order of the keys is the order of the fields.
 */
package com.jaldavel.loantrial;

import android.content.Intent;
import android.widget.TextView;

import com.jaldavel.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppState;

import static org.junit.Assert.assertEquals;

/** The loan trial works out the monthly payment of a loan typed on its keypad. */
@RunWith(RobolectricTestRunner.class)
public class LoanTrialTest {

    @After
    public void tearDown() throws Exception {
        AppState.reset();
    }

    /**
     * Clicks the views with the given ids in the order given; each must exist on the screen.
     */
    private static void type(LoanTrailWithAdActivity screen, int... keys) {
        for (int key : keys) {
            screen.findViewById(key).performClick();
        }
    }

    private static String text(LoanTrailWithAdActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aLoanTypedOnTheKeypadShowsItsMonthlyPayment() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoanTrailWithAdActivity.class);
        LoanTrailWithAdActivity screen = Robolectric.buildActivity(LoanTrailWithAdActivity.class, intent).setup().get();

        // 100000 + 20000 at 12 % a year over 1 year; OK moves on to the next field.
        type(screen, R.id.button_1, R.id.button_0, R.id.button_0, R.id.button_0, R.id.button_0, R.id.button_0,
                R.id.button_add, R.id.button_2, R.id.button_0, R.id.button_0, R.id.button_0, R.id.button_0, R.id.button_ok);
        type(screen, R.id.button_1, R.id.button_2, R.id.button_ok);
        // No OK after the term: the results are expected to be showing already.
        type(screen, R.id.button_1);

        // The add key sums the amount to 100000 + 20000 = 120000. At 1% a month over 12 payments,
        // 120000 × 0.01 / (1 − 1.01^−12) gives 10,661.855; the total and interest keep the
        // unrounded payment, so the total is 127,942.26 rather than 12 × 10,661.85.
        assertEquals("120000", text(screen, R.id.loan_trial_amount_tv));
        assertEquals("10,661.85", text(screen, R.id.loan_trial_monthly_tv));
        assertEquals("7,942.26", text(screen, R.id.loan_trial_interest_tv));
        assertEquals("127,942.26", text(screen, R.id.loan_trial_total_tv));
    }
}
