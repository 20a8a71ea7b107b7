/*
 * Gives the base tax screen the free-style layout by returning true from isFreeVersion. Every
 * amount field is edited through a CalculatorDialog seeded with the field's text stripped of
 * commas. A confirmed value is reformatted with formatAmount and written back, then the salary
 * deduction, the saving-investment deduction or the deduction mode is refreshed, depending on the
 * field. An AdManager is created after the base setup and follows the activity's lifecycle.
 */
package com.jaldavel.incometax;

import android.os.Bundle;
import android.widget.TextView;

import unnamed.AdManager;
import unnamed.CalculatorDialog;
import unnamed.AppUtils;

/**
 * Concrete class for the free version.
 */
public class IncomeTaxActivity extends BaseIncomeTaxActivity {

    private AdManager helper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is built only after super.onCreate has set the content view, and init runs
        // right after construction.
        helper = new AdManager(this);
        helper.init();
    }

    @Override
    protected void onResume() {
        // The null checks cover lifecycle calls that arrive before onCreate has assigned the
        // manager.
        if (helper != null) {
            helper.resume();
        }
        super.onResume();
    }

    /**
     * The manager is paused before the base class cancels its toast and pauses the activity.
     */
    @Override
    protected void onPause() {
        if (helper != null) {
            helper.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (helper != null) {
            helper.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected boolean isFreeVersion() {
        return true;
    }

    @Override
    protected void onSelfSalaryLayoutClick(TextView selfSalaryTv) {
        editSalaryAmount(selfSalaryTv);
    }

    @Override
    protected void onMateSalaryLayoutClick(TextView mateSalaryTv) {
        editSalaryAmount(mateSalaryTv);
    }

    @Override
    protected void onSupportSalaryClick(TextView supportSalaryTv) {
        editSalaryAmount(supportSalaryTv);
    }

    @Override
    protected void onInterestLayoutClick(TextView interestTv) {
        editInterestAmount(interestTv);
    }

    @Override
    protected void onStockDividendLayoutClick(TextView stockDividentTv) {
        // A stock dividend is edited the same way as interest, so either one refreshes the
        // combined saving-investment deduction.
        editInterestAmount(stockDividentTv);
    }

    @Override
    protected void onHousingPropertyLayoutClick(final TextView view) {
        new CalculatorDialog(this, stripCommas(view.getText().toString()), new AppUtils.InputCallback() {
            @Override
            public boolean onOK(String input) {
                view.setText(formatAmount(input));
                return true;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    protected void onOtherIncomeLayoutClick(final TextView view) {
        new CalculatorDialog(this, stripCommas(view.getText().toString()), new AppUtils.InputCallback() {
            @Override
            public boolean onOK(String input) {
                view.setText(formatAmount(input));
                return true;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    protected void onListOfDeductionLayoutClick(final TextView view) {
        // Confirming an amount here also switches the form to list mode, so the value just entered
        // is the one used in calculation.
        new CalculatorDialog(this, stripCommas(view.getText().toString()), new AppUtils.InputCallback() {
            @Override
            public boolean onOK(String input) {
                view.setText(formatAmount(input));
                setDeductionMode(false);
                return true;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    protected void onLossOfPropertyTransactionLayoutClick(final TextView view) {
        new CalculatorDialog(this, stripCommas(view.getText().toString()), new AppUtils.InputCallback() {
            @Override
            public boolean onOK(String input) {
                view.setText(formatAmount(input));
                return true;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Used for self, spouse and support rows. Any confirmed salary recomputes the salary deduction
     * over all salary fields.
     */
    private void editSalaryAmount(final TextView view) {
        new CalculatorDialog(this, stripCommas(view.getText().toString()), new AppUtils.InputCallback() {
            @Override
            public boolean onOK(String input) {
                view.setText(formatAmount(input));
                updateSalaryDeduction();
                return true;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void editInterestAmount(final TextView view) {
        new CalculatorDialog(this, stripCommas(view.getText().toString()), new AppUtils.InputCallback() {
            @Override
            public boolean onOK(String input) {
                // Cancelling leaves the text and the deductions unchanged. Only onOK writes back.
                view.setText(formatAmount(input));
                updateSavingInvestmentDeduction();
                return true;
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
