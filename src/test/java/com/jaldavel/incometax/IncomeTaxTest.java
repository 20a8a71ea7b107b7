/*
 * Runs the income-tax screen as a user would: opens it from the drawer, types each amount on the
 * keypad dialog its row opens, and presses the screen's buttons to calculate. The helpers find
 * views by walking the scroll view's tree, so the tests depend on which kinds of buttons it holds
 * rather than on their ids. The same screen is checked first for a single filer and then after
 * switching to married and adding the spouse's salary, without retyping the earlier amounts.
 */
package com.jaldavel.incometax;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jaldavel.android.HelpAndLoanTest;
import com.jaldavel.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppState;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The income-tax calculator (exemptions, standard and special deductions, brackets). */
@RunWith(RobolectricTestRunner.class)
public class IncomeTaxTest {
    /**
     * Indexed by digit, so DIGITS[3] is the keypad's 3 key.
     */
    private static final int[] DIGITS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};

    @After
    public void tearDown() throws Exception {
        AppState.reset();
    }

    /** Taps the amount's row and types the amount on the keypad it opens. */
    private static void type(IncomeTaxActivity tax, int amountView, String amount) {
        ((View) tax.findViewById(amountView).getParent()).performClick();
        Dialog keypad = ShadowDialog.getLatestDialog();
        // c - '0' turns a digit character into its index; any other character falls outside the
        // array and throws.
        for (char c : amount.toCharArray()) keypad.findViewById(DIGITS[c - '0']).performClick();
        keypad.findViewById(R.id.button_ok).performClick();
    }

    /**
     * Collects, depth first and each parent before its children, every view under root that is an
     * instance of type, into the list it is given.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> into) {
        if (type.isInstance(root)) into.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, into);
        }
        return into;
    }

    private static String calculate(IncomeTaxActivity tax) {
        // Pressing every plain button under the scroll view includes the one that calculates;
        // CompoundButton is skipped so radio buttons and check boxes keep their state, and
        // ImageButton is not a Button, so it is never pressed here.
        for (Button b : views(tax.findViewById(R.id.activity_income_tax_sv), Button.class, new ArrayList<>())) {
            if (!(b instanceof CompoundButton)) b.performClick();
        }
        // Two seconds of looper time let work the calculation posts with a delay run before the
        // result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return ((TextView) tax.findViewById(R.id.activity_income_tax_result_tv)).getText().toString();
    }

    @Test
    public void taxOfASingleFilerAndOfAMarriedCoupleFromTheirIncomes() {
        Intent toTax = HelpAndLoanTest.fromDrawer(1400);
        assertEquals(IncomeTaxActivity.class.getName(), toTax.getComponent().getClassName());
        IncomeTaxActivity tax = Robolectric.buildActivity(IncomeTaxActivity.class, toTax).setup().get();
        type(tax, R.id.activity_income_tax_self_salary_tv, "1000000");
        views(tax.findViewById(R.id.activity_income_tax_sv), ImageButton.class, new ArrayList<>()).get(0).performClick();
        type(tax, R.id.activity_income_tax_interest_tv, "50000");
        assertEquals("128,000", ((TextView) tax.findViewById(R.id.activity_income_tax_salary_deduction_tv)).getText().toString());
        // 1,050,000 - exemption 85,000 - standard 90,000 - salary 128,000 - saving 50,000 = 697,000 at 12% - 36,400
        assertEquals("47,240", calculate(tax));

        // The single filer's result above is 697,000 × 12% = 83,640, less 36,400. The amounts
        // already typed stay on the screen after the switch.
        tax.findViewById(R.id.activity_income_tax_married_rb).performClick();
        type(tax, R.id.activity_income_tax_mate_salary_tv, "600000");
        // Married doubles the standard deduction to 2 × 90,000 = 180,000; the result checked next
        // is 994,000 × 12% = 119,280, less 36,400, which is 82,880.
        assertEquals("180,000", ((TextView) tax.findViewById(R.id.activity_income_tax_standard_deductions_tv)).getText().toString());
        // 1,650,000 - 2 x 85,000 - 180,000 - 2 x 128,000 - 50,000 = 994,000 at 12% - 36,400
        assertEquals("82,880", calculate(tax));
    }
}
