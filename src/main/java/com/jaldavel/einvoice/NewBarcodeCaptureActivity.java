/*
 * Adds a lifecycle-bound banner ad and five picker screens to an inherited barcode-capture screen
 * that edits the inherited record. Each open method packs the record's current values into an
 * Intent and starts a child activity with its own request code, from 9001 to 9005.
 * onActivityResult matches that code, copies the returned choice back into record and calls
 * fillRecordViews to redraw. The ad is created in onCreate, then resumed, paused and destroyed
 * alongside the activity, with null checks on every use.
 */
package com.jaldavel.einvoice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jaldavel.android.GeneralSelectionActivity;
import com.jaldavel.android.addnewrecord.AddRemarkActivity;
import com.jaldavel.android.category.CategorySelectionActivity;
import com.jaldavel.barcodereader.BaseNewBarcodeCaptureActivity;

import unnamed.BannerAd;
import unnamed.DatabaseManager;
import unnamed.InvoiceRecord;
import unnamed.PartyRecord;
import unnamed.InvoiceTable;
import unnamed.TimestampedText;

public class NewBarcodeCaptureActivity extends BaseNewBarcodeCaptureActivity {

    /**
     * Set by hasCameraPermission during onCreate and null before that, so each lifecycle method
     * checks it before use.
     */
    private BannerAd presenter2;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Creates the banner ad and attaches it to this activity, after super.onCreate has set the
        // activity up.
        hasCameraPermission();
    }

    /**
     * Builds a new BannerAd on each call and binds it to this activity, and the field keeps only
     * the latest instance.
     */
    protected void hasCameraPermission() {
        presenter2 = new BannerAd();
        presenter2.attach(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad resumes after the activity does and, in onPause, pauses before it, so it runs
        // only while the screen is in the foreground.
        if (presenter2 != null)
            presenter2.resume();
    }

    @Override
    public void onPause()
    {
        if (presenter2 != null)
            presenter2.pause();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Releases the ad before the activity itself is torn down by super.onDestroy.
        if (presenter2 != null)
            presenter2.destroy();
        super.onDestroy();
    }


    /************************************** launch pickers **************************************/

    @Override
    public void openCategoryPicker() {

        Intent intent = new Intent(this, CategorySelectionActivity.class);
        // Sends the current ids so the picker can preselect them, and the chosen ids come back
        // under the same keys in the 9001 case.
        intent.putExtra("CATEGORY_SEL_ID_KEY", record.getCategoryId());
        intent.putExtra("SUBCATEGORY_SEL_ID_KEY", record.getSubcategoryId());
        intent.putExtra("TYPE_KEY", record.getType());
        startActivityForResult(intent, 9001);
    }

    @Override
    public void openAccountPicker() {

        Intent intent = new Intent(this, GeneralSelectionActivity.class);
        intent.putExtra("CATEGORY_SEL_ID_KEY", record.getCategoryId());
        intent.putExtra("SUBCATEGORY_SEL_ID_KEY", record.getSubcategoryId());
        // The shared selection activity picks its list from EXTRA_TYPE_KEY: 4 here, 1 for projects
        // and 2 for payees.
        intent.putExtra("EXTRA_TYPE_KEY", 4);
        intent.putExtra("EXTRA_STRING_INIT_PAYMENT", record.getOutPaymentName());
        startActivityForResult(intent, 9002);
    }

    @Override
    public void openProjectPicker() {

        Intent intent = new Intent(this, GeneralSelectionActivity.class);
        intent.putExtra("CATEGORY_SEL_ID_KEY", record.getCategoryId());
        intent.putExtra("SUBCATEGORY_SEL_ID_KEY", record.getSubcategoryId());
        intent.putExtra("EXTRA_TYPE_KEY", 1);

        // A start time of 0 is the "no project" state that the 9003 case writes for an empty
        // result, so nothing is preselected then. Otherwise the project is passed as its timestamp
        // paired with the reference text, the same shape the result returns.
        if (record.getStartTime() != 0)
            intent.putExtra("EXTRA_SERIALIZABLE_PROJECT_RESULT", new TimestampedText(record.getStartTime(), record.getReference()));

        startActivityForResult(intent, 9003);
    }

    @Override
    public void openPayeePicker() {

        Intent intent = new Intent(this, GeneralSelectionActivity.class);
        intent.putExtra("CATEGORY_SEL_ID_KEY", record.getCategoryId());
        intent.putExtra("SUBCATEGORY_SEL_ID_KEY", record.getSubcategoryId());
        intent.putExtra("EXTRA_TYPE_KEY", 2);

        // An end time of 0 likewise means no payee. The payee is rebuilt from end time and extra,
        // matching how the 9004 case stores getId and getName.
        if (record.getEndTime() != 0)
            intent.putExtra("EXTRA_SERIALIZABLE_PAYEE_RESULT", new PartyRecord(record.getEndTime(), record.getExtra(), 0));

        startActivityForResult(intent, 9004);
    }

    @Override
    public void openRemarkEditor() {

        // The edited remark comes back in EXTRA_REMARK under request 9005.
        Intent intent = new Intent(NewBarcodeCaptureActivity.this, AddRemarkActivity.class);
        intent.putExtra("EXTRA_REMARK", record.getRemark());
        intent.putExtra("EXTRA_SUBCATEGORY_NAME", record.getSubcategoryName());
        startActivityForResult(intent, 9005);
    }


    /***************************************** result handler ***************************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code not listed below is left to this superclass call.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9001:

                if (resultCode == Activity.RESULT_OK) {
                    DatabaseManager wrapper = DatabaseManager.getInstance();

                    // A missing extra reads as id 0. The title and icon path come from the
                    // database records for the returned ids, not from the picker.
                    int selected_category_id = data.getIntExtra("CATEGORY_SEL_ID_KEY", 0);
                    InvoiceRecord category = wrapper.getCategory(selected_category_id);
                    record.setCategoryId(selected_category_id);
                    record.setCategoryName(category.getTitle());

                    int selected_subcategory_id = data.getIntExtra("SUBCATEGORY_SEL_ID_KEY", 0);
                    InvoiceRecord temp = wrapper.getSubcategory(selected_subcategory_id);
                    // The icon path is the subcategory's description when it has one, otherwise
                    // the parent category's description.
                    if (temp.getDescription() != null)
                        record.setIconPath(temp.getDescription());
                    else
                        record.setIconPath(category.getDescription());
                    record.setSubcategoryId(selected_subcategory_id);
                    record.setSubcategoryName(temp.getTitle());

                    fillRecordViews();
                }
                break;

            case 9002:

                if (resultCode == Activity.RESULT_OK) {
                    // Row 0 of the returned table is taken as the chosen account.
                    InvoiceTable prt = (InvoiceTable)data.getSerializableExtra("EXTRA_SERIALIZABLE_PAYMENT_RESULT");
                    record.setOutPaymentId(prt.getSerial(0));
                    record.setOutPaymentName(prt.getName(0));

                    fillRecordViews();

                } else {
                    // On cancel, if the stored account id no longer matches any row, the first
                    // account from getAllPayments is used, so the record does not keep an id with
                    // no account behind it.
                    DatabaseManager wrapper = DatabaseManager.getInstance();
                    if (wrapper.getPayment(record.getOutPaymentId()).getSize() == 0) {
                        InvoiceTable prt = wrapper.getAllPayments();
                        record.setOutPaymentId(prt.getSerial(0));
                        record.setOutPaymentName(prt.getName(0));

                        fillRecordViews();
                    }
                }
                break;

            case 9004:

                if (resultCode == Activity.RESULT_OK) {
                    PartyRecord result = (PartyRecord)data.getSerializableExtra("EXTRA_SERIALIZABLE_PAYEE_RESULT");
                    // A successful result without a payee clears it. End time 0 and a null extra
                    // form the state openPayeePicker checks for.
                    if (result == null) {
                        record.setEndTime(0);
                        record.setExtra(null);
                    } else {
                        record.setEndTime(result.getId());
                        record.setExtra(result.getName());
                    }
                    fillRecordViews();
                }
                break;

            case 9003:

                if (resultCode == Activity.RESULT_OK) {
                    TimestampedText result = (TimestampedText)data.getSerializableExtra("EXTRA_SERIALIZABLE_PROJECT_RESULT");
                    // Same clearing rule for the project: start time 0 and a null reference mean
                    // no project.
                    if (result == null) {
                        record.setStartTime(0);
                        record.setReference(null);
                    } else {
                        record.setStartTime(result.getTimestamp());
                        record.setReference(result.getText());
                    }
                    fillRecordViews();

                } break;

            case 9005:

                // Requires a result intent as well as RESULT_OK. getStringExtra gives null when
                // the remark extra is absent, and that null is stored as is.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    record.setRemark(data.getStringExtra("EXTRA_REMARK"));
                    fillRecordViews();
                }
        }

    }
}
