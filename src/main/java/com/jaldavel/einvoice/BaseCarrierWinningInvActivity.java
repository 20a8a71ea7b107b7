/*
 * Form screen that queries a carrier's winning invoices for a chosen two-month period and lists
 * them. onCreate picks the free or paid layout through the subclass's isFreeVersion. It then fills
 * any carrier passed in the intent and builds the pickers, the card type spinner and the empty
 * result list. The confirm button validates input, turns the picker values into a start and end
 * date, and calls the invoice API client. Its callback fills the list adapter and dismisses the
 * progress dialog.
 */
package com.jaldavel.einvoice;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import com.jaldavel.android.R;
import unnamed.Card;
import unnamed.PaymentSubcategory;
import unnamed.InvoiceAdapter;
import unnamed.InvoiceApiClient;
import unnamed.InvoicePeriods;
import unnamed.PrizeResult;
import unnamed.Toaster;

public abstract class BaseCarrierWinningInvActivity extends BaseActivity {
    /**
     * Set by setupDatePickers and read on confirm, so that setup must have run in onCreate before
     * any click.
     */
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFreeVersion()) {
            setContentView(R.layout.activity_winning_lnv_free);
        } else {
            setContentView(R.layout.activity_winning_lnv_paid);
        }

        fillSavedCarrier();
        setupDatePickers();
        setupCardTypeSpinner();
        setupInvoiceList();
        // Runs after the spinner is set up, because the hint depends on its current selection.
        updateCardNumberHint();
    }

    private void setupCardTypeSpinner() {
        Spinner spinner = findViewById(R.id.carrier_info_card_type_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.carriers_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        Card carrier = getSavedCarrier();
        PaymentSubcategory type = carrier != null ? carrier.cardType : PaymentSubcategory.PHONE_BAR_CODE;
        spinner.setSelection(findSpinnerPosition(spinner, type));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateCardNumberHint();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void updateCardNumberHint() {
        EditText et = findViewById(R.id.carrier_info_card_number_et);
        if (isPhoneBarCodeSelected()) {
            et.setHint(getString(R.string.carrier_phone_bar_code_hint));
        } else {
            et.setHint(getString(R.string.carrier_easy_card_hint));
        }
    }

    public void onConfirmButtonClick(View view) {
        EditText etCard = findViewById(R.id.carrier_info_card_number_et);
        EditText etEncode = findViewById(R.id.carrier_info_encrypt_et);
        String cardNumber = etCard.getText().toString().trim();
        String encryptCode = etEncode.getText().toString().trim();

        // validateInputs returns true when either field is empty, so the query stops here and the
        // field errors it set stay visible.
        if (validateInputs(cardNumber, encryptCode)) {
            return;
        }

        // Both fields are filled, so any error left from an earlier attempt is cleared.
        etCard.setError(null);
        etEncode.setError(null);

        hideKeyboard();

        final ProgressDialog progressDialog = showProgress("讀取中...");

        // Picker year is in the ROC calendar.
        int year = yearPicker.getValue() + 1911;
        // Picker value 1 to 6 becomes the second month of the pair, e.g. value 3 gives 6. Calendar
        // months are zero-based, so month - 2 is the pair's first month and month - 1 its second.
        int month = monthPicker.getValue() * 2;
        Calendar startCal = Calendar.getInstance();
        // E.g. picker year 112 with value 3 gives year 2023 and month 6, so the start is 1 May
        // 2023.
        startCal.set(year, month - 2, 1);
        Calendar endCal = Calendar.getInstance();
        // Day 1 is set before the year and month. Otherwise a current day such as the 31st could
        // roll into the following month when the target month is shorter.
        endCal.set(Calendar.DAY_OF_MONTH, 1);
        endCal.set(Calendar.YEAR, year);
        endCal.set(Calendar.MONTH, month - 1);
        // Last day of the pair's second month, e.g. 30 June 2023 in the example above.
        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));

        Spinner spinner = findViewById(R.id.carrier_info_card_type_spinner);
        PaymentSubcategory type = PaymentSubcategory.fromString(spinner.getSelectedItem().toString());

        InvoiceApiClient.getInstance().queryInvoices(
                this, type, cardNumber, encryptCode,
                new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN)
                        .format(startCal.getTime()),
                new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN)
                        .format(endCal.getTime()),
                new InvoiceApiClient.ResultCallback<List<PrizeResult>>() {
                    @Override
                    public void onError(String message) {
                        Toaster.showToast(message, BaseCarrierWinningInvActivity.this);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(List<PrizeResult> invoices) {
                        // An empty result still reaches showResults, so earlier results are
                        // replaced by an empty list.
                        if (invoices.isEmpty()) {
                            Toaster.showToast("查無中獎發票", BaseCarrierWinningInvActivity.this);
                        }
                        showResults(invoices);
                        progressDialog.dismiss();
                    }
                });
    }

    private void showResults(List<PrizeResult> invoices) {
        RecyclerView rv = findViewById(R.id.activity_winning_lnv_invoice_rv);
        ((InvoiceAdapter) rv.getAdapter()).replaceInvoices(invoices);
    }

    /**
     * Prefills the card number and code from the carrier passed in the intent. Without one, the
     * fields stay as the layout left them.
     */
    private void fillSavedCarrier() {
        Card carrier = getSavedCarrier();
        if (carrier != null) {
            EditText et = findViewById(R.id.carrier_info_card_number_et);
            et.setText(carrier.cardNo);
            et = findViewById(R.id.carrier_info_encrypt_et);
            et.setText(carrier.cardEncrypt);

            // Move focus to the container layout.
            View ll = findViewById(R.id.activity_winning_lnv_main_ll);
            // The layout must be focusable in touch mode for requestFocus to take effect while the
            // screen is being touched.
            ll.setFocusableInTouchMode(true);
            ll.requestFocus();
        }
    }

    private void setupDatePickers() {
        InvoicePeriods.Period period = InvoicePeriods.of(Calendar.getInstance());
        int thisYear = period.getYear();
        yearPicker = findViewById(R.id.activity_winning_lnv_year_np);
        // The year picker offers the current period's year and the two before it, with the current
        // one preselected.
        yearPicker.setMinValue(thisYear - 2);
        yearPicker.setMaxValue(thisYear);
        yearPicker.setValue(thisYear);

        int thisMonth = period.getMonth();
        monthPicker = findViewById(R.id.activity_winning_lnv_month_np);
        String[] months = {"01 - 02", "03 - 04", "05 - 06", "07 - 08", "09 - 10", "11 - 12"};
        // Displayed labels are cleared before min and max change, so the six labels are never
        // checked against a stale range.
        monthPicker.setDisplayedValues(null);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(months.length);
        // Halving the period month picks its label, e.g. month 6 gives value 3, shown as "05 -
        // 06".
        monthPicker.setValue(thisMonth / 2);
        monthPicker.setDisplayedValues(months);
    }

    /**
     * Finds the item whose text equals the type's display name, falling back to position 0 when
     * none matches.
     */
    private int findSpinnerPosition(Spinner spinner, PaymentSubcategory type) {
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (type.getDisplayName().equals(spinner.getItemAtPosition(i).toString())) {
                return i;
            }
        }
        return 0;
    }

    private void setupInvoiceList() {
        RecyclerView rv = findViewById(R.id.activity_winning_lnv_invoice_rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new InvoiceAdapter(new ArrayList<PrizeResult>()));
    }

    /**
     * Returns true when input is invalid, meaning either value is empty. The card number message
     * follows the selected card type. Each field gets an error only if it is the empty one, and a
     * filled field's error is cleared.
     */
    protected boolean validateInputs(String cardNumber, String encryptCode) {
        if (cardNumber.isEmpty() || encryptCode.isEmpty()) {
            String error = getString(isPhoneBarCodeSelected() ?
                    R.string.carrier_phone_bar_code_empty_msg :
                    R.string.carrier_easy_card_empty_msg);
            EditText et = findViewById(R.id.carrier_info_card_number_et);
            et.setError(cardNumber.isEmpty() ? error : null);
            et = findViewById(R.id.carrier_info_encrypt_et);
            et.setError(encryptCode.isEmpty() ? "驗證碼不能空白" : null);
            return true;
        }
        return false;
    }

    private boolean isPhoneBarCodeSelected() {
        Spinner spinner = findViewById(R.id.carrier_info_card_type_spinner);
        return PaymentSubcategory.PHONE_BAR_CODE
                .equals(PaymentSubcategory.fromString(spinner.getSelectedItem().toString()));
    }

    protected abstract boolean isFreeVersion();

    /**
     * Returns null when the intent carries no EXTRA_SERIALIZABLE_CARRIER extra, and the spinner
     * then defaults to the phone bar code type.
     */
    private Card getSavedCarrier() {
        return (Card) getIntent().getSerializableExtra("EXTRA_SERIALIZABLE_CARRIER");
    }
}
