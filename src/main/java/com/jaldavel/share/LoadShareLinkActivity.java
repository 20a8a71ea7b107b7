/*
 * Shows the records of a shared link and a per-group summary of them. The link id comes from the
 * last path segment of a VIEW uri, or otherwise from an extra. A ShareLinkLoader fills a
 * RecordAdapter, and when loading completes the adapter's records are grouped into a second list
 * and a tag row. Every intent, including the launch intent that onCreate routes through
 * onNewIntent, resets linkId and reloads; successful results from the comments and add-record
 * screens reload too. Selecting records opens an action mode whose delete item removes them
 * through ComicApi. Callers that set EXTRA_IS_OWNER can also rename the link and change its expiry
 * date.
 */
package com.jaldavel.share;

import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.lujun.androidtagview.TagContainerLayout;

import com.jaldavel.ad.BaseAdActivity;
import com.jaldavel.android.R;
import com.jaldavel.android.ZoomImagesActivity;
import com.jaldavel.comment.CommentsActivity;
import com.jaldavel.android.AccountManagement;
import com.jaldavel.android.RecordActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.ComicApi;
import unnamed.HomeIndexPrefs;
import unnamed.LedgerItem;
import unnamed.RecordAdapter;
import unnamed.RecordListener;
import unnamed.ShareLinkDetail;
import unnamed.ShareLinkInfo;
import unnamed.ShareLinkLoader;
import unnamed.ShareRecord;
import unnamed.SummaryAdapter;
import unnamed.SummaryItem;
import unnamed.SyncHelper;
import unnamed.Toaster;

public class LoadShareLinkActivity extends BaseAdActivity {
    /**
     * Set by handleIntent on each intent and used for every load and server call; it can be null
     * when neither the uri nor the extra supplies it.
     */
    String linkId;
    private View loadingView;
    private RecyclerView recyclerView;
    private RecordAdapter adapter;
    private ActionMode actionMode;
    /**
     * Mirrors how many records are selected in the adapter; it is raised and lowered in
     * onRecordChecked and zeroed when the action mode ends.
     */
    private int selectedCount = 0;
    /**
     * Created on the first load and reused after that; each reload cancels it first, and onDestroy
     * cancels it as well.
     */
    private ShareLinkLoader loader;
    /**
     * Set only when the loader reports link details; the expiry-date editor and its update read
     * it.
     */
    private ShareLinkInfo shareInfo;

    /**
     * Drives the multi-select bar started from onRecordChecked; its only action is delete.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.activity_load_share_link, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int menuItemId = item.getItemId();

            if (menuItemId == R.id.menu_delete) {
                deleteSelected();
                return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            ((RecordAdapter) recyclerView.getAdapter()).clearSelection();
            selectedCount = 0;
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_share_link);
        loadingView = findViewById(R.id.loading_fl);
        // Hidden from the start; loading progress is shown inside the adapter instead.
        loadingView.setVisibility(View.GONE);
        recyclerView = (RecyclerView) findViewById(R.id.activity_load_share_link_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_8dp));

        recyclerView.addItemDecoration(itemDecoration);
        // Any earlier scroll listeners are removed so only the one created below drives the expiry
        // bar.
        recyclerView.clearOnScrollListeners();
        // The expiry bar stays hidden until onShareInfoLoaded has text to put in it.
        findViewById(R.id.activity_load_share_link_expired_time_ll).setVisibility(View.GONE);
        recyclerView.addOnScrollListener(createScrollListener());
        // The launch intent goes through the same path as later intents, so linkId, the title and
        // the first load are handled in one place.
        onNewIntent(getIntent());
        loadBanner();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        Uri uri = intent.getData();
        // For a deep link the id is the uri's last path segment; for example, a path ending in
        // /abc123 gives linkId "abc123".
        if (Intent.ACTION_VIEW.equals(action) && uri != null) {
            linkId = uri.getLastPathSegment();
        } else {
            linkId = intent.getStringExtra("EXTRA_LINK_ID");
        }

        // The title extra is only a placeholder; onShareInfoLoaded later replaces it with the
        // title from the server.
        String title = intent.getStringExtra("EXTRA_LINK_TITLE");
        if (title != null) {
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setTitle(title);
            }
        }

        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isOwner()) {
            // The item has no id, so onOptionsItemSelected finds it by comparing its title with
            // the same string resource.
            menu.add(R.string.update_title);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CharSequence title = item.getTitle();
        if (title != null && title.equals(getString(R.string.update_title))) {
            // The input dialog is prefilled with the current action-bar title.
            AppUtils.showInputDialog(this, R.string.update_title,
                    String.valueOf(getSupportActionBar().getTitle()),
                    new AppUtils.InputCallback() {
                        ProgressDialog progressDialog;

                        @Override
                        public boolean onOK(final String title) {
                            progressDialog = showProgress(getString(R.string.loading));
                            SyncHelper.Info account = SyncHelper.getInfo(getApplicationContext());
                            if (account != null) {
                                String userId = account.userId;
                                String deviceId = AppUtils.getAndroidId(getApplicationContext());
                                String token = account.token;
                                ComicApi.getInstance().updateShareLinkTitle(linkId,
                                        userId, deviceId, token, title,
                                        new ComicApi.Callback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean result) {
                                        progressDialog.dismiss();
                                        // The new title is shown only after the server reports
                                        // success.
                                        getSupportActionBar().setTitle(title);
                                    }

                                    @Override
                                    public void onError(String message) {
                                        progressDialog.dismiss();
                                        Toaster.showToast(message, LoadShareLinkActivity.this);
                                    }

                                    @Override
                                    public void onNoNetwork() {
                                        progressDialog.dismiss();
                                        Toaster.showToast(R.string.no_network,
                                                LoadShareLinkActivity.this);
                                    }
                                });
                            }
                            return true;
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A link launch may have no screen of this app beneath it. Back therefore opens the home
        // type from HomeIndexPrefs (0 gives the record home, anything else the account home) and
        // then finishes.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            if (HomeIndexPrefs.getHomeIndex(this) == 0) {
                startActivity(new Intent(this, RecordActivity.class));
            } else {
                startActivity(new Intent(this, AccountManagement.class));
            }
            // finish removes this screen so the home screen just started is what remains.
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        if (loader != null) {
            // The pending load is cancelled before the activity goes away.
            loader.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9001 comes from CommentsActivity and 9002 from AddShareLinkActivity; a reload happens
        // only when that screen returned RESULT_OK.
        if ((requestCode == 9001 || requestCode == 9002) &&
                resultCode == RESULT_OK) {
            loadData();
        }
    }

    /**
     * Sends the link id and the current title to AddShareLinkActivity and waits for request code
     * 9002, which onActivityResult turns into a reload.
     */
    public void onAddShareRecordClick(View v) {
        Intent intent = new Intent(this, AddShareLinkActivity.class);
        intent.putExtra("EXTRA_SHARE_LINK_ID", linkId);
        ActionBar b = getSupportActionBar();
        if (b != null) {
            intent.putExtra("EXTRA_SHARE_TITLE", b.getTitle());
        }
        startActivityForResult(intent, 9002);
    }

    private void loadData() {
        SyncHelper.Info account = SyncHelper.getInfo(LoadShareLinkActivity.this);
        // With no saved account, the load runs with null user and token.
        String userEmail = account == null ? null : account.userId;
        String token = account == null ? null : account.token;

        // The adapter and its listener are created only once; later loads refresh the same
        // adapter, so the RecyclerView never swaps adapters.
        if (adapter == null) {
            adapter = new RecordAdapter(new ArrayList<ShareRecord>(), new RecordListener() {
                @Override
                public void onImageClicked(int position, String[] imagePaths) {
                    Intent intent = new Intent(LoadShareLinkActivity.this,
                            ZoomImagesActivity.class);
                    intent.putExtra("EXTRA_INT_IMAGE_INDEX", position);
                    intent.putExtra("EXTRA_STRING_ARRAY_IMAGE_PATH", imagePaths);
                    startActivity(intent);
                }

                @Override
                public void onCommentClicked(ShareRecord record) {
                    Intent intent = new Intent(LoadShareLinkActivity.this, CommentsActivity.class);
                    intent.putExtra("EXTRA_COMMENT_RECORD", record);
                    intent.putExtra("EXTRA_RECORD_HASH_KEY", record.getInPaymentNote());
                    intent.putExtra("EXTRA_PAYMENT_USER_EMAIL", record.getPaymentUserEmail());
                    intent.putExtra("EXTRA_PAYMENT_HASH_KEY", record.getPaymentHashKey());
                    intent.putExtra("EXTRA_SHOW_KEYBOARD", true);
                    startActivityForResult(intent, 9001);
                }

                @Override
                public void onRecordChecked(ShareRecord record, int position) {
                    // Records that report themselves as not selectable ignore taps entirely.
                    if (!record.isSelectable()) {
                        return;
                    }
                    boolean selected = !record.isSelected();
                    record.setSelected(selected);
                    adapter.notifyItemChanged(position);

                    if (selected) {
                        ++selectedCount;
                    } else {
                        --selectedCount;
                    }

                    // Worked example: selecting two records gives a count of 2 and the title "2";
                    // deselecting both drops it to 0 and finishes the mode, which runs
                    // onDestroyActionMode.
                    if (selectedCount == 0) {
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                    } else {
                        if (actionMode == null) {
                            // startActionMode can return null, which is why the next step checks
                            // again before setting the title.
                            actionMode = startActionMode(actionModeCallback);
                        }

                        if (actionMode != null) {
                            actionMode.setTitle("" + selectedCount);
                        }
                    }
                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.refresh();
        }

        if (loader == null) {
            // A single loader is kept. Before a reload, the earlier load is cancelled and then the
            // same loader starts again.
            loader = new ShareLinkLoader();
        } else {
            loader.cancel();
        }
        loader.load(LoadShareLinkActivity.this, linkId, userEmail, token,
                new ShareLinkLoader.Callback() {
                    @Override
                    public void onLoadingChanged(boolean loading) {
                        if (loading) {
                            adapter.showLoading();
                        } else {
                            adapter.hideLoading();
                        }
                    }

                    @Override
                    public void onShareInfoLoaded(ShareLinkDetail detail) {
                        // Rebuilt from the current linkId and the server's expiry text on every
                        // load.
                        shareInfo = new ShareLinkInfo(linkId, detail.getExpiredText());
                        // The summary spinner appears here and is hidden again at the end of
                        // buildSummary.
                        findViewById(R.id.activity_load_share_link_summary_pb).setVisibility(View.VISIBLE);
                        findViewById(R.id.activity_load_share_link_expired_time_ll).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.activity_load_share_link_expired_time_tv))
                                .setText(detail.getExpiredText());
                        // The add button follows the server's editable flag, while the expiry edit
                        // icon follows only the intent's owner flag.
                        findViewById(R.id.activity_load_share_link_fab).setVisibility(
                                detail.isEditable() ? View.VISIBLE : View.GONE);
                        findViewById(R.id.edit_expired_date_iv).setVisibility(
                                isOwner() ? View.VISIBLE : View.GONE);
                        ActionBar bar = getSupportActionBar();
                        if (bar != null) {
                            bar.setTitle(detail.getTitle());
                        }
                    }

                    @Override
                    public void onRecordsLoaded(List<ShareRecord> records) {
                        // Replaces the list with the records the loader delivered; buildSummary
                        // later reads them back from the adapter.
                        adapter.setRecords(records);
                    }

                    @Override
                    public void onError(String message) {
                        Toaster.showToast(message, LoadShareLinkActivity.this);
                    }

                    @Override
                    public void onComplete() {
                        // The summary is built only once the loader reports completion, so it
                        // reflects the adapter's final record list.
                        buildSummary();
                    }
                });
    }

    /**
     * Groups the adapter's records by group key and builds one SummaryItem and one coloured tag
     * per group. For example, keys A, A, B give the groups A with two records and B with one, so
     * two rows, two tags, and a visible total-balance row. Because a HashMap does the grouping,
     * the order of groups is not fixed.
     */
    private void buildSummary() {
        RecyclerView summaryRv = (RecyclerView) findViewById(R.id.activity_load_share_link_summary_rv);
        summaryRv.setScrollbarFadingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        summaryRv.setLayoutManager(layoutManager);
        summaryRv.addItemDecoration(new DividerItemDecoration(summaryRv.getContext(),
                layoutManager.getOrientation()));
        List<ShareRecord> records = adapter.getRecords();
        Map<String, List<LedgerItem>> map = new HashMap<>();
        // Records are read as LedgerItem here, so grouping relies only on getGroupKey.
        for (LedgerItem item : records) {
            String key = item.getGroupKey();
            if (map.containsKey(key)) {
                map.get(key).add(item);
            } else {
                List<LedgerItem> list = new ArrayList<>();
                list.add(item);
                map.put(key, list);
            }
        }

        List<SummaryItem> items = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        List<int[]> tagColors = new ArrayList<>();
        for (Map.Entry<String, List<LedgerItem>> entry : map.entrySet()) {
            SummaryItem item = new SummaryItem(this, entry.getKey(), entry.getValue());
            items.add(item);
            tags.add(item.label);
            // Each tag gets an array of three colours: the first two are transparent and the last
            // is the group's colour.
            tagColors.add(new int[]{Color.TRANSPARENT, Color.TRANSPARENT, item.color});
        }
        TagContainerLayout tagLayout = (TagContainerLayout) findViewById(R.id.tag_layout);
        tagLayout.setTags(tags, tagColors);
        // The total-balance row appears only when there are at least two groups; one group or none
        // hides it.
        findViewById(R.id.total_balance_ll).setVisibility(tags.size() > 1 ? View.VISIBLE : View.GONE);
        summaryRv.setAdapter(new SummaryAdapter(items));
        findViewById(R.id.activity_load_share_link_summary_pb).setVisibility(View.GONE);
    }

    private void deleteSelected() {
        AppUtils.showConfirmDialog(LoadShareLinkActivity.this,
                null,
                null,
                new AppUtils.ConfirmCallback() {
                    @Override
                    public void onOK() {
                        final ProgressDialog progressDialog = showProgress(
                                getString(R.string.loading));
                        // The selected ids are read when OK is pressed, after the confirmation,
                        // not when the action mode started.
                        List<String> list = ((RecordAdapter) recyclerView.getAdapter())
                                .getSelectedIds();
                        SyncHelper.Info account = SyncHelper.getInfo(LoadShareLinkActivity.this);
                        if (account != null) {
                            String userEmail = account.userId;
                            String deviceId = AppUtils.getAndroidId(LoadShareLinkActivity.this);
                            String token = account.token;

                            ComicApi.getInstance().deleteShareRecords(linkId,
                                    userEmail, deviceId, token, list,
                                    new ComicApi.Callback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean result) {
                                    progressDialog.dismiss();
                                    // The scroll listener is swapped for a new one around the
                                    // removal, so the new listener's scrollingUp flag starts
                                    // false.
                                    recyclerView.clearOnScrollListeners();
                                    RecordAdapter adapter = ((RecordAdapter) recyclerView.getAdapter());
                                    adapter.removeSelected();
                                    buildSummary();
                                    recyclerView.addOnScrollListener(createScrollListener());
                                    // Ending the mode runs onDestroyActionMode, which clears the
                                    // selection and resets selectedCount to 0.
                                    actionMode.finish();
                                }

                                @Override
                                public void onError(String message) {
                                    progressDialog.dismiss();
                                    Toaster.showToast(message, LoadShareLinkActivity.this);
                                }

                                @Override
                                public void onNoNetwork() {
                                    progressDialog.dismiss();
                                    Toaster.showToast(R.string.no_network, LoadShareLinkActivity.this);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancel() {
                        // do nothing
                    }
                }, 0);
    }

    /**
     * Hides the expiry bar while the list scrolls down and slides it back in when a scroll that
     * was last moving up comes to rest.
     */
    private RecyclerView.OnScrollListener createScrollListener() {
        final View expiredLayout = findViewById(R.id.activity_load_share_link_expired_time_ll);
        return new RecyclerView.OnScrollListener() {
            boolean scrollingUp;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The isShown check below keeps an already visible bar from being animated again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && scrollingUp) {
                    if (expiredLayout.isShown()) {
                        return;
                    }
                    expiredLayout.setVisibility(View.VISIBLE);
                    // The bar starts one full measured height above its place and moves to 0 over
                    // 200 ms; a 48 px bar, for example, animates from -48 to 0.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(expiredLayout,
                            "translationY", -expiredLayout.getMeasuredHeight(), 0);
                    animator.setDuration(200);
                    animator.start();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only a negative dy counts as upward, so dy of 0 is treated as not scrolling up.
                scrollingUp = dy < 0;
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE &&
                        !scrollingUp) {
                    expiredLayout.setVisibility(View.GONE);
                }
            }
        };
    }

    private boolean isOwner() {
        // Defaults to false when the extra is absent, so links opened from a uri act as non-owner
        // unless the intent also carries the flag.
        return getIntent().getBooleanExtra("EXTRA_IS_OWNER", false);
    }

    /**
     * Opens a date picker set to the stored expiry. Picking a day saves it and sends it to the
     * server with the stored time of day attached; the neutral button sends "N/A" to mean the link
     * never expires.
     */
    public void onEditExpiredDateClick(View view) {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                shareInfo.setExpiredDate(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime());
                // The picker's month is zero-based, so 1 is added: monthOfYear 2 is written as
                // "-3-". Day and month are not zero-padded.
                String expiredDate = year + "-"
                        + (monthOfYear + 1) + "-"
                        + dayOfMonth + " "
                        + shareInfo.getTime();
                updateExpiredDate(expiredDate, shareInfo);
            }
        };

        Calendar calendar = shareInfo.getCalendar();
        DatePickerDialog dialog = new DatePickerDialog(this,
                listener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                getString(R.string.never),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The local info is set to "N/A" before the request is sent, just as a
                        // picked date is set before its request.
                        shareInfo.setExpiredDate("N/A");
                        updateExpiredDate("N/A", shareInfo);
                    }
                });
        dialog.show();
    }

    /**
     * Sends expiredDate for shareInfo2's link and, on success, shows shareInfo2's display text in
     * the expiry bar.
     */
    private void updateExpiredDate(String expiredDate, final ShareLinkInfo shareInfo2) {
        final ProgressDialog progressDialog = showProgress(getString(R.string.loading));
        SyncHelper.Info account = SyncHelper.getInfo(getApplicationContext());
        if (account != null) {
            String userId = account.userId;
            String deviceId = AppUtils.getAndroidId(getApplicationContext());
            String token = account.token;
            ComicApi.getInstance().updateShareLinkExpiredDate(shareInfo2.getLinkId(),
                    userId, deviceId, token, expiredDate, new ComicApi.Callback<Void>() {
                        @Override
                        public void onError(String message) {
                            progressDialog.dismiss();
                            Toaster.showToast(message, LoadShareLinkActivity.this);
                        }

                        @Override
                        public void onNoNetwork() {
                            progressDialog.dismiss();
                            Toaster.showToast(R.string.no_network, LoadShareLinkActivity.this);
                        }

                        @Override
                        public void onSuccess(Void result) {
                            ((TextView) findViewById(R.id.activity_load_share_link_expired_time_tv))
                                    .setText(shareInfo2.getDisplayText());
                            progressDialog.dismiss();
                        }
                    });
        }
    }
}
