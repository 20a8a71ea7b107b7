/*
 * Drives an income tax form: it reads amounts and counts from the screen's views, packs them into
 * a TaxInput, passes that to a TaxCalculator and animates the tax it returns. Subclasses supply
 * how each amount is picked (the abstract select methods) and isFreeVersion, which chooses the
 * layouts, spinner item layouts and colors. State shared across the methods is the current
 * taxYear, the single taxCalculator and the supportSalaryViews array, which is rebuilt whenever
 * the dependent count or marital status changes. parseAmount is the common reader and turns any
 * hidden, empty, unparsable or negative field into 0, so hidden sections drop out of every total.
 * onCreate must create the calculator before any spinner or radio listener can fire, because each
 * listener reads it.
 */
package com.jaldavel.incometax.base;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import androidx.core.content.ContextCompat;

import com.jaldavel.android.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.jaldavel.android.R;
import unnamed.MaritalStatus;
import unnamed.MessageToast;
import unnamed.TaxCalculator;
import unnamed.TaxException;
import unnamed.TaxInput;

/**
 * Abstract screen base; a concrete subclass must implement every select method and isFreeVersion.
 */
public abstract class BaseIncomeTaxActivity extends BaseActivity {
    /**
     * Holds at most one visible message; showMessage cancels the previous one before showing a new
     * one, and onPause cancels it.
     */
    private MessageToast pendingToast;

    /**
     * Scrolled by expand while the deduction section opens.
     */
    private ScrollView scrollView;

    /**
     * Always one of the taxYears values; onTaxYearChanged compares it with 108 to decide whether
     * the long care row is shown.
     */
    protected int taxYear;
    private TaxCalculator taxCalculator;
    /**
     * Starts empty so updateSalaryDeduction and getSupportSalaryAmounts can run before the first
     * rebuild; rebuildSupportSalaryViews replaces the whole array, and index i always matches the
     * i-th row in the support salary layout.
     */
    private TextView[] supportSalaryViews = new TextView[0];

    /**
     * Items are the labels 0 to 10, and every spinner using this adapter is read by parsing its
     * selected label with Integer.parseInt, so the labels must stay plain digits.
     */
    private ArrayAdapter<String> dependentCountAdapter;
    private ArrayAdapter<String> taxYearAdapter;

    /**
     * Parallel to the taxYearAdapter labels built in onCreate: spinner position i selects
     * taxYears[i], so both arrays must keep the same length and order.
     */
    protected int[] taxYears = { 106, 107, 108, 109 };

    /**
     * Shared by both dependent age spinners; the support rows are rebuilt before the deduction is
     * recomputed because updateSalaryDeduction reads the new supportSalaryViews.
     */
    private AdapterView.OnItemSelectedListener dependentCountListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            rebuildSupportSalaryViews();
            updateSalaryDeduction();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Maps the chosen spinner position to a year and refreshes every year-dependent value.
     */
    private AdapterView.OnItemSelectedListener taxYearListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            taxYear = taxYears[position];
            // The calculator must know the year before onTaxYearChanged and the update methods ask
            // it for deductions.
            taxCalculator.setTaxYear(taxYear);

            // Registers a fresh marital status listener; registering does not fire it, so the mate
            // row and dependent counts are left as they are.
            setupMaritalStatusListener();
            onTaxYearChanged(taxYear);

            updateSavingInvestmentDeduction();

            updateSalaryDeduction();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The calculator is created before any setup below, since the listeners attached there
        // call it.
        super.onCreate(savedInstanceState);

        taxCalculator = new TaxCalculator();

        if(isFreeVersion()) {
            setContentView(R.layout.activity_incom_tax_free);

            // Both versions use the same labels; only the dropdown item layout differs.
            dependentCountAdapter = new ArrayAdapter(this, R.layout.spinner_dropdown_item_free, new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"});
            taxYearAdapter = new ArrayAdapter(this, R.layout.spinner_dropdown_item_left_free, new String[] {"106年度(107年申報)", "107年度(108年申報)", "108年度(109年申報)", "109年度(110年申報)"} );
        } else {
            setContentView(R.layout.activity_incom_tax_paid);

            dependentCountAdapter = new ArrayAdapter(this, R.layout.spinner_dropdown_item_paid, new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"});
            taxYearAdapter = new ArrayAdapter(this, R.layout.spinner_dropdown_item_left_paid, new String[] {"106年度(107年申報)", "107年度(108年申報)", "108年度(109年申報)", "109年度(110年申報)"} );
        }

        b().a(true);
        b().c(true);

        // Must be found before expand can run, because expand posts scrolls to it.
        scrollView = findViewById(R.id.activity_income_tax_sv);

        // The tax year spinner is set up first so taxYear already holds the default when
        // onTaxYearChanged runs at the end.
        setupTaxYearSpinner();
        setupMaritalStatusListener();
        setupDependentSpinners();
        // Gives the disability, tuition, preschool and long care spinners their adapter and sets
        // long care visibility for the default year.
        onTaxYearChanged(taxYear);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels a message still showing so it does not outlive the screen; clearing the field
        // stops showMessage from cancelling it a second time.
        if(pendingToast != null) {
            pendingToast.cancel();
            pendingToast = null;
        }
    }

    /**
     * Validates the deduction mode, builds the input, calculates, shows the basic living expense
     * and animates the tax into the result view.
     */
    public void onCalculateClick(View view) {
        // check list of deduction
        TextView listOfDeductionsView = findViewById(R.id.activity_income_tax_list_of_deductions_tv);
        // Itemized mode with an amount that parses to 0 (empty, unparsable, negative or hidden) is
        // switched to standard mode before collecting, so collectTaxInput then sees the itemized
        // field disabled and sends 0.
        if(listOfDeductionsView.isEnabled() && parseAmount(listOfDeductionsView) == 0) {
            setDeductionMode(true);

            showMessage("列舉金額為0，使用標準扣除額計算");
        }

        final TaxInput taxInput = collectTaxInput();
        final int totalIncome = taxInput.getTotalIncome();
        // A negative total is treated as over the calculation limit and stops here without
        // touching the result views.
        if(totalIncome < 0) {
            showMessage("輸入總金額超過計算上限，請重新輸入");
            return;
        }
        try {
            final TextView resultView = findViewById(R.id.activity_income_tax_result_tv);
            // May throw TaxException.InputException; its message is shown in the catch below and
            // the result and basic living expense views keep their old text.
            TaxCalculator.TaxResult result = taxCalculator.calculate(taxInput);
            final int tax = result.tax;
            final int basicLivingExpense = result.basicLivingExpense;

            TextView basicLivingExpenseView = findViewById(R.id.activity_income_tax_basic_living_expense_tv);
            basicLivingExpenseView.setText(String.format(Locale.getDefault(), "%,d", basicLivingExpense));

            // Three cases: income and tax both 0 set "0" at once; tax 0 with income counts down
            // from the income to 0; otherwise counts up from 0, for example a tax of 12345
            // animates to 12,345 over one second.
            if(tax == 0 && totalIncome == 0) {
                resultView.setText("0");
                showMessage("所得總額為0");
            } else if(tax == 0) {
                ValueAnimator animation = ValueAnimator.ofInt(totalIncome, 0).setDuration(1000);
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The animated value from ofInt is an Integer, so its string parses back
                        // to an int.
                        int value = Integer.parseInt(animation.getAnimatedValue().toString());
                        resultView.setText(String.format(Locale.getDefault(), "%,d", value));

                        // Shown whenever a frame lands on 0; showMessage cancels the earlier
                        // toast, so repeated 0 frames replace the message rather than stacking.
                        if(value == 0) {
                            showMessage("恭禧您，不用繳稅");
                        }
                    }
                });
                animation.start();
            } else {
                ValueAnimator animation = ValueAnimator.ofInt(0, tax).setDuration(1000);
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = Integer.parseInt(animation.getAnimatedValue().toString());
                        resultView.setText(String.format(Locale.getDefault(), "%,d", value));
                    }
                });
                animation.start();
            }
        } catch (TaxException.InputException e) {
            showMessage(e.getMessage());
        }
    }

    /**
     * Toggles the income detail panel by its current shown state and swaps the arrow icon; the
     * clicked view must be an ImageButton or the cast throws.
     */
    public void onIncomeExpendClick(View view) {
        View moreView = findViewById(R.id.activity_income_tax_income_more_ll);
        View savingInvestmentDeductionView = findViewById(R.id.activity_income_tax_income_saving_investment_deduction_ll);

        if(moreView.isShown()) {
            collapse(moreView);
            // The saving and investment deduction row is hidden at once while the panel animates
            // closed; any amount field that is not shown reads as 0 in collectTaxInput.
            savingInvestmentDeductionView.setVisibility(View.GONE);

            ((ImageButton) view).setImageResource(R.drawable.ic_expand_more_black_24dp);
        } else {
            expand(moreView);
            savingInvestmentDeductionView.setVisibility(View.VISIBLE);

            ((ImageButton) view).setImageResource(R.drawable.ic_expand_less_black_24dp);
        }
    }

    /**
     * Same toggle as the income panel but for the deduction details, and only this panel makes
     * expand scroll the page.
     */
    public void onDeductionExpendClick(View view) {
        View moreView = findViewById(R.id.activity_income_tax_deduction_more_ll);

        if(moreView.isShown()) {
            collapse(moreView);

            ((ImageButton) view).setImageResource(R.drawable.ic_expand_more_black_24dp);
        } else {
            expand(moreView);

            ((ImageButton) view).setImageResource(R.drawable.ic_expand_less_black_24dp);
        }
    }

    /**
     * Each layout click handler finds its target TextView and lets the subclass decide how to fill
     * it.
     */
    public void onSelfSalaryLayoutClick(View view) {
        TextView selfSalaryView = findViewById(R.id.activity_income_tax_self_salary_tv);
        selectSelfSalary(selfSalaryView);
    }

    protected abstract void selectSelfSalary(TextView selfSalaryView);

    public void onMateSalaryLayoutClick(View view) {
        TextView mateSalaryView = findViewById(R.id.activity_income_tax_mate_salary_tv);

        selectMateSalary(mateSalaryView);
    }

    protected abstract void selectMateSalary(TextView mateSalaryView);

    protected abstract void selectSupportSalary(TextView supportSalaryView);

    public void onInterestLayoutClick(View view) {
        TextView interestView = findViewById(R.id.activity_income_tax_interest_tv);

        selectInterest(interestView);
    }

    protected abstract void selectInterest(TextView interestView);

    public void onStockDividendLayoutClick(View view) {
        TextView stockDividendView = findViewById(R.id.activity_income_tax_stock_dividend_tv);

        selectStockDividend(stockDividendView);
    }

    protected abstract void selectStockDividend(TextView stockDividendView);

    public void onHousingPropertyLayoutClick(View view) {
        TextView houseView = findViewById(R.id.activity_income_tax_housing_property_transactions_tv);

        selectHousingProperty(houseView);
    }

    protected abstract void selectHousingProperty(TextView housePropertyView);

    public void onOtherIncomeLayoutClick(View view) {
        TextView otherIncomeView = findViewById(R.id.activity_income_tax_other_income_tv);

        selectOtherIncome(otherIncomeView);
    }

    protected abstract void selectOtherIncome(TextView otherIncomeView);

    /**
     * The standard deduction row switches mode directly; the itemized row below only hands its
     * field to the subclass and does not change the mode itself.
     */
    public void onStandardDeductionLayoutClick(View view) {
        setDeductionMode(true);
    }

    public void onListOfDeductionLayoutClick(View view) {
        TextView listOfDeductionView = findViewById(R.id.activity_income_tax_list_of_deductions_tv);

        selectListOfDeductions(listOfDeductionView);
    }

    public void onLossOfPropertyTransactionLayoutClick(View view) {
        TextView lossOfPropertyView = findViewById(R.id.activity_income_tax_loss_of_property_transaction_tv);

        selectLossOfPropertyTransaction(lossOfPropertyView);
    }

    protected abstract void selectListOfDeductions(TextView listOfDeductionView);

    protected abstract void selectLossOfPropertyTransaction(TextView lossOfPropertyView);

    /**
     * Sums interest and stock dividend (hidden fields count as 0) and shows the calculator's
     * saving and investment deduction for that sum, grouped with commas.
     */
    public void updateSavingInvestmentDeduction() {
        TextView interestView = findViewById(R.id.activity_income_tax_interest_tv);
        TextView stockDividendView = findViewById(R.id.activity_income_tax_stock_dividend_tv);

        int savingInvestmentIncome = parseAmount(interestView)
                + parseAmount(stockDividendView);
        int savingInvestmentDeduction = taxCalculator.getSavingInvestmentDeduction(savingInvestmentIncome);

        TextView savingInvestmentDeductionView = findViewById(R.id.activity_income_tax_income_saving_investment_deduction_tv);
        savingInvestmentDeductionView.setText(String.format(Locale.getDefault(), "%,d", savingInvestmentDeduction));
    }

    /**
     * Mate salary reads as 0 while its row is hidden for single filing; each support row adds one
     * entry, in row order.
     */
    public void updateSalaryDeduction() {
        int selfSalary = parseAmount(findViewById(R.id.activity_income_tax_self_salary_tv));
        int mateSalary = parseAmount(findViewById(R.id.activity_income_tax_mate_salary_tv));
        List<Integer> supportSalaryList = new ArrayList<>();

        for(TextView supportSalaryView : this.supportSalaryViews) {
            supportSalaryList.add(parseAmount(supportSalaryView));
        }
        int salaryDeduction = taxCalculator.getSalaryDeduction(selfSalary, mateSalary, supportSalaryList);

        TextView salaryDeductionView = findViewById(R.id.activity_income_tax_salary_deduction_tv);
        salaryDeductionView.setText(String.format(Locale.getDefault(), "%,d", salaryDeduction));
    }

    /**
     * 解析金額輸入框輸入的金額，將其轉換為正確的金額格式。
     * @param amount 原始金額
     * @return 轉換後的金額
     */
    public String formatAmountInput(String amount) {
        // 解析所輸入的金額字串並將它轉成正確的金額格式
        if(amount.contains("-")) {
            // Any minus sign anywhere makes the amount 0, so negative input is never formatted.
            amount = "0";
        } else if(amount.contains(".")) {
            // Drops the fractional part, for example 1234.56 becomes 1234 and is returned as
            // 1,234.
            amount = amount.substring(0, amount.indexOf("."));
        }
        try {
            // Fails on input that is not plain digits (including already grouped text such as
            // 1,234) or that exceeds the int range, such as 3000000000; both show the over-limit
            // message and return 0.
            amount = String.format(Locale.getDefault(), "%,d", Integer.parseInt(amount));
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("輸入金額超過計算上限，請重新輸入");

            amount = "0";
        }
        return amount;
    }

    /**
     * 返回去除所有逗點(,)的字串
     */
    protected String stripCommas(String str) {
        // Undoes the %,d grouping so parseAmount can parse displayed amounts; the regex ","
        // matches a literal comma.
        return str.replaceAll(",", "");
    }

    /**
     * Keeps the two radio buttons, the enabled state of both deduction fields and their colors in
     * step; the itemized field's enabled flag is what onCalculateClick and collectTaxInput test
     * for itemized mode.
     */
    public void setDeductionMode(boolean isStandard) {
        RadioButton standardRb = findViewById(R.id.activity_income_tax_standard_rb);
        RadioButton listRb = findViewById(R.id.activity_income_tax_list_rb);
        standardRb.setChecked(isStandard);
        listRb.setChecked(!isStandard);

        TextView standardDeductionsView = findViewById(R.id.activity_income_tax_standard_deductions_tv);
        TextView listOfDeductionsView = findViewById(R.id.activity_income_tax_list_of_deductions_tv);
        standardDeductionsView.setEnabled(isStandard);
        listOfDeductionsView.setEnabled(!isStandard);

        int titleColor;
        int disableColor;
        // The active field gets the title color and the inactive one the disabled color, with a
        // different pair per version.
        if(isFreeVersion()) {
            titleColor = ContextCompat.getColor(this, android.R.color.black);
            disableColor = ContextCompat.getColor(this, android.R.color.darker_gray);
        } else {
            titleColor = ContextCompat.getColor(this, R.color.cm_blue);
            disableColor = ContextCompat.getColor(this, R.color.cm_light_blue);
        }
        standardDeductionsView.setTextColor(isStandard? titleColor : disableColor);
        listOfDeductionsView.setTextColor(isStandard? disableColor : titleColor);
    }

    private void setupTaxYearSpinner() {
        Spinner taxYearSpinner = findViewById(R.id.activity_income_tax_year_sp);

        // The last position is the default, so with four years index 3 selects 109.
        int defaultPosition = taxYears.length - 1;
        taxYearSpinner.setAdapter(taxYearAdapter);
        taxYearSpinner.setOnItemSelectedListener(taxYearListener);
        taxYearSpinner.setSelection(defaultPosition);
        // Set directly rather than waiting for the listener, so onCreate's onTaxYearChanged call
        // gets the default year.
        taxYear = taxYears[defaultPosition];
    }

    private void setupMaritalStatusListener() {
        // Only the single button has a listener; a change to unchecked is handled as married
        // filing.
        RadioButton singleMaritalStatusRadioButton = findViewById(R.id.activity_income_tax_single_rb);

        // Update the form whenever the marital status changes
        singleMaritalStatusRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                View mateSalaryView = findViewById(R.id.activity_income_tax_mate_salary_ll);
                TextView standardDeductionsView = findViewById(R.id.activity_income_tax_standard_deductions_tv);
                Spinner dependentUnderAgeSeventySp = findViewById(R.id.activity_income_tax_under_70_years_old_sp);
                Spinner dependentOverAgeSeventySp = findViewById(R.id.activity_income_tax_over_70_years_old_sp);
                // Counts come from the selected labels, 0 to 10.
                int dependentUnderAgeSeventyCount = Integer.parseInt(dependentUnderAgeSeventySp.getSelectedItem().toString());
                int dependentOverAgeSeventyCount = Integer.parseInt(dependentOverAgeSeventySp.getSelectedItem().toString());

                if(isChecked) {
                    // 單身申報時標準扣除額不同，影響扣除額輸入位置的顯示
                    standardDeductionsView.setText(String.format(Locale.getDefault(), "%,d", taxCalculator.getSingleStandardDeduction()));

                    // 單身報稅時不會有配偶薪資，只有本人
                    mateSalaryView.setVisibility(View.GONE);
                    mateSalaryView.setClickable(false);

                    // 若改成單身申報，自動將受扶養人數量改為1人（本人）
                    int dependentCount = dependentUnderAgeSeventyCount + dependentOverAgeSeventyCount;
                    // Only a total of 0, or 2 (the married default), is changed, so the filer is
                    // counted once. Other counts the user chose are kept. The selection change
                    // also triggers dependentCountListener.
                    if(dependentCount == 2 || dependentCount == 0) {
                        // When the total 2 is made up entirely of over-70 dependents, the over-70
                        // spinner drops to 1; otherwise the under-70 spinner is set to 1, for
                        // example 2 and 0 becomes 1 and 0, and 0 and 0 becomes 1 and 0.
                        if (dependentOverAgeSeventyCount == 2) {
                            dependentOverAgeSeventySp.setSelection(1);
                        } else {
                            dependentUnderAgeSeventySp.setSelection(1);
                        }
                    }
                } else {
                    // 結婚申報時標準扣除額不同
                    standardDeductionsView.setText(String.format(Locale.getDefault(), "%,d", taxCalculator.getMarriedStandardDeduction()));

                    // 結婚申報時有配偶薪資
                    mateSalaryView.setVisibility(View.VISIBLE);
                    mateSalaryView.setClickable(true);

                    // 若改成夫妻合併申報，自動將受扶養人數量改為2人（本人+配偶）
                    int dependentCount = dependentUnderAgeSeventyCount + dependentOverAgeSeventyCount;
                    // A total of 0 or 1 (the single default) becomes 2 through the under-70 spinner.
                    // Other counts are kept.
                    if(dependentCount == 1 || dependentCount == 0) {
                        // Tops the total up to 2 using the under-70 spinner, for example 0 over 70
                        // gives 2 under 70, and 1 over 70 gives 1 under 70.
                        dependentUnderAgeSeventySp.setSelection(2 - dependentOverAgeSeventyCount);
                    }
                }

                // Runs at once for the new status; any setSelection above also fires
                // dependentCountListener, which repeats both steps.
                rebuildSupportSalaryViews();
                updateSalaryDeduction();
            }
        });
    }

    private void setupDependentSpinners() {
        // Both age spinners share the count adapter and listener; under-70 starts at 1 to count
        // the filer, while over-70 stays on its first item, 0.
        Spinner dependentUnderAgeSeventySp = findViewById(R.id.activity_income_tax_under_70_years_old_sp);
        dependentUnderAgeSeventySp.setAdapter(dependentCountAdapter);
        dependentUnderAgeSeventySp.setOnItemSelectedListener(dependentCountListener);
        dependentUnderAgeSeventySp.setSelection(1);
        Spinner dependentAgeSeventySp = findViewById(R.id.activity_income_tax_over_70_years_old_sp);
        dependentAgeSeventySp.setAdapter(dependentCountAdapter);
        dependentAgeSeventySp.setOnItemSelectedListener(dependentCountListener);
    }

    /**
     * 當年度改變，更新相關單位
     */
    private void onTaxYearChanged(int taxYear) {
        // 更新標準扣除額的顯示
        TextView standardDeductionsView = (TextView) findViewById(R.id.activity_income_tax_standard_deductions_tv);
        standardDeductionsView.setText(String.format(Locale.getDefault(), "%,d", taxCalculator.getSingleStandardDeduction()));

        // 更新列舉扣除之初始狀態
        RadioButton listRb = findViewById(R.id.activity_income_tax_list_rb);
        // Reapplies the mode the radio buttons already show, so enabled state and colors match
        // after the deduction text is reset.
        setDeductionMode(!listRb.isChecked());

        // 設定殘廢數量之選項
        Spinner disabilitySpinner = (Spinner) findViewById(R.id.activity_income_tax_number_of_physical_and_mental_disabilities_sp);
        disabilitySpinner.setAdapter(dependentCountAdapter);

        // 設定就學數量之選項
        Spinner tuitionFeesSpinner = (Spinner) findViewById(R.id.activity_income_tax_number_of_tuition_fees_sp);
        tuitionFeesSpinner.setAdapter(dependentCountAdapter);

        // 設定3-6歲學前兒童數量之選項
        Spinner preschoolSpinner = (Spinner) findViewById(R.id.activity_income_tax_number_of_preschool_children_sp);
        preschoolSpinner.setAdapter(dependentCountAdapter);

        LinearLayout longCareLayout = (LinearLayout) findViewById(R.id.long_care_layout);
        // The long care row is shown only from year 108 on; while hidden its spinner is not shown,
        // so collectTaxInput sends 0 long care.
        if(taxYear < 108) {
            longCareLayout.setVisibility(View.GONE);
        } else {
            longCareLayout.setVisibility(View.VISIBLE);
        }
        // 設定長照數量之選項
        Spinner longCareSpinner = (Spinner) findViewById(R.id.activity_income_tax_number_of_long_care_sp);
        longCareSpinner.setAdapter(dependentCountAdapter);
    }

    /**
     * 重新產生受扶養人的薪資輸入框，輸入框位置及數量依照目前所選的申報狀態及受扶養人數量而決定。
     */
    private void rebuildSupportSalaryViews() {
        Spinner dependentUnderAgeSeventySp = findViewById(R.id.activity_income_tax_under_70_years_old_sp);
        Spinner dependentOverAgeSeventySp = findViewById(R.id.activity_income_tax_over_70_years_old_sp);

        int dependentUnderAgeSeventyCount = Integer.parseInt(dependentUnderAgeSeventySp.getSelectedItem().toString());
        int dependentOverAgeSeventyCount = Integer.parseInt(dependentOverAgeSeventySp.getSelectedItem().toString());
        // Total persons on both spinners, before the filer or the couple are taken off.
        int dependentCount = dependentUnderAgeSeventyCount + dependentOverAgeSeventyCount;

        RadioButton singleRb = findViewById(R.id.activity_income_tax_single_rb);
        boolean isSingle = singleRb.isChecked();
        if(isSingle) {
            // 單身報稅時扶養人數應扣掉本人
            dependentCount--;
        } else {
            // 結婚報稅時扶養人數應扣掉本人和配偶
            dependentCount = dependentCount - 2;
        }
        // Clamps to 0, for example married filing with a total of 1 gives -1, which becomes 0
        // rows.
        if(dependentCount < 0) {
            dependentCount = 0;
        }

        LinearLayout supportSalaryLayout = (LinearLayout) findViewById(R.id.activity_income_tax_support_salary_ll);
        // Old rows are removed so they do not pile up; amounts typed into them are lost on every
        // rebuild.
        supportSalaryLayout.removeAllViews();

        this.supportSalaryViews = new TextView[dependentCount];

        for(int i = 0; i < dependentCount; i++) {
            View salaryView;
            if(isFreeVersion()) {
                // Each row is inflated without a parent and attached by addView below.
                salaryView = LayoutInflater.from(this).inflate(R.layout.support_salary_free, null);
            } else {
                salaryView = LayoutInflater.from(this).inflate(R.layout.support_salary_paid, null);
            }
            this.supportSalaryViews[i] = salaryView.findViewById(R.id.support_salary_tv);
            // The handler looks up the TextView inside the clicked row, so each row passes its own
            // field to selectSupportSalary.
            salaryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView supportSalaryView = v.findViewById(R.id.support_salary_tv);

                    selectSupportSalary(supportSalaryView);
                }
            });

            supportSalaryLayout.addView(salaryView);
        }
    }

    /**
     * Reads every amount only when its view is shown (parseAmount checks this too) and the
     * itemized amount only when that field is enabled, so collapsed or hidden sections contribute
     * 0.
     */
    private TaxInput collectTaxInput() {
        RadioButton singleRb = findViewById(R.id.activity_income_tax_single_rb);
        boolean isSingle = singleRb.isChecked();
        MaritalStatus maritalStatus = isSingle? MaritalStatus.single : MaritalStatus.married;

        int selfSalary = parseAmount((TextView) findViewById(R.id.activity_income_tax_self_salary_tv));
        int mateSalary = 0;

        TextView mateSalaryView = (TextView) findViewById(R.id.activity_income_tax_mate_salary_tv);
        // Hidden for single filing, so mateSalary stays 0.
        if(mateSalaryView.isShown()) {
            mateSalary = parseAmount(mateSalaryView);
        }

        // One entry per support row, in row order, possibly empty.
        int[] workers = getSupportSalaryAmounts();

        int interest = 0;
        TextView interestView = findViewById(R.id.activity_income_tax_interest_tv);
        if(interestView.isShown()) {
            interest = parseAmount(interestView);
        }

        int stockDividend = 0;
        TextView stockDividendView = findViewById(R.id.activity_income_tax_stock_dividend_tv);
        if(stockDividendView.isShown()) {
            stockDividend = parseAmount(stockDividendView);
        }

        int housingTransactions = 0;
        TextView housingTransactionsView = findViewById(R.id.activity_income_tax_housing_property_transactions_tv);
        if(housingTransactionsView.isShown()) {
            housingTransactions = parseAmount(housingTransactionsView);
        }
        int otherIncome = 0;
        TextView otherIncomeView = findViewById(R.id.activity_income_tax_other_income_tv);
        if(otherIncomeView.isShown()) {
            otherIncome = parseAmount(otherIncomeView);
        }

        Spinner dependentUnderAgeSeventySp = findViewById(R.id.activity_income_tax_under_70_years_old_sp);
        int dependentUnderAgeSeventyCount = Integer.parseInt(dependentUnderAgeSeventySp.getSelectedItem().toString());
        Spinner dependentAgeSeventySp = findViewById(R.id.activity_income_tax_over_70_years_old_sp);
        int dependentOverAgeSeventyCount = Integer.parseInt(dependentAgeSeventySp.getSelectedItem().toString());

        TextView listOfDeductionsView = findViewById(R.id.activity_income_tax_list_of_deductions_tv);
        int listOfDeductions = 0;
        // Itemized deductions count only in itemized mode; standard mode sends 0.
        if(listOfDeductionsView.isEnabled()) {
            listOfDeductions = parseAmount(listOfDeductionsView);
        }

        TextView lossOfPropertyTransactionView = findViewById(R.id.activity_income_tax_loss_of_property_transaction_tv);
        int lossOfPropertyTransaction = 0;
        if(lossOfPropertyTransactionView.isShown()) {
            lossOfPropertyTransaction = parseAmount(lossOfPropertyTransactionView);
        }

        int handicappedCount = 0;
        Spinner numberOfHandicappedSp = findViewById(R.id.activity_income_tax_number_of_physical_and_mental_disabilities_sp);
        if(numberOfHandicappedSp.isShown()) {
            handicappedCount = Integer.parseInt(numberOfHandicappedSp.getSelectedItem().toString());
        }
        int tuitionFeesCount = 0;
        Spinner numberOfTuitionFeesSp = findViewById(R.id.activity_income_tax_number_of_tuition_fees_sp);
        if(numberOfTuitionFeesSp.isShown()) {
            tuitionFeesCount = Integer.parseInt(numberOfTuitionFeesSp.getSelectedItem().toString());
        }
        int preschoolCount = 0;
        Spinner numberOfPreschoolChildrenSp = findViewById(R.id.activity_income_tax_number_of_preschool_children_sp);
        if(numberOfPreschoolChildrenSp.isShown()) {
            preschoolCount = Integer.parseInt(numberOfPreschoolChildrenSp.getSelectedItem().toString());
        }
        int longCareCount = 0;
        Spinner longCareSpinner = findViewById(R.id.activity_income_tax_number_of_long_care_sp);
        if(longCareSpinner.isShown()) {
            longCareCount = Integer.parseInt(longCareSpinner.getSelectedItem().toString());
        }
        // Arguments are positional and most are int, so reordering them compiles yet silently
        // swaps values.
        return new TaxInput(selfSalary,
                mateSalary,
                workers,
                interest,
                stockDividend,
                housingTransactions,
                otherIncome,
                dependentUnderAgeSeventyCount,
                dependentOverAgeSeventyCount,
                maritalStatus,
                listOfDeductions,
                lossOfPropertyTransaction,
                handicappedCount,
                tuitionFeesCount,
                preschoolCount,
                longCareCount);
    }

    private int[] getSupportSalaryAmounts() {
        // Same length and order as supportSalaryViews.
        int[] amounts = new int[supportSalaryViews.length];
        for(int i = 0; i < supportSalaryViews.length; i++) {
            amounts[i] = parseAmount(supportSalaryViews[i]);
        }
        return amounts;
    }

    /**
     * Returns 0 for a hidden field, for text that does not parse after removing commas, and for 0
     * or negatives; for example 1,234 gives 1234, -5 gives 0 and abc gives 0.
     */
    private int parseAmount(TextView amountView) {
        if(!amountView.isShown()) {
            return 0;
        }

        int amount = 0;
        try {
            amount = Integer.parseInt(stripCommas(amountView.getText().toString()));
        } catch(Exception e) {

        }
        if(amount <= 0) {
            amount = 0;
        }
        return amount;
    }

    public void expand(View v) {
        // Measures the full height before the view is opened so the animation has a target.
        v.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int height = v.getMeasuredHeight();
        // 轉換為dp後計算比較正確
        final int duration = (int) (height / v.getContext().getResources().getDisplayMetrics().density);

        // Starts from 1 px and becomes visible, so the panel grows from almost nothing instead of
        // popping in at full height.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT so the panel can still resize after its
                // contents change.
                v.getLayoutParams().height = interpolatedTime == 1 ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int) (height * interpolatedTime);

                // 滾動到下一項目
                if(v.getId() == R.id.activity_income_tax_deduction_more_ll) {
                    // Only for the deduction panel: every animation frame posts a smooth scroll by
                    // the duration value, moving the page along as the panel grows.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollBy(0, duration);
                        }
                    });
                }
                // Needed on each frame, since changing the height field alone does not relayout
                // the view.
                v.requestLayout();
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duration);
        v.startAnimation(animation);
    }

    /**
     * Shrinks from the height measured at the last layout; the final frame sets GONE instead of
     * height 0, and expand overwrites the height before showing the view again.
     */
    public void collapse(View v) {
        final int height = v.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = height - (int)(height * interpolatedTime);
                    v.requestLayout();
                }
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 轉換為dp後計算比較正確
        int duration = (int) (height / v.getContext().getResources().getDisplayMetrics().density);
        animation.setDuration(duration);
        v.startAnimation(animation);
    }

    private void showMessage(String message) {
        // Cancels a message still showing so the new one replaces it at once instead of queuing
        // behind it.
        if(pendingToast != null) {
            pendingToast.cancel();
        }
        pendingToast = MessageToast.make(this, message, 0);
        pendingToast.show();
    }

    /**
     * Chooses the layout, dropdown item layouts, support row layout and deduction colors
     * throughout this class.
     */
    protected abstract boolean isFreeVersion();
}
