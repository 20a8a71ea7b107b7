/*
 * Fills in the hooks of BaseCarrierDetailActivity. It opens the app's own query and editor screens
 * for the carrier the base class holds, and supplies the shared database instance.
 */
package com.jaldavel.einvoice;

import android.content.Intent;

import unnamed.DatabaseManager;

/**
 * Carrier detail screen: the winning-invoice query and the editor are the app's own screens, and
 * the app database holds the carriers.
 */
public class CarrierDetailActivity extends BaseCarrierDetailActivity {

    @Override
    protected void queryWinningInvoices() {
        Intent intent = new Intent(this, CarrierWinningInvActivity.class);
        // Both screens receive the carrier through the same extra key.
        intent.putExtra("EXTRA_SERIALIZABLE_CARRIER", carrier);
        startActivity(intent);
    }

    @Override
    protected void openCarrierEditor() {
        Intent intent = new Intent(this, AddCarrierActivity.class);
        intent.putExtra("EXTRA_SERIALIZABLE_CARRIER", carrier);
        // Request code 1 must match case 1 in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    protected DatabaseManager getDatabase() {
        // Returns the process-wide instance, not a new database.
        return DatabaseManager.getInstance();
    }
}
