/*
 * Keeps three fields (amount, rate, years) and one cursor, current, naming the field the keypad
 * edits. onCreate lets a tap on a field select it, hands the subclass's keypad its listener
 * through the keypad's tag, and attaches the calculator before selecting the first field;
 * onDestroy releases the calculator. Each key press rewrites the current field's text, then
 * showResult evaluates all three fields again and asks the calculator for the three totals.
 */
package com.jaldavel.loantrial;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldavel.android.BaseActivity;
import com.jaldavel.android.R;

import java.util.Locale;

import unnamed.LoanCalculator;

/**
 * Loan trial: the amount, the annual rate (%) and the term in years are typed on the subclass's
 * keypad (a tapped field takes the keys; OK works out a sum typed with + - x / and moves on), and
 * each change shows the monthly payment, the total interest and the total paid.
 */
public abstract class BaseLoanTrialActivity extends BaseActivity {
    /**
     * Made by the subclass; attach in onCreate and release in onDestroy bound its use.
     */
    private LoanCalculator calculator;
    private TextView[] fields;
    /**
     * Index into fields of the field that takes key presses; only select sets it, always with 0 to
     * 2.
     */
    private int current;

    protected abstract LoanCalculator createCalculator();

    /** The keypad; its keys hand each press to the listener kept in its tag. */
    protected abstract View createView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_trial);
        fields = new TextView[]{findViewById(R.id.loan_trial_amount_tv), findViewById(R.id.loan_trial_rate_tv),
                findViewById(R.id.loan_trial_years_tv)};
        for (int i = 0; i < fields.length; i++) {
            // A final copy of i for the listener, since the anonymous class cannot capture the
            // changing loop variable.
            final int index = i;
            fields[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
        }
        View keypad = createView();
        // The listener rides on the keypad's tag; each key's own tag holds its name, which onKey
        // reads.
        keypad.setTag(new View.OnClickListener() {
            @Override
            public void onClick(View key) {
                onKey(String.valueOf(key.getTag()));
            }
        });
        ((ViewGroup) findViewById(R.id.loan_trial_keypad_fl)).addView(keypad);
        calculator = createCalculator();
        calculator.attach(this);
        // Only marks the amount field; nothing is shown in the result views until the first key,
        // since select does not call showResult.
        select(0);
    }

    @Override
    protected void onDestroy() {
        calculator.release();
        super.onDestroy();
    }

    private void select(int index) {
        current = index;
        for (int i = 0; i < fields.length; i++) {
            fields[i].setSelected(i == index);
        }
    }

    /** Keys are named by their tags: numN, ".", operator+ - x /, "operator=" (OK), ac, del. */
    private void onKey(String key) {
        TextView field = fields[current];
        String text = field.getText().toString();
        if (key.equals("ac")) {
            text = "";
        } else if (key.equals("del")) {
            // del on an empty field leaves it empty instead of failing in substring.
            text = text.isEmpty() ? text : text.substring(0, text.length() - 1);
        } else if (key.equals("operator=")) {
            // OK replaces the sum with its value and moves to the next field, wrapping from years
            // back to amount: 100x12 then OK leaves 1200 and selects the rate.
            text = format(evaluate(text));
            select((current + 1) % fields.length);
        } else if (key.startsWith("num")) {
            text += key.substring(3);
        } else if (key.startsWith("operator")) {
            // The text after the 8-letter prefix is appended, so operatorx adds x.
            text += key.substring(8);
        } else if (key.equals(".")) {
            text += ".";
        }
        field.setText(text);
        showResult();
    }

    /** The sum typed, worked out left to right; a part that is no number counts as 0. */
    static double evaluate(String text) {
        // No precedence applies: "2+3x4" runs 2, 5, then 20. An empty field gives 0, since the
        // empty part fails to parse. Dividing by a zero part gives 0, so "10/0" is 0.
        double value = 0;
        char op = '+';
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            // The i > start test keeps a sign at the start of a part as part of the number, so
            // "-5" is -5 and "2x-3" is -6.
            if (i == text.length() || (i > start && "+-x/".indexOf(text.charAt(i)) >= 0)) {
                double part;
                try {
                    part = Double.parseDouble(text.substring(start, i));
                } catch (NumberFormatException e) {
                    part = 0;
                }
                value = op == '+' ? value + part : op == '-' ? value - part : op == 'x' ? value * part
                        : part == 0 ? 0 : value / part;
                // At the end of the text there is no operator to read, so op changes only at an
                // operator.
                if (i < text.length()) op = text.charAt(i);
                start = i + 1;
            }
        }
        return value;
    }

    private static String format(double value) {
        // Whole values drop the decimal point: 1200.0 shows as 1200, while 12.5 stays 12.5.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private void showResult() {
        double amount = evaluate(fields[0].getText().toString());
        double rate = evaluate(fields[1].getText().toString());
        // Years become months rounded to the nearest whole month: 2.5 years is 30 months.
        int months = (int) Math.round(evaluate(fields[2].getText().toString()) * 12);
        ((TextView) findViewById(R.id.loan_trial_monthly_tv)).setText(money(calculator.monthlyPayment(amount, rate, months)));
        ((TextView) findViewById(R.id.loan_trial_interest_tv)).setText(money(calculator.totalInterest(amount, rate, months)));
        ((TextView) findViewById(R.id.loan_trial_total_tv)).setText(money(calculator.totalPayment(amount, rate, months)));
    }

    private static String money(double value) {
        // Locale.US fixes comma grouping and a dot decimal: 1234.5 shows as 1,234.50.
        return String.format(Locale.US, "%,.2f", value);
    }
}
