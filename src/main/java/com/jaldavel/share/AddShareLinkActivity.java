/*
 * Lists this month's records, from the first of the month to today, as multiple-choice rows whose
 * positions match the records array. The OK menu item needs stored sync info, collects the
 * payment-note key of each ticked record and sends them with the link id, user id, device id and
 * token through ComicApi. A progress dialog covers the request and is dismissed on every outcome;
 * only success sets RESULT_OK and closes the screen, while an error or no network toasts and keeps
 * the ticks in place.
 */
package com.jaldavel.share;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaldavel.android.BaseActivity;
import com.jaldavel.android.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.ComicApi;
import unnamed.DatabaseManager;
import unnamed.MoneyUtils;
import unnamed.Record;
import unnamed.SyncHelper;
import unnamed.Toaster;

/**
 * Adds records of this month to the share link EXTRA_SHARE_LINK_ID (titled EXTRA_SHARE_TITLE):
 * the user ticks them and confirms; RESULT_OK once the server has taken them.
 */
public class AddShareLinkActivity extends BaseActivity {

    private Record[] records;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getCharSequenceExtra("EXTRA_SHARE_TITLE"));
        String today = MoneyUtils.todayYyyyMmdd();
        // The first six characters of today's yyyyMMdd text are its year and month, so adding "01"
        // gives the first of this month as the range's start.
        records = DatabaseManager.getInstance().getRecordsBetween(today.substring(0, 6) + "01", today);
        List<String> rows = new ArrayList<>();
        // Rows are added in array order, so row i is records[i]; the OK handler relies on this
        // when it reads the checked positions.
        for (Record record : records) {
            rows.add(record.getDate() + "  " + record.getCategoryName() + "  " + record.getAmount() + "  " + record.getRemark());
        }
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
        setContentView(listView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added under R.id.ok, the id the selection handler tests.
        menu.add(0, R.id.ok, 0, R.string.OK).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.ok) {
            return super.onOptionsItemSelected(item);
        }
        SyncHelper.Info info = SyncHelper.getInfo(this);
        // Without sync info there is no user id or token to send, so the user is told to sync
        // first and nothing is sent.
        if (info == null) {
            Toaster.showToast(R.string.need_sync_database_first, this);
            return true;
        }
        List<String> hashKeys = new ArrayList<>();
        for (int i = 0; i < records.length; i++) {
            if (listView.isItemChecked(i)) {
                // The key sent for a record is its payment note; with nothing ticked the request
                // goes out with an empty list.
                hashKeys.add(records[i].getInPaymentNote());
            }
        }
        final ProgressDialog dialog = showProgress(getString(R.string.loading));
        ComicApi.getInstance().addShareRecords(getIntent().getStringExtra("EXTRA_SHARE_LINK_ID"), info.userId,
                AppUtils.getAndroidId(this), info.token, hashKeys, new ComicApi.Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        dialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(String message) {
                        // The screen stays open after an error so the user can try again with the
                        // same ticks.
                        dialog.dismiss();
                        Toaster.showToast(message, AddShareLinkActivity.this);
                    }

                    @Override
                    public void onNoNetwork() {
                        dialog.dismiss();
                        Toaster.showToast(R.string.no_network, AddShareLinkActivity.this);
                    }
                });
        return true;
    }
}
