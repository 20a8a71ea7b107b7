/*
 * Lists the share links the signed-in user owns and those shared with them, and lets the owner
 * create, rename, re-date, re-permission and delete links. Every server call goes through ComicApi
 * with the userId and token in SyncHelper.Info plus the Android id. Every change that succeeds
 * ends by calling loadShareData, which fetches ShareData again, stores it in the shareData field
 * and redraws both lists through refreshLists. Without stored credentials the screen asks for a
 * sync through SyncActivity and fetches nothing until that activity returns RESULT_OK. Child
 * activities report back through onActivityResult, keyed by request codes 1, 9001 and 9002.
 */
package com.jaldavel.share;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.jaldavel.ad.BaseAdActivity;
import com.jaldavel.android.R;
import com.jaldavel.sync.SyncActivity;

import java.util.Calendar;
import java.util.List;

import unnamed.AppUtils;
import unnamed.AddUserDialogFragment;
import unnamed.ComicApi;
import unnamed.DateUtils;
import unnamed.DialogHelper;
import androidx.recyclerview.widget.DividerItemDecoration;
import unnamed.OwnedLinkAdapter;
import unnamed.OwnedLinkListener;
import unnamed.PermissionDialog;
import unnamed.SharedLinkAdapter;
import unnamed.SharedLinkListener;
import unnamed.ShareData;
import unnamed.ShareDataUtils;
import unnamed.ShareLink;
import unnamed.SyncHelper;
import unnamed.Toaster;

public class ShareUrlActivity extends BaseAdActivity {
    /**
     * Stays null until the first fetchShareData succeeds; refreshLists and the sort dialog both
     * read it.
     */
    private ShareData shareData;
    /**
     * Drives the create-link panel; onAddShareLinkClick toggles it and onStateChanged keeps the
     * FAB icon in step with it.
     */
    private BottomSheetBehavior<View> bottomSheet;
    private FloatingActionButton linkFab;
    /**
     * Holds the id returned by createShareLink until the next refreshLists, which opens the
     * permission dialog for the matching owned link and then clears it.
     */
    private String pendingLinkHash;
    /**
     * Null means the user has not synced; onCreate then returns before any fetch, so the request
     * methods that read it are reached only after it is set.
     */
    private SyncHelper.Info credentials;

    // region life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_url);
        initViews();
        // Views and the banner are set up before the credentials check, so the FAB and snackbar
        // exist even when the early return below is taken.
        loadLargeBanner();

        credentials = SyncHelper.getInfo(this);
        if (credentials == null) {
            showSyncRequired();
            return;
        }

        loadShareData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_share_url, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the sort item is handled here; any other item goes to the superclass.
        if (item.getItemId() != R.id.action_sort) {
            return super.onOptionsItemSelected(item);
        }

        ShareDataUtils.showSortDialog(this, shareData, new ShareDataUtils.SortListener() {
            @Override
            public void onSorted() {
                // Sorting reorders the data already held in shareData, so the lists are redrawn
                // without another fetch.
                refreshLists();
            }
        });
        return true;
    }

    private void initViews() {
        linkFab = (FloatingActionButton) findViewById(R.id.activity_share_url_link_fab);
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.activity_share_url_bottom_sheet));
        // The sheet must be hideable, because the click handlers move it to STATE_HIDDEN.
        bottomSheet.setHideable(true);
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Only the expanded and hidden states change the icon; collapsed, dragging and
                // settling leave it as it was.
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        linkFab.setImageResource(R.drawable.ic_close_white_24dp);
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        linkFab.setImageResource(R.drawable.ic_add_white_24dp);
                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Turns a chosen project into a new share link. When the call succeeds the returned id becomes
     * pendingLinkHash and loadShareData runs, so after the reload the permission dialog opens for
     * that link.
     */
    private void loadSharedProject(String linkId) {
        findViewById(R.id.loading_fl).setVisibility(View.VISIBLE);

        String email = credentials.userId;
        String syncKey = credentials.token;
        String deviceId = AppUtils.getAndroidId(this);

        // Argument order here is email, deviceId, syncKey, which differs from fetchShareData's;
        // each call must follow its own API signature.
        ComicApi.getInstance().createShareLink(email, deviceId, syncKey, linkId, new ComicApi.Callback() {

            @Override
            public void onSuccess(Object object) {
                // The callback is raw, so the result arrives as Object and is cast to String.
                handleSelected((String) object);
            }

            @Override
            public void onError(String message) {
                findViewById(R.id.loading_fl).setVisibility(View.GONE);
                Toaster.showToast(message, ShareUrlActivity.this);
            }

            @Override
            public void onNoNetwork() {
                findViewById(R.id.loading_fl).setVisibility(View.GONE);
                Toaster.showToast(R.string.no_network, ShareUrlActivity.this);
            }

            // The loading overlay is not hidden here; refreshLists hides it once the reload that
            // follows succeeds.
            public void handleSelected(String projectSpend) {
                pendingLinkHash = projectSpend;
                loadShareData();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each case must match the request code given to startActivityForResult: 1 in
        // showSyncRequired, 9001 in showShareUrlDialog and 9002 in startSelectProject.
        switch (requestCode) {
            // returned from sync
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Credentials are read again because the sync has just stored them. The FAB
                    // comes back because showSyncRequired hid it.
                    credentials = SyncHelper.getInfo(this);
                    linkFab.show();
                    loadShareData();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    showSyncRequired();
                }
                break;

            // returned from adding a share link
            case 9001:
                if (resultCode == Activity.RESULT_OK) {
                    // Reloads only when AddShareLinkActivity reports RESULT_OK, so a backed-out
                    // creation costs no request.
                    loadShareData();
                }
                break;

            // returned from selecting a project
            case 9002:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String linkId = data.getStringExtra("EXTRA_PROJECT_HASH_KEY");
                    loadSharedProject(linkId);
                }
                break;
        }
    }
    // endregion

    // region user action
    public void onAddShareLinkClick(View v) {
        // Any state other than expanded, including collapsed or mid-drag, opens the sheet fully; a
        // second tap hides it.
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    public void onShareUrlButtonClick(View v) {
        // The sheet is hidden first, which also resets the FAB icon to add through the state
        // callback.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        showShareUrlDialog();
    }

    public void onShareProjectButtonClick(View v) {
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        startSelectProject();
    }

    private void startSelectProject() {
        startActivityForResult(new Intent(this, SelectProjectWithAdActivity.class), 9002);
    }

    private void showShareUrlDialog() {
        // The dialog title is two string resources joined by a space, and the input starts empty.
        // The entered text goes to AddShareLinkActivity as EXTRA_SHARE_TITLE.
        DialogHelper.showInput(this, getString(R.string.share_link) + " " + getString(R.string.title), "", false, new DialogHelper.InputListener() {

            @Override
            public boolean onInput(String content) {
                Intent intent = new Intent(ShareUrlActivity.this, AddShareLinkActivity.class);
                intent.putExtra("EXTRA_SHARE_TITLE", content);
                startActivityForResult(intent, 9001);
                return true;
            }

            @Override
            public void onCancel() {
            }
        });
    }
    // endregion

    // region load data
    private void loadShareData() {
        // The overlay stays up until a callback ends. Success hides it through refreshLists; both
        // failure paths hide it directly.
        findViewById(R.id.loading_fl).setVisibility(View.VISIBLE);
        String email = credentials.userId;
        String syncKey = credentials.token;
        String deviceId = AppUtils.getAndroidId(this);
        ComicApi.getInstance().fetchShareData(email, syncKey, deviceId, new ComicApi.Callback<ShareData>() {
            @Override
            public void onSuccess(ShareData shareData) {
                // The field is replaced before refreshLists runs, because refreshLists reads
                // shareData rather than the parameter.
                ShareUrlActivity.this.shareData = shareData;
                ShareDataUtils.cache(ShareUrlActivity.this, shareData);
                refreshLists();
            }

            @Override
            public void onError(String message) {
                findViewById(R.id.loading_fl).setVisibility(View.GONE);
                Toaster.showToast(message, ShareUrlActivity.this);
            }

            @Override
            public void onNoNetwork() {
                findViewById(R.id.loading_fl).setVisibility(View.GONE);
                Toaster.showToast(R.string.no_network, ShareUrlActivity.this);
            }
        });
    }

    /**
     * Adapters are built on the first refresh only and updated in place after that. Setting a list
     * up again would stack another DividerItemDecoration on every reload.
     */
    private void refreshLists() {
        findViewById(R.id.loading_fl).setVisibility(View.GONE);

        View emptyOwnerTv = findViewById(R.id.activity_share_url_link_empty_tv);
        List<ShareLink> links = shareData.getOwnedLinks();
        // The empty-state text shows only when the user owns zero links.
        emptyOwnerTv.setVisibility(links.size() == 0 ? View.VISIBLE : View.GONE);
        RecyclerView ownerLinkRv = (RecyclerView) findViewById(R.id.activity_share_url_link_rv);
        OwnedLinkAdapter ownedLinkAdapter = (OwnedLinkAdapter) ownerLinkRv.getAdapter();
        if (ownedLinkAdapter != null) {
            ownedLinkAdapter.setItems(links);
        } else {
            setupOwnedList(ownerLinkRv);
        }

        List<ShareLink> shareLinks = shareData.getSharedLinks();
        // The whole shared-with-me section is hidden when no links are shared, not just its list.
        findViewById(R.id.activity_share_url_link_share_to_me_ll).setVisibility(shareLinks.size() != 0 ? View.VISIBLE : View.GONE);
        RecyclerView shareLinkRv = (RecyclerView) findViewById(R.id.activity_share_url_link_share_to_me_rv);
        SharedLinkAdapter sharedLinkAdapter = (SharedLinkAdapter) shareLinkRv.getAdapter();
        if (sharedLinkAdapter != null) {
            sharedLinkAdapter.setItems(shareLinks);
        } else {
            setupSharedList(shareLinks, shareLinkRv);
        }

        // The pending id is searched for among owned links only, since createShareLink makes a
        // link the user owns.
        selectPendingLink(links);
    }

    private void selectPendingLink(List<ShareLink> links) {
        if (pendingLinkHash != null) {
            for (ShareLink shareLink : links) {
                if (pendingLinkHash.equals(shareLink.getId())) {
                    showPermissionDialog(shareLink);
                    break;
                }
            }

            // The id is cleared whether or not it matched. If "x1" is not among the links, no
            // dialog opens and a later reload will not retry it.
            pendingLinkHash = null;
        }
    }

    private void setupOwnedList(RecyclerView rv) {
        rv.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ShareUrlActivity.this);
        rv.setLayoutManager(layoutManager);
        rv.addItemDecoration(new DividerItemDecoration(rv.getContext(), layoutManager.getOrientation()));
        // The adapter gets the same getOwnedLinks list that refreshLists counted for the empty
        // state.
        rv.setAdapter(new OwnedLinkAdapter(this, shareData.getOwnedLinks(), new OwnedLinkListener() {
            @Override
            public void onLinkClick(ShareLink link) {
                Intent intent = new Intent(ShareUrlActivity.this, LoadShareLinkActivity.class);
                intent.putExtra("EXTRA_LINK_ID", link.getId());
                intent.putExtra("EXTRA_LINK_TITLE", link.getTitle());
                // EXTRA_IS_OWNER is true here and false in the shared list; that is the only extra
                // that differs between the two click handlers.
                intent.putExtra("EXTRA_IS_OWNER", true);
                startActivity(intent);
            }

            @Override
            public void onLinkMenuClick(View v, final ShareLink link) {
                PopupMenu popup = new PopupMenu(ShareUrlActivity.this, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.share_link, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each popup entry opens its own dialog for this link; an unknown id
                        // returns false so the event is not consumed.
                        switch (item.getItemId()) {
                            case R.id.menu_change_permission:
                                showPermissionDialog(link);
                                return true;

                            case R.id.menu_update_title:
                                showRenameDialog(link);
                                return true;

                            case R.id.menu_update_expired_date:
                                showExpiryDialog(link);
                                return true;

                            case R.id.menu_delete:
                                confirmDeleteLink(link);
                                return true;

                            default:
                                return false;
                        }
                    }
                });
                popup.show();
            }

            @Override
            public void onLinkShare(View v, ShareLink link) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link));
                // The shared text is the title, a newline, then the URL, sent as plain text
                // through the system chooser.
                sendIntent.putExtra(Intent.EXTRA_TEXT, link.getTitle() + "\n" + link.getUrl());
                startActivity(Intent.createChooser(sendIntent, getText(R.string.share_link)));
            }
        }));
    }

    private void setupSharedList(List<ShareLink> shareLinks, RecyclerView shareLinkRv) {
        shareLinkRv.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ShareUrlActivity.this);
        shareLinkRv.setLayoutManager(layoutManager);
        shareLinkRv.addItemDecoration(new DividerItemDecoration(shareLinkRv.getContext(), layoutManager.getOrientation()));
        shareLinkRv.setAdapter(new SharedLinkAdapter(this, shareLinks, new SharedLinkListener() {
            @Override
            public void onLinkClick(ShareLink link) {
                Intent intent = new Intent(ShareUrlActivity.this, LoadShareLinkActivity.class);
                intent.putExtra("EXTRA_LINK_ID", link.getId());
                intent.putExtra("EXTRA_LINK_TITLE", link.getTitle());
                intent.putExtra("EXTRA_IS_OWNER", false);
                startActivity(intent);
            }
        }));
    }
    // endregion

    // region update
    private void showRenameDialog(final ShareLink link) {
        // The dialog opens with the current title, which becomes the new title once submitted.
        DialogHelper.showInput(this, link.getTitle(), new DialogHelper.InputListener() {

            @Override
            public boolean onInput(String content) {
                updateLinkTitle(link, content);
                return true;
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void updateLinkTitle(final ShareLink link, String title) {
        // The progress dialog is dismissed in all three callbacks; success then triggers a full
        // reload.
        final ProgressDialog progress = showProgress(getString(R.string.loading));
        String email = credentials.userId;
        String syncKey = credentials.token;
        String deviceId = AppUtils.getAndroidId(this);

        ComicApi.getInstance().updateTitle(link.getId(), email, deviceId, syncKey, title, new ComicApi.Callback<Boolean>() {

            @Override
            public void onSuccess(Boolean object) {
                progress.dismiss();
                loadShareData();
            }

            @Override
            public void onError(String message) {
                progress.dismiss();
                Toaster.showToast(message, ShareUrlActivity.this);
            }

            @Override
            public void onNoNetwork() {
                progress.dismiss();
                Toaster.showToast(R.string.no_network, ShareUrlActivity.this);
            }
        });
    }

    private void showExpiryDialog(final ShareLink link) {
        DatePickerDialog.OnDateSetListener datePicker = new DatePickerDialog.OnDateSetListener() {

            // DatePicker months are zero-based, so picking the third month gives month 2, written
            // as 3 in the string.
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // setExpiry runs first, so getExpiryText is read after the link already holds the
                // picked date.
                link.setExpiry(DateUtils.create(year, month, day));
                String date = year + "-" + (month + 1) + "-" + day + " " + link.getExpiryText();
                updateExpiryDate(date, link);
            }
        };

        // The picker opens on the link's current expiry.
        Calendar calendar = link.getExpiry();
        DatePickerDialog dialog = new DatePickerDialog(this, datePicker,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // The neutral "never" button stores "N/A" on the link and sends the same "N/A" string in
        // place of a date.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.never), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        link.setExpiry("N/A");
                        updateExpiryDate("N/A", link);
                    }
                });
        dialog.show();
    }

    private void updateExpiryDate(String expiredDate, final ShareLink link) {
        final ProgressDialog progress = showProgress(getString(R.string.loading));

        // Unlike the other update methods, this one reads credentials fresh through the
        // application context instead of using the field; when none are stored it shows the sync
        // snackbar instead of calling the server.
        SyncHelper.Info account = SyncHelper.getInfo(getApplicationContext());
        if (account == null) {
            showSyncRequired();
            return;
        }

        String email = account.userId;
        String syncKey = account.token;
        String deviceId = AppUtils.getAndroidId(getApplicationContext());
        ComicApi.getInstance().updateExpiry(link.getId(), email, deviceId, syncKey, expiredDate, new ComicApi.Callback<Void>() {

            @Override
            public void onError(String message) {
                progress.dismiss();
                Toaster.showToast(message, ShareUrlActivity.this);
            }

            @Override
            public void onNoNetwork() {
                progress.dismiss();
                Toaster.showToast(R.string.no_network, ShareUrlActivity.this);
            }

            @Override
            public void onSuccess(Void object) {
                // The reload starts before the progress dialog is dismissed; the loading overlay
                // that loadShareData shows then covers the wait.
                loadShareData();
                progress.dismiss();
            }
        });
    }

    protected void showPermissionDialog(final ShareLink link) {
        new PermissionDialog().show(this, link, new PermissionDialog.Listener() {
            @Override
            public void onPermissionError(String email, BottomSheetDialog builderDialog) {
                builderDialog.dismiss();
                AddUserDialogFragment fragment = AddUserDialogFragment.newInstance(email);
                fragment.show(getSupportFragmentManager(), "AddUserDialog");
            }

            @Override
            public void onPermissionChanged(boolean isReadonly, ShareLink link) {
                // The server takes the opposite flag to the dialog: isReadonly true is sent as
                // false, and false as true. This uses the listener's link parameter, not the outer
                // one.
                ComicApi.getInstance().updatePermission(link.getId(),
                        credentials.userId,
                        AppUtils.getAndroidId(ShareUrlActivity.this),
                        credentials.token,
                        !isReadonly,
                        new ComicApi.Callback<Boolean>() {

                            @Override
                            public void onSuccess(Boolean object) {
                                // There is no progress dialog on this path; success is reported
                                // with a toast and a reload.
                                Toaster.showToast("success", ShareUrlActivity.this);
                                loadShareData();
                            }

                            @Override
                            public void onError(String message) {
                                Toaster.showToast(message, ShareUrlActivity.this);
                            }

                            @Override
                            public void onNoNetwork() {
                                Toaster.showToast(R.string.no_network, ShareUrlActivity.this);
                            }
                        });
            }
        });
    }
    // endregion

    // region delete
    protected void confirmDeleteLink(final ShareLink shareLink) {
        // Only confirming deletes; dismissing the dialog does nothing.
        DialogHelper.ConfirmListener confListener = new DialogHelper.ConfirmListener() {

            @Override
            public void onConfirm() {
                deleteLink(shareLink);
            }

            @Override
            public void onDismiss() {
            }
        };
        DialogHelper.showConfirm(this, null, null, confListener, 0);
    }

    private void deleteLink(final ShareLink link) {
        final ProgressDialog progress = showProgress(getString(R.string.loading));
        String email = credentials.userId;
        String syncKey = credentials.token;
        String deviceId = AppUtils.getAndroidId(ShareUrlActivity.this);
        // Here deviceId comes before email, an order unlike the other ComicApi calls in this
        // class.
        ComicApi.getInstance().deleteLink(link.getId(), deviceId, email, syncKey, new ComicApi.Callback<Boolean>() {

            @Override
            public void onSuccess(Boolean object) {
                // The list is not edited locally; the deleted link disappears only when the reload
                // comes back.
                progress.dismiss();
                loadShareData();
            }

            @Override
            public void onError(String message) {
                progress.dismiss();
                Toaster.showToast(message, ShareUrlActivity.this);
            }

            @Override
            public void onNoNetwork() {
                progress.dismiss();
                Toaster.showToast(R.string.no_network, ShareUrlActivity.this);
            }
        });
    }
    // endregion

    private void showSyncRequired() {
        // Hiding the FAB keeps the create-link panel out of reach until credentials exist. The
        // overlay is hidden because no fetch will run to clear it.
        linkFab.hide();
        findViewById(R.id.loading_fl).setVisibility(View.GONE);
        String message = getString(R.string.sync_before_using_share);
        // The snackbar stays until acted on. Its action starts SyncActivity with request code 1,
        // whose result onActivityResult turns into a fetch or another prompt.
        Snackbar.make(findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.sync), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(ShareUrlActivity.this, SyncActivity.class), 1);
                    }
                })
                .show();
    }
}
