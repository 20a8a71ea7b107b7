/*
 * Runs an income tax form screen in which users fill amount fields and head-count spinners, and
 * tapping calculate gathers every field into a TaxInput, passes it to TaxCalculator and animates
 * the tax into the result view. Subclasses decide how each amount is edited through the abstract
 * TextView hooks and pick the layout style through isFreeVersion. The per-field View handlers look
 * up the matching TextView and forward it to those hooks. Filing status and the two age spinners
 * set how many support-salary rows exist in supportSalaryViews, which both the salary deduction
 * and input collection read. The active deduction mode lives only in the enabled state of the two
 * deduction text views.
 */
package com.jaldavel.incometax;

import com.jaldavel.android.R;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import unnamed.DeductionCalculator;
import unnamed.FilingStatus;
import unnamed.TaxCalculator;
import unnamed.TaxInput;

/**
 * Generic class for calculating income tax.
 */
public abstract class BaseIncomeTaxActivity extends AppCompatActivity {

    /**
     * Only the latest toast is kept so showToast and onPause can cancel it before another appears
     * or the screen leaves.
     */
    private Toast toast;

    /**
     * Holds the amount views of the support-salary rows currently inflated. It starts empty so
     * updateSalaryDeduction and collectSupportSalaryAmounts work before any rows exist, and it is
     * replaced whole each time the rows are rebuilt.
     */
    private TextView[] supportSalaryViews = new TextView[0];

    private ScrollView scrollView;

    /**
     * One adapter of the strings "0" to "10" is shared by every count spinner, so a selected
     * position always equals the count it shows.
     */
    private ArrayAdapter<String> countAdapter;

    /**
     * Shared by both age spinners: a change in either count rebuilds the support rows first, so
     * the salary deduction then sums over the new rows.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            updateSupportSalaryFields();
            updateSalaryDeduction();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and the spinner item style depend on isFreeVersion. Both branches use the
        // same 0 to 10 items.
        if (isFreeVersion()) {
            setContentView(R.layout.activity_incom_tax_free);
            countAdapter = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item_free, new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"});
        } else {
            setContentView(R.layout.activity_incom_tax_paid);
            countAdapter = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item_paid, new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"});
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // setupFilingStatusListener, setupSpinners and setupDefaultValues all call findViewById,
        // so they must run after setContentView.
        scrollView = (ScrollView) findViewById(R.id.activity_income_tax_sv);
        setupFilingStatusListener();
        setupSpinners();
        setupDefaultValues();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any visible toast so it does not stay on screen after the activity loses focus.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Callback when calculate button clicked.
     *
     * @param v the calculate button.
     */
    public void onCalculateClick(View v) {
        // An enabled list-of-deductions view means list mode is active. A zero list amount falls
        // back to standard mode before collection, so collectTaxInput then reads the disabled list
        // as 0.
        TextView listOfDeductionsTv = (TextView) findViewById(R.id.activity_income_tax_list_of_deductions_tv);
        if (listOfDeductionsTv.isEnabled()) {
            // use standard deduction if list of deduction is 0.
            if (parseAmount(listOfDeductionsTv) == 0) {
                setDeductionMode(true);
                showToast("\u5217\u8209\u91d1\u984d\u70ba0\uff0c\u4f7f\u7528\u6a19\u6e96\u6263\u9664\u984d\u8a08\u7b97");
            }
        }

        // collect tax input.
        TaxInput input = collectTaxInput();

        // calculate sum of income.
        int income = sumIncome(input);

        // parseAmount never returns a negative number, so a negative sum can only come from int
        // overflow in sumIncome. For example, two fields of 2,000,000,000 wrap past
        // Integer.MAX_VALUE. The calculation is then abandoned.
        if (income < 0) {
            showToast("\u8f38\u5165\u7e3d\u91d1\u984d\u8d85\u904e\u8a08\u7b97\u4e0a\u9650\uff0c\u8acb\u91cd\u65b0\u8f38\u5165");
            return;
        }

        try {
            final TextView resultTv = (TextView) findViewById(R.id.activity_income_tax_result_tv);
            final int tax = TaxCalculator.calculate(input);
            // The result view gets one of three displays: plain zero when there is no income at
            // all, a one-second count down from the income to 0 when income is fully untaxed, or a
            // one-second count up from 0 to the tax.
            if (tax == 0 && income == 0) {
                resultTv.setText("0");
                showToast("\u6240\u5f97\u7e3d\u984d\u70ba0");
            } else if (tax == 0 && income > 0) {
                // count down from the income to zero.
                ValueAnimator resultAnimator = ValueAnimator.ofInt(income, 0).setDuration(1000);
                resultAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Object value = animation.getAnimatedValue();
                        // getAnimatedValue returns an Object, holding an Integer for ofInt, so it
                        // is read back through its string form.
                        int amount = Integer.parseInt(value.toString());
                        resultTv.setText(String.format(Locale.getDefault(), "%,d", amount));
                        // The message shows only on the frame where the countdown reaches 0, which
                        // is the final value of ofInt(income, 0).
                        if (amount == 0) {
                            showToast("\u606d\u79a7\u60a8\uff0c\u4e0d\u7528\u7e73\u7a05");
                        }
                    }
                });
                resultAnimator.start();
            } else {
                ValueAnimator resultAnimator = ValueAnimator.ofInt(0, tax).setDuration(1000);
                resultAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Object value = animation.getAnimatedValue();
                        int taxAmount = Integer.parseInt(value.toString());
                        resultTv.setText(String.format(Locale.getDefault(), "%,d", taxAmount));
                    }
                });
                resultAnimator.start();
            }
        } catch (DeductionCalculator.CalculationException e) {
            // Calculation failures from the tax code appear only as a toast. The result view keeps
            // whatever it showed before.
            showToast(e.getMessage());
        }
    }

    protected abstract void onSelfSalaryLayoutClick(TextView selfSalaryTv);

    protected abstract void onMateSalaryLayoutClick(TextView mateSalaryTv);

    protected abstract void onSupportSalaryClick(TextView supportSalaryTv);

    protected abstract void onInterestLayoutClick(TextView interestTv);

    protected abstract void onStockDividendLayoutClick(TextView stockDividentTv);

    protected abstract void onHousingPropertyLayoutClick(TextView housingPropertyTransactions);

    protected abstract void onOtherIncomeLayoutClick(TextView otherIncomeTv);

    protected abstract void onListOfDeductionLayoutClick(TextView listOfDeductionTv);

    protected abstract void onLossOfPropertyTransactionLayoutClick(TextView lossOfProperyTransactionLayout);

    protected abstract boolean isFreeVersion();

    /**
     * Each handler in this group has the public void (View) signature that a layout onClick
     * attribute needs. The handler finds its own field view and ignores v.
     */
    public void onSelfSalaryLayoutClick(View v) {
        final TextView selfSalaryTv = (TextView) findViewById(R.id.activity_income_tax_self_salary_tv);
        onSelfSalaryLayoutClick(selfSalaryTv);
    }

    public void onMateSalaryLayoutClick(View v) {
        final TextView mateSalaryTv = (TextView) findViewById(R.id.activity_income_tax_mate_salary_tv);
        onMateSalaryLayoutClick(mateSalaryTv);
    }

    /**
     * isShown is the toggle state. The saving-investment row is hidden or shown at once while the
     * section animates. v is cast to ImageButton, so this must only be wired to an ImageButton.
     */
    public void onIncomeExpendClick(View v) {
        View expendv = findViewById(R.id.activity_income_tax_income_more_ll);
        View saving = findViewById(R.id.activity_income_tax_income_saving_investment_deduction_ll);
        if (expendv.isShown()) {
            collapse(expendv);
            saving.setVisibility(View.GONE);
            ImageButton btn = (ImageButton) v;
            btn.setImageResource(R.drawable.ic_expand_more_black_24dp);
        } else {
            expand(expendv);
            saving.setVisibility(View.VISIBLE);
            ImageButton btn = (ImageButton) v;
            btn.setImageResource(R.drawable.ic_expand_less_black_24dp);
        }
    }

    public void onInterestLayoutClick(View v) {
        TextView interestTv = (TextView) findViewById(R.id.activity_income_tax_interest_tv);
        onInterestLayoutClick(interestTv);
    }

    public void onStockDividendLayoutClick(View v) {
        TextView stockDividentTv = (TextView) findViewById(R.id.activity_income_tax_stock_dividend_tv);
        onStockDividendLayoutClick(stockDividentTv);
    }

    public void onHousingPropertyLayoutClick(View v) {
        TextView housingPropertyTransactionTv = (TextView) findViewById(R.id.activity_income_tax_housing_property_transactions_tv);
        onHousingPropertyLayoutClick(housingPropertyTransactionTv);
    }

    public void onOtherIncomeLayoutClick(View v) {
        TextView otherIncomeTv = (TextView) findViewById(R.id.activity_income_tax_other_income_tv);
        onOtherIncomeLayoutClick(otherIncomeTv);
    }

    /**
     * Standard mode is chosen directly. List mode is entered only through the subclass
     * list-of-deductions hook.
     */
    public void onStandardDeductionLayoutClick(View v) {
        setDeductionMode(true);
    }

    public void onListOfDeductionLayoutClick(View v) {
        TextView listDeductionTv = (TextView) findViewById(R.id.activity_income_tax_list_of_deductions_tv);
        onListOfDeductionLayoutClick(listDeductionTv);
    }

    /**
     * Works like onIncomeExpendClick for the deduction section alone. expand also scrolls the page
     * while this section opens.
     */
    public void onDeductionExpendClick(View v) {
        View expendv = findViewById(R.id.activity_income_tax_deduction_more_ll);
        if (expendv.isShown()) {
            collapse(expendv);
            ImageButton btn = (ImageButton) v;
            btn.setImageResource(R.drawable.ic_expand_more_black_24dp);
        } else {
            expand(expendv);
            ImageButton btn = (ImageButton) v;
            btn.setImageResource(R.drawable.ic_expand_less_black_24dp);
        }
    }

    public void onLossOfPropertyTransactionLayoutClick(View v) {
        TextView lossOfPropertyTransactionLayout = (TextView) (findViewById(R.id.activity_income_tax_loss_of_property_transaction_tv));
        onLossOfPropertyTransactionLayoutClick(lossOfPropertyTransactionLayout);
    }

    /**
     * Updates salary deduction amount according to current value.
     */
    protected void updateSalaryDeduction() {
        // Each earner's salary deduction is computed separately and summed: self, spouse and every
        // support row. Hidden fields count as salaryDeduction(0) because parseAmount returns 0 for
        // them.
        int salaryDeduction = 0;
        final TextView selfSalaryTv = (TextView) findViewById(R.id.activity_income_tax_self_salary_tv);
        final TextView mateSalaryTv = (TextView) findViewById(R.id.activity_income_tax_mate_salary_tv);
        salaryDeduction += DeductionCalculator.salaryDeduction(parseAmount(selfSalaryTv));
        salaryDeduction += DeductionCalculator.salaryDeduction(parseAmount(mateSalaryTv));
        for (TextView supportSalary : supportSalaryViews) {
            salaryDeduction += DeductionCalculator.salaryDeduction(parseAmount(supportSalary));
        }

        TextView salaryDeductionTV = (TextView) findViewById(R.id.activity_income_tax_salary_deduction_tv);
        salaryDeductionTV.setText(String.format(Locale.getDefault(), "%,d", salaryDeduction));
    }

    /**
     * Updates investment deduction amount according to current value.
     * Just the interest and stock dividend are classified as saving investment deduction.
     */
    protected void updateSavingInvestmentDeduction() {
        TextView interestTv = (TextView) findViewById(R.id.activity_income_tax_interest_tv);
        TextView stockDividendTv = (TextView) findViewById(R.id.activity_income_tax_stock_dividend_tv);

        int interest = parseAmount(interestTv);
        int sotckDiv = parseAmount(stockDividendTv);
        // Unlike the salary deduction, interest and dividend are added first and the deduction is
        // computed once on the combined amount.
        int deduction = DeductionCalculator.savingInvestmentDeduction(interest + sotckDiv);

        TextView savingInvestmentDeductionTv = (TextView) findViewById(R.id.activity_income_tax_income_saving_investment_deduction_tv);
        savingInvestmentDeductionTv.setText(String.format(Locale.getDefault(), "%,d", deduction));
    }

    /**
     * Formats the amount to numeric string seperated by comma.
     *
     * @param numeric a numeric string.
     * @return formatted numeric string.
     */
    protected String formatAmount(String numeric) {
        String formatted = "0";
        // Any minus sign gives "0", and a decimal part is cut off rather than rounded. For
        // example, "1234.56" becomes "1234" and is shown as "1,234".
        if (numeric.contains("-")) {
            numeric = "0";
        } else if (numeric.contains(".")) {
            numeric = numeric.substring(0, numeric.indexOf("."));
        }
        try {
            // Values beyond the int range make parseInt throw. The toast is shown and "0" is
            // returned instead of the input.
            formatted = String.format(Locale.getDefault(), "%,d", Integer.parseInt(numeric));
        } catch (Exception e) {
            e.printStackTrace();
            showToast("\u8f38\u5165\u91d1\u984d\u8d85\u904e\u8a08\u7b97\u4e0a\u9650\uff0c\u8acb\u91cd\u65b0\u8f38\u5165");
        }
        return formatted;
    }

    /**
     * Removes comma in the string.
     *
     * @param source a string with comma.
     * @return a string without comma.
     */
    protected String stripCommas(String source) {
        // replaceAll takes a regular expression, and a comma has no special meaning in one, so
        // every literal comma is removed.
        return source.replaceAll(",", "");
    }

    /**
     * Enables or disables diffrent types of deductions.
     *
     * @param isStandardMode is standard deduction shoul be enabled.
     */
    protected void setDeductionMode(boolean isStandardMode) {
        RadioButton standardModeRb = (RadioButton) findViewById(R.id.activity_income_tax_standard_rb);
        RadioButton listModeRb = (RadioButton) findViewById(R.id.activity_income_tax_list_rb);

        // Both radio buttons are set explicitly so they always show the opposite states.
        standardModeRb.setChecked(isStandardMode);
        listModeRb.setChecked(!isStandardMode);

        TextView stdDeductionsTv = (TextView) findViewById(R.id.activity_income_tax_standard_deductions_tv);
        TextView listDeductionsTv = (TextView) findViewById(R.id.activity_income_tax_list_of_deductions_tv);

        // These enabled flags are the mode state itself. onCalculateClick and collectTaxInput
        // check the list view's isEnabled to decide whether list deductions count.
        stdDeductionsTv.setEnabled(isStandardMode);
        listDeductionsTv.setEnabled(!isStandardMode);

        // highlight the current mode.
        int primaryColor;
        int secondaryColor;
        if (isFreeVersion()) {
            primaryColor = ContextCompat.getColor(this, android.R.color.black);
            secondaryColor = ContextCompat.getColor(this, android.R.color.darker_gray);
        } else {
            primaryColor = ContextCompat.getColor(this, R.color.cm_blue);
            secondaryColor = ContextCompat.getColor(this, R.color.cm_light_blue);
        }
        stdDeductionsTv.setTextColor(isStandardMode ? primaryColor : secondaryColor);
        listDeductionsTv.setTextColor(isStandardMode ? secondaryColor : primaryColor);
    }

    /**
     * Listens on the single-filer radio button. It fires both when that button is checked (single)
     * and when it is unchecked (married), so one listener covers both filing statuses.
     */
    private void setupFilingStatusListener() {
        RadioButton jointReturnRb = (RadioButton) findViewById(R.id.activity_income_tax_single_rb);
        jointReturnRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                View mateSalary = findViewById(R.id.activity_income_tax_mate_salary_ll);
                TextView standardDeduction = (TextView) findViewById(R.id.activity_income_tax_standard_deductions_tv);
                Spinner under70yo = (Spinner) findViewById(R.id.activity_income_tax_under_70_years_old_sp);
                Spinner over70yo = (Spinner) findViewById(R.id.activity_income_tax_over_70_years_old_sp);

                // Spinner items are the strings "0" to "10", so the selected item parses directly
                // to a count.
                int under70yoen = Integer.parseInt(under70yo.getSelectedItem().toString());
                int over70yoen = Integer.parseInt(over70yo.getSelectedItem().toString());
                // is single?
                if (isChecked) {
                    // The standard deduction field shows 90,000 for single filing and 180,000 for
                    // married filing.
                    standardDeduction.setText(String.format(Locale.getDefault(), "%,d", 90000));
                    mateSalary.setVisibility(View.GONE);
                    mateSalary.setClickable(false);
                    // Head counts include the filer and, when married, the spouse. For single
                    // filing, totals of 0 or 2 reset the counts so the filer is counted once.
                    // setSelection takes a position, which equals the count.
                    if ((under70yoen + over70yoen == 2) || (under70yoen + over70yoen == 0)) {
                        if (over70yoen == 2) {
                            // For example, with 0 under 70 and 2 over 70, over-70 drops to 1 and
                            // the total becomes 1.
                            over70yo.setSelection(1);
                        } else {
                            under70yo.setSelection(1);
                        }
                    }
                } else {
                    standardDeduction.setText(String.format(Locale.getDefault(), "%,d", 180000));
                    mateSalary.setVisibility(View.VISIBLE);
                    mateSalary.setClickable(true);
                    // For married filing, totals of 0 or 1 reset the under-70 count so the total
                    // is 2, covering filer and spouse.
                    if ((under70yoen + over70yoen == 1) || (under70yoen + over70yoen == 0)) {
                        // For example, with 1 over 70 and 0 under 70, under-70 is set to 1 and the
                        // total becomes 2. With both at 0, under-70 becomes 2.
                        under70yo.setSelection(2 - over70yoen);
                    }
                }
                // update support salary fields.
                updateSupportSalaryFields();
                // recalculate salary deduction.
                updateSalaryDeduction();
            }
        });
    }

    /**
     * Both age spinners share countAdapter and itemSelectedListener, so changing either one
     * rebuilds the support rows and updates the salary deduction.
     */
    private void setupSpinners() {

        Spinner under70yo = (Spinner) findViewById(R.id.activity_income_tax_under_70_years_old_sp);
        under70yo.setAdapter(countAdapter);
        under70yo.setOnItemSelectedListener(itemSelectedListener);

        Spinner over70yo = (Spinner) findViewById(R.id.activity_income_tax_over_70_years_old_sp);
        over70yo.setAdapter(countAdapter);
        over70yo.setOnItemSelectedListener(itemSelectedListener);
        // Starts with one person under 70, the filer alone. Set once both spinners have their
        // counts, which the selection listener reads.
        under70yo.setSelection(1);
    }

    private void setupDefaultValues() {

        TextView stdDeductionsTv = (TextView) findViewById(R.id.activity_income_tax_standard_deductions_tv);
        // The form starts in standard mode with the single-filer amount, matching the one-person
        // default set in setupSpinners.
        stdDeductionsTv.setText(String.format(Locale.getDefault(), "%,d", 90000));

        TextView listDeductionsTv = (TextView) findViewById(R.id.activity_income_tax_list_of_deductions_tv);
        // Disabling the list view is what puts the form in standard mode. No setDeductionMode call
        // is made here, so the text colours keep their layout defaults until the first mode
        // change.
        listDeductionsTv.setEnabled(false);

        Spinner disabilities = (Spinner) findViewById(R.id.activity_income_tax_number_of_physical_and_mental_disabilities_sp);
        // These three spinners have no selection listener. Their counts are read only when
        // collectTaxInput runs.
        disabilities.setAdapter(countAdapter);

        Spinner education = (Spinner) findViewById(R.id.activity_income_tax_number_of_tuition_fees_sp);
        education.setAdapter(countAdapter);

        Spinner preschool = (Spinner) findViewById(R.id.activity_income_tax_number_of_preschool_children_sp);
        preschool.setAdapter(countAdapter);
    }

    /**
     * Update support salary fields accroding to current filing status and family member amount.
     */
    private void updateSupportSalaryFields() {
        // count family members.
        int under70yo = Integer.parseInt(((Spinner) findViewById(R.id.activity_income_tax_under_70_years_old_sp)).getSelectedItem().toString());
        int over70yo = Integer.parseInt(((Spinner) findViewById(R.id.activity_income_tax_over_70_years_old_sp)).getSelectedItem().toString());
        // Support rows are the people counted beyond the filer, or beyond filer and spouse when
        // married. For example, married with 3 under 70 and 1 over 70 gives 4 - 2 = 2 rows. A
        // negative result is clamped to 0.
        int supportFields = under70yo + over70yo;

        // is single?
        final RadioButton singleRb = (RadioButton) findViewById(R.id.activity_income_tax_single_rb);
        if (singleRb.isChecked()) {
            supportFields -= 1;
        } else {
            supportFields -= 2;
        }

        if (supportFields < 0) {
            supportFields = 0;
        }

        // clear existing supportsalary views.
        LinearLayout supportSalaryLl = (LinearLayout) findViewById(R.id.activity_income_tax_support_salary_ll);
        // Rebuilding discards every existing row, so any support salaries typed earlier are lost
        // whenever the counts or the filing status change.
        supportSalaryLl.removeAllViews();

        supportSalaryViews = new TextView[supportFields];
        for (int i = 0; i < supportFields; i++) {
            View supportSalaryView;
            if (this.isFreeVersion()) {
                supportSalaryView = LayoutInflater.from(this).inflate(R.layout.support_salary_free, null);
            } else {
                supportSalaryView = LayoutInflater.from(this).inflate(R.layout.support_salary_paid, null);
            }
            supportSalaryViews[i] = (TextView) supportSalaryView.findViewById(R.id.support_salary_tv);
            // The click handler finds the amount view inside the tapped row itself, so each row
            // edits only its own amount.
            supportSalaryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView supportSalary = (TextView) v.findViewById(R.id.support_salary_tv);
                    onSupportSalaryClick(supportSalary);
                }
            });
            supportSalaryLl.addView(supportSalaryView);
        }
    }

    private TaxInput collectTaxInput() {
        // Filing status comes from the single radio button: checked means single, anything else
        // means married.
        FilingStatus status = ((RadioButton) findViewById(R.id.activity_income_tax_single_rb)).isChecked() ? FilingStatus.single : FilingStatus.married;

        // collect salary amounts.
        int selfSalary = parseAmount((TextView) findViewById(R.id.activity_income_tax_self_salary_tv));
        TextView mateSalaryTv = (TextView) findViewById(R.id.activity_income_tax_mate_salary_tv);
        // isShown is false when the view or any ancestor is hidden, so amounts in a collapsed
        // section or a hidden spouse row contribute 0.
        int mateSalary = (mateSalaryTv.isShown()) ? parseAmount(mateSalaryTv) : 0;
        int[] supportSalary = collectSupportSalaryAmounts();

        // collect other income amounts.
        TextView interestTV = (TextView) findViewById(R.id.activity_income_tax_interest_tv);
        int interest = (interestTV.isShown()) ? parseAmount(interestTV) : 0;

        TextView stockDividendTV = (TextView) findViewById(R.id.activity_income_tax_stock_dividend_tv);
        int stockDividend = (stockDividendTV.isShown()) ? parseAmount(stockDividendTV) : 0;

        TextView housingPropertyTV = (TextView) findViewById(R.id.activity_income_tax_housing_property_transactions_tv);
        int housingProperty = (housingPropertyTV.isShown()) ? parseAmount(housingPropertyTV) : 0;

        TextView otherIncomeTV = (TextView) findViewById(R.id.activity_income_tax_other_income_tv);
        int otherIncome = (otherIncomeTV.isShown()) ? parseAmount(otherIncomeTV) : 0;

        // collect deductions.
        int under70yo = Integer.parseInt(((Spinner) findViewById(R.id.activity_income_tax_under_70_years_old_sp)).getSelectedItem().toString());
        int over70yo = Integer.parseInt(((Spinner) findViewById(R.id.activity_income_tax_over_70_years_old_sp)).getSelectedItem().toString());

        TextView listDeductionsTv = (TextView) findViewById(R.id.activity_income_tax_list_of_deductions_tv);
        // The list amount counts only in list mode, which is marked by the view being enabled. In
        // standard mode it is 0.
        int listDeductions = (listDeductionsTv.isEnabled()) ? parseAmount(listDeductionsTv) : 0;

        TextView lossOfPropertyTV = (TextView) findViewById(R.id.activity_income_tax_loss_of_property_transaction_tv);
        int lossOfPropertyTransaction = lossOfPropertyTV.isShown() ? (parseAmount(lossOfPropertyTV)) : 0;

        Spinner disabilities = (Spinner) findViewById(R.id.activity_income_tax_number_of_physical_and_mental_disabilities_sp);
        // Counts in a collapsed deduction section are treated as 0, even when a spinner still
        // shows a non-zero selection.
        int disabilitiesFields = disabilities.isShown() ? Integer.parseInt(disabilities.getSelectedItem().toString()) : 0;

        Spinner education = (Spinner) findViewById(R.id.activity_income_tax_number_of_tuition_fees_sp);
        int educationFields = education.isShown() ? Integer.parseInt(education.getSelectedItem().toString()) : 0;

        Spinner preschool = (Spinner) findViewById(R.id.activity_income_tax_number_of_preschool_children_sp);
        int preschoolFields = preschool.isShown() ? Integer.parseInt(preschool.getSelectedItem().toString()) : 0;

        return new TaxInput(
                selfSalary,
                mateSalary,
                supportSalary,
                interest,
                stockDividend,
                housingProperty,
                otherIncome,
                under70yo,
                over70yo,
                status,
                listDeductions,
                lossOfPropertyTransaction,
                disabilitiesFields,
                educationFields,
                preschoolFields
        );
    }

    private int[] collectSupportSalaryAmounts() {
        // Amounts keep the order of the rows on screen.
        int[] supportSalary = new int[supportSalaryViews.length];
        for (int i = 0; i < supportSalaryViews.length; i++) {
            TextView supportSalaryTV = supportSalaryViews[i];
            supportSalary[i] = parseAmount(supportSalaryTV);
        }
        return supportSalary;
    }

    /**
     * Plain int addition with no overflow check. A wrapped negative total is caught by
     * onCalculateClick.
     */
    private int sumIncome(TaxInput input) {
        int salary = 0;
        for (int support : input.getSupportSalaries()) {
            salary += support;
        }
        return input.getSelfSalary() + input.getMateSalary() + salary + input.getInterest() + input.getStockDividend() + input.getHousingProperty() + input.getOtherIncome();
    }

    /**
     * Try to parse the text of the textview to data,if the text of the textview is not integer
     * or less than 0,it returns 0,otherwise,itr returns the parsed integer.
     *
     * @param textView a textview contained integer data with comma in it,e.g.987,654.
     * @return If the textview isn't visible or the text is not an integer or less than 0,it returns 0,otherwise,
     * it return the integer data.
     */
    private int parseAmount(TextView textView) {
        if (textView.isShown()) {
            try {
                int amount = Integer.parseInt(stripCommas(textView.getText().toString()));
                // Zero and negative values both become 0, so callers never get a negative amount.
                return amount <= 0 ? 0 : amount;
            } catch (Exception e) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Expands a view vertically.
     *
     * @param v the view to be expanded vertically.
     */
    public void expand(final View v) {
        // The target height is measured up front because the view may currently be GONE with no
        // usable height.
        v.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int targtetHeight = v.getMeasuredHeight();

        // Height is set to 1 before the view becomes visible, so it grows from almost nothing
        // instead of appearing at full size for one frame.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        // The duration in milliseconds equals the height in dp. For example, 300 px at density 2.0
        // gives 150 ms.
        final int durationMs = (int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    // The final frame restores WRAP_CONTENT, so the view can still resize later if
                    // its content changes.
                    v.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                } else {
                    v.getLayoutParams().height = (int) (targtetHeight * interpolatedTime);
                }
                if (v.getId() == R.id.activity_income_tax_deduction_more_ll) {
                    // For the deduction section only, each animation frame posts a smooth scroll
                    // of durationMs pixels, pulling the newly opened content into view as it
                    // grows.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollBy(0, durationMs);
                        }
                    });
                }
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(durationMs);
        v.startAnimation(a);
    }

    /**
     * Collapses a view vertically.
     *
     * @param v the view to be collapsed vertically.
     */
    public void collapse(final View v) {
        // Starts from the last measured height, so the view must have been laid out, which is true
        // whenever it is shown.
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    // The final frame hides the view instead of setting height 0. The small
                    // leftover height is replaced the next time expand runs.
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        final int durationMs = (int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density);
        a.setDuration(durationMs);
        v.startAnimation(a);
    }

    /**
     * Cancelling the previous toast first means a new message replaces the old one at once instead
     * of waiting in a queue behind it.
     */
    private void showToast(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
