/*
 * Shows a saved carrier passed in the intent, and lets the user delete it, open the editor, pick a
 * date range and import the carrier's invoices for that range. Both date fields start at today's
 * date string from DateConverter and are changed through a date picker. The import reads the dates
 * back as text and hands them to the invoice API, then saves each returned record. An edit result
 * under request code 1 replaces the shared carrier and redraws every view. Subclasses supply the
 * database, the editor launch and the winning-invoice query.
 */
package com.jaldavel.einvoice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldavel.android.BaseActivity;

import java.util.Locale;

import unnamed.DatabaseManager;
import com.jaldavel.android.R;
import unnamed.MoneyUtils;
import unnamed.PaymentSubcategory;
import unnamed.Card;
import unnamed.DateConverter;
import unnamed.DatePickerDialogFragment;
import unnamed.InvoiceApiClient;
import unnamed.Record;

public abstract class BaseCarrierDetailActivity extends BaseActivity {
    /**
     * Replaced by the editor's result rather than reloaded from the database.
     */
    protected Card carrier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrier_detail);

        // Set toolbar as action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        // Load carrier instance.
        Intent i = getIntent();
        // The intent must carry the carrier, because refreshViews reads its fields straight away.
        carrier = (Card) i.getSerializableExtra("EXTRA_SERIALIZABLE_CARRIER");
        refreshViews();

        // Set date text views with current date.
        String currentDateString = DateConverter.getTodayRocDate();
        TextView tvStartDate = (TextView)findViewById(R.id.activity_carrier_detail_start_date_tv);
        tvStartDate.setText(currentDateString);
        TextView tvEndDate = (TextView)findViewById(R.id.activity_carrier_detail_end_date_tv);
        tvEndDate.setText(currentDateString);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_carrier_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.action_delete) {
            // Show confirmation dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The card is deleted by its number only after confirmation. The screen then finishes
            // without setting a result, so the caller receives RESULT_CANCELED.
            builder.setMessage("刪除這個載具？")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Delete card from database.
                            DatabaseManager database = getDatabase();
                            database.deleteCard(carrier.cardNo);
                            finish();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            result = true;
        } else {
            // The winning-invoice query runs, and the item is still passed to super, which decides
            // the return value.
            if (item.getItemId() == R.id.action_query_winning_invoice) {
                queryWinningInvoices();
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 1 is handled, so openCarrierEditor must start the editor with that
            // code to have the edit shown here.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    carrier = (Card) data.getSerializableExtra("EXTRA_SERIALIZABLE_CARRIER");
                    refreshViews();
                }
                break;
        }
    }

    public void onEditCarrierClick(View v) {
        openCarrierEditor();
    }

    public void onStartDateClick(final View v) {
        // The handler edits whichever TextView was clicked and passes its current text as the
        // picker's starting date.
        final TextView dateView = (TextView) v;
        DatePickerDialogFragment datePickerFragment = new DatePickerDialogFragment();
        datePickerFragment.showDatePicker(getSupportFragmentManager(), "datePicker", dateView.getText().toString(), new DatePickerDialogFragment.DateSelectListener() {
            @Override
            public void onDateSelected(String selectedDate) {
                dateView.setText(selectedDate);
            }
        });
    }

    public void onEndDateClick(final View v) {
        // Same as onStartDateClick; the two differ only in which view they are bound to.
        final TextView dateView = (TextView) v;
        DatePickerDialogFragment datePickerFragment = new DatePickerDialogFragment();
        datePickerFragment.showDatePicker(getSupportFragmentManager(), "datePicker", dateView.getText().toString(), new DatePickerDialogFragment.DateSelectListener() {
            @Override
            public void onDateSelected(String selectedDate) {
                dateView.setText(selectedDate);
            }
        });
    }

    public void onImportInvoiceButtonClick(View v) {
        // An import needs an account, so none is attempted without one.
        if (!carrier.hasAccount()) {
            Toast.makeText(this, "載具未指定帳戶，請設定載具帳戶後再重試", Toast.LENGTH_SHORT).show();
        } else {
            final ProgressDialog progressDialog = showProgress("讀取中...");
            TextView tvStartDate = (TextView) findViewById(R.id.activity_carrier_detail_start_date_tv);
            String startDate =  tvStartDate.getText().toString();
            TextView tvEndDate = (TextView) findViewById(R.id.activity_carrier_detail_end_date_tv);
            String endDate =  tvEndDate.getText().toString();
            // The two dates are passed exactly as shown; they are not checked to be in order.
            InvoiceApiClient.getInstance().queryCarrierInvoices(this, carrier, startDate, endDate, new InvoiceApiClient.ResultCallback<Record[]>() {
                @Override
                public void onSuccess(Record[] result) {
                    DatabaseManager database = getDatabase();
                    // Records are saved one at a time, and the toast then reports the count, for
                    // example 3 for three records.
                    for (Record item : result) {
                        database.saveRecord(item);
                    }
                    Toast.makeText(BaseCarrierDetailActivity.this, String.format(Locale.getDefault(), "匯入%d筆發票", result.length), Toast.LENGTH_SHORT).show();
                    MoneyUtils.enabledFlag = true;
                    // The progress dialog stays up until every record has been saved.
                    progressDialog.dismiss();
                }

                @Override
                public void onError(String message) {
                    progressDialog.dismiss();
                    Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Redraws every field from carrier and is called on create and after an edit. Easy cards get
     * the card icon, and any other type gets the smartphone icon.
     */
    private void refreshViews() {
        ((TextView) findViewById(R.id.activity_carrier_detail_card_name_tv)).setText(carrier.cardName);
        ((ImageView) findViewById(R.id.activity_carrier_detail_card_type_iv)).setImageResource(carrier.cardType == PaymentSubcategory.EASY_CARD
                ? R.drawable.ic_easy_card
                : R.drawable.ic_smartphone_black_24dp);
        ((TextView) findViewById(R.id.activity_carrier_detail_card_type_tv)).setText(carrier.cardType.getLabel());
        ((TextView) findViewById(R.id.activity_carrier_detail_card_number_tv)).setText(carrier.cardNo);
        ((TextView) findViewById(R.id.activity_carrier_detail_category_tv)).setText(carrier.category.getTitle() + " - " + carrier.subcategory.getTitle());
        ((TextView) findViewById(R.id.activity_carrier_detail_payment_tv)).setText(carrier.getAccountName());
        ((CheckBox) findViewById(R.id.activity_carrier_count_into_account_cb)).setChecked(carrier.isActive());
        ((CheckBox) findViewById(R.id.activity_carrier_count_into_budget_cb)).setChecked(carrier.hasEvenStatus());
        ((Switch)findViewById(R.id.activity_carrier_detail_auto_sync_switch)).setChecked(carrier.autoSync);
        ((TextView) findViewById(R.id.activity_carrier_detail_sync_day_tv)).setText(String.valueOf(carrier.syncDay));
    }

    /**
     * Subclass hooks: the winning-invoice query, the editor launch (expected under request code 1)
     * and the database used for deletes and imports.
     */
    protected abstract void queryWinningInvoices();
    protected abstract void openCarrierEditor();
    protected abstract DatabaseManager getDatabase();
}
