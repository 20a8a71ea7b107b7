/*
 * Provides the concrete carrier add/edit screen by filling in the base form's hooks. It supplies
 * the singleton database, four payment icons and no status icon. It starts the category and
 * account pickers under request codes 1 and 2, and writes their results into the shared carrier
 * before redrawing the matching view. It also creates an ad helper once the base form is built,
 * and pauses, resumes and destroys it along with the activity.
 */
package com.jaldavel.einvoice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.jaldavel.android.GeneralSelectionActivity;
import com.jaldavel.android.R;
import com.jaldavel.android.category.CategorySelectionActivity;

import unnamed.DatabaseManager;
import unnamed.InvoiceDetail;
import unnamed.InvoiceTable;
import unnamed.AdManager;

public class AddCarrierActivity extends BaseAddCarrierActivity {
    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init ad manager.
        adManager = new AdManager(this);
        // super.onCreate has already built the form and called this class's hooks, so the ad
        // helper does not exist while those run.
        adManager.init();
    }

    @Override
    protected void onResume() {
        if (adManager != null) {
            adManager.resume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (adManager != null) {
            adManager.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adManager != null) {
            adManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected DatabaseManager getDatabase() {
        return DatabaseManager.getInstance();
    }

    @Override
    protected Bitmap[] getPaymentIcons() {
        Bitmap BIconBank = BitmapFactory.decodeResource(this.getResources(), R.drawable.bank);
        Bitmap BIconCash = BitmapFactory.decodeResource(this.getResources(), R.drawable.cash);
        Bitmap BIconCard = BitmapFactory.decodeResource(this.getResources(), R.drawable.card);
        Bitmap BIconEinvoice = BitmapFactory.decodeResource(this.getResources(), R.drawable.einvoice);
        // The array is indexed by the carrier's account id in updatePaymentView. For example, id 0
        // gives cash, 1 card, 2 bank and 3 einvoice. Ids of 4 or more, or other negatives than -1,
        // fall back to index 0, the cash icon.
        return new Bitmap[] { BIconCash, BIconCard, BIconBank, BIconEinvoice };
    }

    @Override
    protected Bitmap getStatusIcon() {
        // A null bitmap leaves the status ImageView of the base form empty.
        return null;
    }

    @Override
    protected void openCategorySelection() {
        Intent intent = new Intent(this, CategorySelectionActivity.class);
        intent.putExtra("CATEGORY_SEL_ID_KEY", carrier.category.getSerial());
        intent.putExtra("SUBCATEGORY_SEL_ID_KEY", carrier.subcategory.getSerial());
        intent.putExtra("TYPE_KEY", 20);
        // Request code 1 is matched by the first case in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void openAccountSelection() {
        Intent intent = new Intent(this, GeneralSelectionActivity.class);
        intent.putExtra("CATEGORY_SEL_ID_KEY", carrier.category.getSerial());
        intent.putExtra("SUBCATEGORY_SEL_ID_KEY", carrier.subcategory.getSerial());
        intent.putExtra("EXTRA_TYPE_KEY", 4);
        intent.putExtra("EXTRA_STRING_INIT_PAYMENT", carrier.getAccountName());
        int REQID = 2;
        // Request code 2 is matched by the second case in onActivityResult.
        startActivityForResult(intent, REQID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // If the picker leaves out an id, 0 is used and that id is looked up in the
                    // database.
                    int catId = data.getIntExtra("CATEGORY_SEL_ID_KEY", 0);
                    int subcatId = data.getIntExtra("SUBCATEGORY_SEL_ID_KEY", 0);
                    DatabaseManager database = getDatabase();
                    carrier.category = database.getCategory(catId);
                    carrier.subcategory = database.getSubcategory(subcatId);
                    updateCategoryView();
                }
                break;

            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    InvoiceTable selectedPayment = (InvoiceTable) data.getSerializableExtra("EXTRA_SERIALIZABLE_PAYMENT_RESULT");
                    // Only the first item of the returned table becomes the carrier's account.
                    InvoiceDetail payment = selectedPayment.getItem(0);
                    carrier.setAccount(payment);
                    updatePaymentView();
                }
                break;
        }
    }
}
