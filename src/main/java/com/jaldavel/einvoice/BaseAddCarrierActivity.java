/*
 * Builds the form for adding or editing an invoice carrier. The form is filled from the carrier
 * passed in the intent, or from a default built from the database, and the shared carrier field is
 * kept in step with the card-type radio buttons and the picker results. On save, the three text
 * fields are trimmed and validated and a duplicate card number is rejected. Unless an edit leaves
 * number, code and type unchanged, the card is checked with the invoice API before the carrier is
 * written to the database and returned as the activity result. Subclasses supply the database,
 * icons and pickers, and onCreate already calls those hooks before the subclass's own onCreate
 * body runs.
 */
package com.jaldavel.einvoice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldavel.android.BaseActivity;

import unnamed.DatabaseManager;
import com.jaldavel.android.R;
import unnamed.MoneyUtils;
import unnamed.PaymentSubcategory;
import unnamed.Card;
import unnamed.InvoiceApiClient;
import unnamed.InvoiceResponse;

public abstract class BaseAddCarrierActivity extends BaseActivity {
    /**
     * Shared with subclasses and the picker results; changes reach the database only through the
     * save paths.
     */
    protected Card carrier;

    /**
     * Set once in onCreate; it selects checkAndSave or checkAndAdd when Save is pressed.
     */
    private boolean editMode;
    /**
     * Kept in a field so the asynchronous API callbacks can dismiss it; each check replaces it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_carrier);

        // Set toolbar as action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        // Init fields.
        Intent i = getIntent();
        Card editCarrier = (Card) i.getSerializableExtra("EXTRA_SERIALIZABLE_CARRIER");
        // Edit mode needs a carrier with a number; a blank one (the widget's "add") only presets
        // the form. Without the extra a default carrier is built from the database.
        editMode = editCarrier != null && !editCarrier.cardNo.isEmpty();
        // A passed carrier with an empty number is still used to preset the form, but editMode
        // stays false, so saving takes the add path.
        carrier = editCarrier != null ? editCarrier : createDefaultCarrier();

        // The radio listener is registered in bindFormFields before the radio button is checked.
        // Because that check matches carrier.cardType, the listener returns early and keeps the
        // category that was passed in.
        updateCardNumberHint();
        bindFormFields();
        updatePaymentView();
        updateCategoryView();
        updateStatusIcon();
    }

    private void updateCardNumberHint() {
        TextInputLayout tilCardNumber = (TextInputLayout) findViewById(R.id.carrier_info_card_number_til);
        // Any type other than EASY_CARD gets the phone bar code hint.
        String hint = carrier.cardType == PaymentSubcategory.EASY_CARD
                ? getResources().getString(R.string.carrier_easy_card_hint)
                : getResources().getString(R.string.carrier_phone_bar_code_hint);
        tilCardNumber.setHint(hint);
    }

    private void bindFormFields() {
        // Card type.
        RadioGroup rgCardType = (RadioGroup) findViewById(R.id.carrier_info_card_type_rg);
        // Registered before the default radio button is checked below; that check keeps the
        // carrier's type, so only a real type change replaces category and subcategory.
        rgCardType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Get card type from radio button.
                PaymentSubcategory cardType = PaymentSubcategory.EASY_CARD;
                if (checkedId == R.id.carrier_info_easy_card_rb) {
                    cardType = PaymentSubcategory.EASY_CARD;
                } else if (checkedId == R.id.carrier_info_phone_bar_code_rb) {
                    cardType = PaymentSubcategory.PHONE_BAR_CODE;
                }
                if (cardType == carrier.cardType) return;

                // Update category and subcategory.
                DatabaseManager database = getDatabase();
                // A real type change always resets to the einvoice category and the subcategory
                // keyed by the new type, which discards any category the user picked earlier.
                carrier.category = database.getCategoryByHashKey("CATEGORY_EINVOICE");
                carrier.subcategory = database.getSubcategoryByHashKey(cardType.getKey());
                updateCategoryView();
                // carrier.cardType must be updated before the hint is refreshed, because
                // updateCardNumberHint reads it.
                carrier.cardType = cardType;

                // Update card number hint.
                updateCardNumberHint();
            }
        });

        // Default values.
        ((EditText) findViewById(R.id.carrier_info_card_name_et)).setText(carrier.cardName);
        ((EditText) findViewById(R.id.carrier_info_card_number_et)).setText(carrier.cardNo);
        ((EditText) findViewById(R.id.carrier_info_encrypt_et)).setText(carrier.cardEncrypt);
        if (carrier.cardType == PaymentSubcategory.EASY_CARD) {
            ((RadioButton) findViewById(R.id.carrier_info_easy_card_rb)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.carrier_info_phone_bar_code_rb)).setChecked(true);
        }
        ((Switch) findViewById(R.id.activity_add_carrier_auto_sync_switch)).setChecked(carrier.autoSync);
        ((TextView) findViewById(R.id.activity_carrier_sync_day_tv)).setText(String.valueOf(carrier.syncDay));
        ((CheckBox) findViewById(R.id.activity_add_carrier_into_budget_cb)).setChecked(carrier.hasEvenStatus());
        ((CheckBox) findViewById(R.id.activity_carrier_count_into_account_cb)).setChecked(carrier.isActive());

        // In edit mode, move the focus to the main layout.
        if (editMode) {
            View fmFourthTab = findViewById(R.id.activity_add_carrier_main_cl);
            fmFourthTab.setFocusableInTouchMode(true);
            fmFourthTab.requestFocus();
        }
    }

    protected void updateCategoryView() {
        // The icon is loaded from assets by the carrier's display category, not from
        // category.getTitle.
        Bitmap categoryImage = MoneyUtils.loadAssetBitmap(this, carrier.getDisplayCategory());
        ((ImageView) findViewById(R.id.activity_add_carrier_category_icon_iv)).setImageBitmap(categoryImage);

        // The label joins the two titles with " - ", for example a category title and a
        // subcategory title.
        String categoryName = carrier.category.getTitle() + " - " + carrier.subcategory.getTitle();
        ((TextView) findViewById(R.id.activity_add_carrier_category_tv)).setText(categoryName);
    }

    protected void updatePaymentView() {
        ((TextView) findViewById(R.id.activity_add_carrier_payment_tv)).setText(carrier.getAccountName());
        Bitmap paymentImage = null;
        // An account id of -1 leaves paymentImage null, which clears the ImageView.
        int paymentId = carrier.getAccountId();
        if (paymentId != -1) {
            // Icons are fetched from the subclass on every call; an out-of-range id such as 7 uses
            // index 0.
            Bitmap[] arrBitmap = getPaymentIcons();
            int index = paymentId < arrBitmap.length && paymentId >= 0 ? paymentId : 0;
            paymentImage = arrBitmap[index];
        }
        ((ImageView) findViewById(R.id.activity_add_carrier_payment_iv)).setImageBitmap(paymentImage);
    }

    private void updateStatusIcon() {
        ((ImageView) findViewById(R.id.activity_add_carrier_status_iv)).setImageBitmap(getStatusIcon());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 and 0 turns off the transition animation when the screen is left.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_carrier, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.action_save) {
            // Validate form data.
            String cardName = ((EditText) findViewById(R.id.carrier_info_card_name_et)).getText().toString().trim();
            // Trimming makes a whitespace-only entry count as empty in validateForm.
            String cardNo =  ((EditText) findViewById(R.id.carrier_info_card_number_et)).getText().toString().trim();
            String cardEncrypt = ((EditText) findViewById(R.id.carrier_info_encrypt_et)).getText().toString().trim();
            RadioGroup rgCardType = (RadioGroup) findViewById(R.id.carrier_info_card_type_rg);
            // Any checked id other than the easy card button, including no selection, maps to
            // PHONE_BAR_CODE.
            PaymentSubcategory cardType = rgCardType.getCheckedRadioButtonId() == R.id.carrier_info_easy_card_rb
                    ? PaymentSubcategory.EASY_CARD
                    : PaymentSubcategory.PHONE_BAR_CODE;

            // A true return means validation failed.
            boolean validationFailed = validateForm(cardName, cardNo, cardEncrypt);
            if (!validationFailed) {
                hideKeyboard();

                if (editMode) {
                    checkAndSave(cardName, cardNo, cardEncrypt, cardType);
                } else {
                    checkAndAdd(cardName, cardNo, cardEncrypt, cardType);
                }
            }

            // The Save item is always consumed, even when validation fails or the API check is
            // still running.
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Shows every problem at once. An empty name raises a toast, while number and code errors are
     * set on their layouts and cleared with null once filled. For example, a name of "", number
     * "123" and code "" gives a toast, clears the number error and sets the code error.
     */
    private boolean validateForm(String cardName, String cardNo, String cardEncrypt) {
        boolean validationFailed = false;

        if (cardName.isEmpty() || cardNo.isEmpty() || cardEncrypt.isEmpty()) {
            validationFailed = true;

            if (cardName.isEmpty()) {
                Toast.makeText(this, "載具名稱不能空白，請輸入載具名稱", Toast.LENGTH_SHORT).show();
            }

            TextInputLayout tilCardNumber = (TextInputLayout) findViewById(R.id.carrier_info_card_number_til);
            String cardNoError = cardNo.isEmpty() ? "卡片號碼不能空白" : null;
            tilCardNumber.setError(cardNoError);

            TextInputLayout tilEncrypt = (TextInputLayout) findViewById(R.id.carrier_info_encrypt_til);
            String encryptError = cardEncrypt.isEmpty() ? "驗證碼不能空白" : null;
            tilEncrypt.setError(encryptError);
        }

        return validationFailed;
    }

    private void checkAndSave(final String carrierName, final String cardNo, final String cardEncrypt, final PaymentSubcategory cardType) {
        final DatabaseManager database = getDatabase();
        // When number, code and type are unchanged, no API check is made; only the name, sync and
        // status settings are rewritten.
        if (cardNo.equals(carrier.cardNo) && cardEncrypt.equals(carrier.cardEncrypt) && cardType.equals(carrier.cardType)) {
            updateCarrierFromForm(carrierName, cardNo, cardEncrypt, cardType);
            database.updateCard(carrier);

            // Return the carrier to the caller.
            setResult(Activity.RESULT_OK, new Intent().putExtra("EXTRA_SERIALIZABLE_CARRIER", carrier));
            finish();
        } else if (!cardNo.equals(carrier.cardNo) && database.hasCard(cardNo)) {
            Toast.makeText(this, "載具卡片號碼重複", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog = showProgress("檢查載具...");
            // The API checks the number and code asynchronously. The carrier is changed only in
            // onSuccess.
            InvoiceApiClient.getInstance().queryInvoiceList(this, cardType, cardNo, cardEncrypt, new InvoiceApiClient.ResultCallback<InvoiceResponse>() {
                @Override
                public void onSuccess(InvoiceResponse result) {
                    progressDialog.dismiss();
                    // The old number must be captured before updateCarrierFromForm overwrites
                    // carrier.cardNo.
                    String oldCardNo = carrier.cardNo;
                    updateCarrierFromForm(carrierName, cardNo, cardEncrypt, cardType);
                    if (cardNo.equals(oldCardNo)) {
                        database.updateCard(carrier);
                    } else {
                        // The database addresses cards by number, so a changed number is inserted
                        // as a new card and the old one is deleted by its previous number.
                        database.insertCard(carrier);
                        database.deleteCard(oldCardNo);
                    }

                    // Return the carrier to the caller.
                    setResult(Activity.RESULT_OK, new Intent().putExtra("EXTRA_SERIALIZABLE_CARRIER", carrier));
                    finish();
                }

                @Override
                public void onError(String message) {
                    // On error the carrier is left unchanged and the form stays open so the user
                    // can correct it.
                    progressDialog.dismiss();
                    Toast.makeText(BaseAddCarrierActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void checkAndAdd(final String carrierName, final String cardNo, final String cardEncrypt, final PaymentSubcategory cardType) {
        final DatabaseManager database = getDatabase();
        // In add mode, any existing card with this number blocks the insert, before any network
        // call.
        if (database.hasCard(cardNo)) {
            Toast.makeText(this, "載具卡片號碼重複", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog = showProgress("檢查載具...");
            InvoiceApiClient.getInstance().queryInvoiceList(this, cardType, cardNo, cardEncrypt, new InvoiceApiClient.ResultCallback<InvoiceResponse>() {
                @Override
                public void onSuccess(InvoiceResponse result) {
                    progressDialog.dismiss();
                    updateCarrierFromForm(carrierName, cardNo, cardEncrypt, cardType);
                    database.insertCard(carrier);

                    // Return the carrier to the caller.
                    setResult(Activity.RESULT_OK, new Intent().putExtra("EXTRA_SERIALIZABLE_CARRIER", carrier));
                    finish();
                }

                @Override
                public void onError(String message) {
                    progressDialog.dismiss();
                    Toast.makeText(BaseAddCarrierActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Mutates the shared carrier in place and is called only after validation, plus the API check
     * when one is needed. The sync and status settings are read from the views, not from
     * parameters.
     */
    private void updateCarrierFromForm(String carrierName, String cardNo, String cardEncrypt, PaymentSubcategory cardType) {
        // General info.
        carrier.cardName = carrierName;
        carrier.cardNo = cardNo;
        carrier.cardEncrypt = cardEncrypt;
        carrier.cardType = cardType;

        // Sync and status.
        Switch swAutoSync = (Switch) findViewById(R.id.activity_add_carrier_auto_sync_switch);
        carrier.autoSync = swAutoSync.isChecked();
        TextView tvSyncDay = (TextView) findViewById(R.id.activity_carrier_sync_day_tv);
        // Relies on the text holding digits, which bindFormFields and the sync-day picker always
        // write.
        carrier.syncDay = Integer.parseInt(tvSyncDay.getText().toString());
        CheckBox cbIntoBudget = (CheckBox) findViewById(R.id.activity_add_carrier_into_budget_cb);
        CheckBox cbIntoAccount = (CheckBox) findViewById(R.id.activity_carrier_count_into_account_cb);
        // Status code: +100 when not counted into the account, +1 when not counted into the budget.
        int status = cbIntoBudget.isChecked()
                ? cbIntoAccount.isChecked() ? 0 : 100
                : cbIntoAccount.isChecked() ? 1 : 101;
        // For example, budget unchecked and account checked gives 1, and both unchecked gives 101.
        carrier.status = status;
    }

    public void onCategoryTextViewClick(View v) {
        openCategorySelection();
    }

    public void onAccountTextViewClick(View v) {
        openAccountSelection();
    }

    /**
     * Maps the shown day count to picker index 1–4 (3, 7, 14, 30). Any other value starts at index
     * 2, which is 7 days. For example, "14" opens at index 3, and choosing "30" (index 4) writes
     * "30".
     */
    public void onSyncDayLayoutClick(View v) {
        TextView tvSyncDay = (TextView) findViewById(R.id.activity_carrier_sync_day_tv);
        int selectedDay = Integer.parseInt(tvSyncDay.getText().toString());
        int index;
        switch (selectedDay) {
            case 3:
                index = 1;
                break;

            case 14:
                index = 3;
                break;

            case 30:
                index = 4;
                break;

            case 7:
            default:
                index = 2;
                break;
        }
        final NumberPicker picker = new NumberPicker(this);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(1);
        picker.setMaxValue(4);
        picker.setValue(index);
        // The four labels must match the range 1–4 set above, one label per value.
        picker.setDisplayedValues(new String[] {"3", "7", "14", "30"});

        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams numPickerParams = new RelativeLayout.LayoutParams(50, 50);
        RelativeLayout.LayoutParams pickerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.setLayoutParams(numPickerParams);
        relativeLayout.addView(picker, pickerParams);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle("選擇天數");
        mBuilder.setView(relativeLayout);
        // The dialog cannot be cancelled by touching outside it. Cancel leaves the text unchanged,
        // and only OK writes a new day count.
        mBuilder.setCancelable(false).setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int selectedDay = 7;
                switch (picker.getValue()) {
                    case 1:
                        selectedDay = 3;
                        break;

                    case 3:
                        selectedDay = 14;
                        break;

                    case 4:
                        selectedDay = 30;
                        break;

                    case 2:
                    default:
                        selectedDay = 7;
                }
                TextView tvSyncDay = (TextView)findViewById(R.id.activity_carrier_sync_day_tv);
                tvSyncDay.setText(String.valueOf(selectedDay));
            }
        }).setNegativeButton("取消", null);
        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    /**
     * The default has empty text fields, the easy-card type, status 0 (both boxes checked), auto
     * sync on and a 7-day interval. It also gets the einvoice category, the subcategory for the
     * type, and the first payment listed by getAllPayments as its account.
     */
    private Card createDefaultCarrier() {
        DatabaseManager database = getDatabase();
        String cardNo = "";
        String cardEncrypt = "";
        String cardName = "";
        PaymentSubcategory cardType = PaymentSubcategory.EASY_CARD;
        int status = 0;
        boolean autoSync = true;
        int syncDay = 7;
        return new Card(cardNo, cardEncrypt, cardName, cardType, status, autoSync, syncDay,
                database.getCategoryByHashKey("CATEGORY_EINVOICE"),
                database.getSubcategoryByHashKey(cardType.getKey()),
                database.getPayment(database.getAllPayments().getSerial(0)).getItem(0));
    }

    /**
     * These hooks are called from onCreate and the save paths, and subclasses must implement them
     * without relying on state their own onCreate sets up.
     */
    protected abstract DatabaseManager getDatabase();
    protected abstract Bitmap[] getPaymentIcons();
    protected abstract void openCategorySelection();
    protected abstract void openAccountSelection();
    protected abstract Bitmap getStatusIcon();
}
