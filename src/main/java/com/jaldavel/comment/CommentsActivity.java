/*
 * Shows one record's summary line, its images and its comment thread, and lets the synced user
 * post, edit and delete comments through ComicApi. onCreate reads the record hash key and the
 * optional payment email and payment hash key from the intent. A payment hash key marks the record
 * as remote, which switches record and image lookups to the shared tables. The list is first
 * filled from CommentDatabase's cache, then loadComments refreshes it from the server, and each
 * successful post, edit or delete ends in another loadComments. Sync info from SyncHelper is
 * required; without it a snackbar offers SyncActivity, whose result (request code 1) reloads that
 * info.
 */
package com.jaldavel.comment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.jaldavel.ad.BaseAdActivity;
import com.jaldavel.android.R;
import com.jaldavel.android.ZoomImagesActivity;
import com.jaldavel.sync.SyncActivity;

import java.io.File;
import java.util.List;

import unnamed.AppUtils;
import unnamed.MoneyUtils;
import unnamed.CommentDatabase;
import unnamed.Comment;
import unnamed.CommentAdapter;
import unnamed.ComicApi;
import unnamed.DatabaseManager;
import unnamed.DimensionUtil;
import unnamed.ImageAdapter;
import unnamed.OnCommentLongClickListener;
import unnamed.OnImageClickListener;
import unnamed.PaymentPrefs;
import unnamed.Record;
import unnamed.ShareRecord;
import unnamed.SyncHelper;
import unnamed.ApiResponse;
import unnamed.Toaster;

public class CommentsActivity extends BaseAdActivity implements View.OnClickListener {

    private RecyclerView commentsRecyclerView;
    private View loadingView;
    private View editCommentLayout;
    private EditText editCommentEditText;
    private Button editCommentUpdateButton;
    private EditText commentEditText;
    private CommentAdapter commentAdapter;
    private View sendView;

    /**
     * Null for the user's own record. When set, new comments are posted under this email instead
     * of the user id, and both payment values go to every comment fetch.
     */
    private String paymentUserEmail;
    private String paymentHashKey;
    /**
     * Sync credentials read in onCreate and again after a successful sync. While null,
     * loadComments cannot be called (it dereferences this field), and long clicks show no menu.
     */
    private SyncHelper.Info databaseInfo;
    /**
     * Identifies the record whose comments are shown. It filters CommentDatabase and is the target
     * of new posts.
     */
    private String recordHashKey;

    private TextWatcher editCommentWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only non-whitespace text enables the button, so "   " keeps it disabled.
            editCommentUpdateButton.setEnabled(s.toString().trim().length() > 0);
        }
    };

    private TextWatcher commentWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Hides the send icon while the draft is blank, so a blank comment cannot be sent with
            // it.
            sendView.setVisibility(s.toString().trim().length() > 0
                    ? View.VISIBLE : View.GONE);
        }
    };

    private BroadcastReceiver commentUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only between onStart and onStop. Any ACTION_UPDATE_COMMENT local
            // broadcast triggers a reload that scrolls to the newest comment.
            loadComments(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recordHashKey = getIntent().getStringExtra("EXTRA_RECORD_HASH_KEY");
        paymentUserEmail = getIntent().getStringExtra("EXTRA_PAYMENT_USER_EMAIL");
        paymentHashKey = getIntent().getStringExtra("EXTRA_PAYMENT_HASH_KEY");

        // A payment hash key means the record belongs to shared data. The same flag picks the
        // shared tables both for the record lookup below and for the image URLs in getImagePaths.
        boolean remote = paymentHashKey != null;
        AppUtils.guard(this, getThemeStyle());
        setContentView(R.layout.activity_comments);

        Record record;
        // A record passed in the intent is used as is; otherwise it is read from the local
        // database (the shared tables for a remote record) by hash key.
        if (getIntent().getSerializableExtra("EXTRA_COMMENT_RECORD") == null) {
            record = DatabaseManager.getInstance().findRecord(recordHashKey, remote);
        } else {
            record = (Record) getIntent().getSerializableExtra("EXTRA_COMMENT_RECORD");
        }
        if (record != null) {
            ((TextView) findViewById(R.id.activity_comments_record_tv)).setText(record.getDate() + "  "
                    + record.getCategoryName() + "  " + record.getAmount() + "  " + record.getRemark());
        }

        setupImages(record, remote);

        loadBanner();
        loadingView = findViewById(R.id.loading_fl);
        editCommentLayout = findViewById(R.id.edit_comment_ll);
        editCommentEditText = (EditText) findViewById(R.id.edit_comment_et);
        editCommentUpdateButton = (Button) findViewById(R.id.edit_comment_update_btn);
        editCommentUpdateButton.setOnClickListener(this);

        // Built from the cached comments so the thread is visible before the network reload
        // finishes; loadComments later swaps in a new adapter.
        commentAdapter = new CommentAdapter(this,
                CommentDatabase.getInstance().getComments(recordHashKey), new OnCommentLongClickListener() {
            @Override
            public boolean onCommentLongClick(View view, Comment c) {
                return showCommentMenu(view, c);
            }
        });

        commentsRecyclerView = (RecyclerView) findViewById(R.id.dialog_comments_rv);
        commentsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        commentsRecyclerView.setAdapter(commentAdapter);

        commentEditText = (EditText) findViewById(R.id.dialog_comments_et);
        // Removing before adding leaves at most one copy of the watcher attached.
        commentEditText.removeTextChangedListener(commentWatcher);
        commentEditText.addTextChangedListener(commentWatcher);
        sendView = findViewById(R.id.dialog_comments_send_iv);
        sendView.setOnClickListener(this);

        databaseInfo = SyncHelper.getInfo(this);
        // Returning here also skips the keyboard request, so the snackbar is the only way forward
        // until a sync completes.
        if (databaseInfo == null) {
            showSyncRequiredSnackbar();
            return;
        }

        loadComments(false);

        // Callers can open the screen ready to type by passing EXTRA_SHOW_KEYBOARD.
        if (getIntent().getBooleanExtra("EXTRA_SHOW_KEYBOARD", false)) {
            commentEditText.requestFocus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Publishes the open record's key only while the activity is started; onStop clears it
        // again.
        MoneyUtils.commentRecordHashKey = recordHashKey;
        LocalBroadcastManager.getInstance(this).registerReceiver(commentUpdateReceiver,
                new IntentFilter("com.jaldavel.ACTION_UPDATE_COMMENT"));
    }

    @Override
    public void onStop() {
        MoneyUtils.commentRecordHashKey = null;
        // Pairs with the registration in onStart, so broadcasts are never delivered to a stopped
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commentUpdateReceiver);
        super.onStop();
    }

    private void showSyncRequiredSnackbar() {
        String message = getString(R.string.sync_before_using_comments);
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.sync), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Request code 1 is matched in onActivityResult, which either reloads the
                        // sync info or shows this snackbar again.
                        startActivityForResult(
                                new Intent(CommentsActivity.this, SyncActivity.class),
                                1);
                    }
                });
        snackbar.show();
    }

    private void setupImages(final Record record, final boolean remote) {
        String[] images = getImagePaths(record, remote);
        RecyclerView rv = (RecyclerView) findViewById(R.id.activity_comments_image_rv);
        // An empty image array hides the image strip entirely.
        if (images.length > 0) {
            rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            rv.setAdapter(new ImageAdapter(images, new OnImageClickListener() {
                @Override
                public void onImageClick(int position) {
                    // The zoom screen gets the index of the tapped image and a freshly built path
                    // array from the same record, so both lists line up.
                    Intent intent = new Intent(CommentsActivity.this,
                            ZoomImagesActivity.class);
                    intent.putExtra("EXTRA_INT_IMAGE_INDEX", position);
                    intent.putExtra("EXTRA_STRING_ARRAY_IMAGE_PATH", getImagePaths(record, remote));
                    startActivity(intent);
                }
            }));
        } else {
            rv.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one path per image from one of three sources: the image URLs of a share-link record,
     * the shared image table's URL for a remote record's image key, or the local photo file.
     */
    private String[] getImagePaths(final Record record, final boolean remote) {
        if (record instanceof ShareRecord) {
            String[] images = ((ShareRecord) record).getImages();
            String[] paths = new String[images.length];
            for (int i = 0; i < images.length; i++) {
                // Image entries of a share record carry the $url1 token, which is replaced with a
                // fixed storage host prefix to form a full URL.
                paths[i] = images[i].replace("$url1",
                        "https://s3-ap-northeast-1.amazonaws.com");
            }
            return paths;
        } else {
            if (remote) {
                String[] names = imageKeys(record);
                String[] paths = new String[names.length];
                for (int i = 0; i < names.length; i++) {
                    // Each image key is resolved to a URL through the shared image table, then
                    // gets the same token substitution as share records.
                    String path = DatabaseManager.getSharedImageUrl(
                            DatabaseManager.getInstance().getDatabase(), names[i]);
                    paths[i] = path.replace("$url1",
                            "https://s3-ap-northeast-1.amazonaws.com");
                }
                return paths;
            } else {
                // A local image key names a JPEG in AppUtils.photosDir; for example, key "abc"
                // becomes photosDir/abc.jpg.
                String[] paths = imageKeys(record);
                String[] files = new String[paths.length];
                for (int i = 0; i < paths.length; i++) {
                    files[i] = new File(AppUtils.photosDir, paths[i] + ".jpg").getPath();
                }
                return files;
            }
        }
    }

    /**
     * A record holds at most one image, keyed by its image key; none when the record is unknown.
     */
    private static String[] imageKeys(Record record) {
        return record == null || record.getReceiptRef() == null ? new String[0]
                : new String[]{record.getReceiptRef()};
    }

    @Override
    public void onBackPressed() {
        // Back first slides the edit panel away. isShown is false once hideEditPanel has made the
        // panel INVISIBLE, so a second press leaves normally.
        if (editCommentLayout.isShown()) {
            hideEditPanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // Both the send icon and the update button land here. The update button's tag holds the
        // comment that startEditing stored.
        switch (view.getId()) {
            case R.id.dialog_comments_send_iv:
                sendComment();
                break;
            case R.id.edit_comment_update_btn:
                Comment comment = (Comment) view.getTag();
                updateComment(comment);
                break;
        }
    }

    /**
     * Returns true in every case, so the long click is consumed even when no menu appears: there
     * is no sync info, or the comment belongs to another user.
     */
    private boolean showCommentMenu(View view, final Comment comment) {
        if (databaseInfo == null) {
            return true;
        }

        // Only the author of a comment may edit or delete it
        if (comment.getUserKey().equals(databaseInfo.userId)) {
            PopupMenu menu = new PopupMenu(this, view);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.comments_dialog_edit) {
                        startEditing(comment);
                        return true;
                    } else if (menuItem.getItemId() == R.id.comments_dialog_delete) {
                        deleteComment(comment);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            menu.inflate(R.menu.activity_comments);
            menu.show();
        }

        return true;
    }

    private void startEditing(final Comment comment) {
        // The button starts disabled, and the watcher is detached while the old text is filled in.
        // afterTextChanged therefore does not fire, and the button stays off until the user
        // actually edits the text.
        editCommentUpdateButton.setEnabled(false);
        editCommentUpdateButton.setTag(comment);

        editCommentEditText.removeTextChangedListener(editCommentWatcher);
        editCommentEditText.setText(comment.getText());
        editCommentEditText.addTextChangedListener(editCommentWatcher);

        // Places the cursor after the last character of the prefilled text.
        editCommentEditText.setSelection(editCommentEditText.length());

        showEditPanel();
    }

    private void sendComment() {
        // Reads fresh sync info instead of the databaseInfo field, so a sync done in the meantime
        // is used.
        final SyncHelper.Info info = SyncHelper.getInfo(this);
        if (info == null) {
            Toaster.showToast(R.string.need_sync_database_first, this);
            return;
        }
        final ProgressDialog dialog = showProgress(getString(R.string.loading));
        String body = commentEditText.getText().toString();
        // For a remote record the payment email is sent in place of the user id as the second
        // argument. On success the draft is cleared and the reload scrolls to the new comment at
        // the bottom. A result that is not ok only closes the dialog.
        ComicApi.getInstance().postComment(info.userId,
                paymentUserEmail == null ? info.userId : paymentUserEmail, info.token,
                AppUtils.getAndroidId(this), recordHashKey, body,
                new ComicApi.Callback<ApiResponse>() {
                    @Override
                    public void onSuccess(ApiResponse result) {
                        dialog.dismiss();
                        if (result.isOk()) {
                            commentEditText.setText("");
                            hideKeyboard();
                            loadComments(true);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        dialog.dismiss();
                        Toaster.showToast(message, CommentsActivity.this);
                    }

                    @Override
                    public void onNoNetwork() {
                        dialog.dismiss();
                        showNoNetworkMessage();
                    }
                });
    }

    private void updateComment(final Comment comment) {
        final SyncHelper.Info info = SyncHelper.getInfo(this);
        if (info == null) {
            Toaster.showToast(R.string.need_sync_database_first, this);
            return;
        }
        final ProgressDialog dialog = showProgress("Updating...");
        String body = editCommentEditText.getText().toString();
        // Unlike sendComment, both user arguments are the user id, even for remote records. On
        // success the panel closes and the list reloads without scrolling, so the edited comment
        // stays in view.
        ComicApi.getInstance().updateComment(info.userId, info.userId, info.token,
                AppUtils.getAndroidId(this), comment.getId(), body,
                new ComicApi.Callback<ApiResponse>() {
                    @Override
                    public void onSuccess(ApiResponse result) {
                        dialog.dismiss();
                        if (result.isOk()) {
                            hideKeyboard();
                            hideEditPanel();
                            loadComments(false);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        dialog.dismiss();
                        Toaster.showToast(message, CommentsActivity.this);
                    }

                    @Override
                    public void onNoNetwork() {
                        dialog.dismiss();
                        showNoNetworkMessage();
                    }
                });
    }

    private void deleteComment(final Comment comment) {
        final SyncHelper.Info info = SyncHelper.getInfo(this);
        if (info == null) {
            Toaster.showToast(R.string.need_sync_database_first, this);
            return;
        }
        final ProgressDialog dialog = showProgress("Deleting...");
        // This call reports a plain Boolean. On true, the draft in the main input is cleared as
        // well, before reloading. The dialog is closed after the reload has been started.
        ComicApi.getInstance().deleteComment(info.userId, info.userId, info.token,
                AppUtils.getAndroidId(this), comment.getId(), new ComicApi.Callback<Boolean>() {

                    @Override
                    public void onSuccess(Boolean result) {
                        if (result) {
                            commentEditText.setText("");
                            hideKeyboard();
                            loadComments(false);
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(String message) {
                        dialog.dismiss();
                        Toaster.showToast(message, CommentsActivity.this);
                    }

                    @Override
                    public void onNoNetwork() {
                        dialog.dismiss();
                        showNoNetworkMessage();
                    }
                });
    }

    private void loadComments(final boolean scrollToBottom) {
        loadingView.setVisibility(View.VISIBLE);
        // The request is not tied to recordHashKey. The whole returned list replaces
        // CommentDatabase, and the adapter shows only the entries for this record. PaymentPrefs
        // supplies a value for the payment context and is saved again after each success.
        ComicApi.getInstance().getComments(databaseInfo.userId, databaseInfo.token,
                AppUtils.getAndroidId(this),
                PaymentPrefs.get(this, paymentUserEmail, paymentHashKey),
                paymentUserEmail, paymentHashKey,
                new ComicApi.Callback<List<Comment>>() {
                    @Override
                    public void onSuccess(List<Comment> comments) {
                        // Any non-empty response marks comments as changed and sets RESULT_OK for
                        // the calling activity, even when none of the comments belong to this
                        // record.
                        if (comments.size() > 0) {
                            MoneyUtils.commentsChanged = true;
                            setResult(RESULT_OK);
                        }
                        CommentDatabase db = CommentDatabase.getInstance();
                        db.setComments(comments);
                        PaymentPrefs.save(CommentsActivity.this, paymentUserEmail,
                                paymentHashKey);
                        commentAdapter = new CommentAdapter(
                                CommentsActivity.this,
                                db.getComments(recordHashKey),
                                new OnCommentLongClickListener() {
                                    @Override
                                    public boolean onCommentLongClick(View view, Comment c) {
                                        return showCommentMenu(view, c);
                                    }
                                });
                        // A new adapter replaces the old one rather than updating it. Any scroll
                        // position is lost unless scrollToBottom moves to the last item.
                        commentsRecyclerView.setAdapter(commentAdapter);
                        loadingView.setVisibility(View.GONE);
                        if (scrollToBottom) {
                            commentsRecyclerView.scrollToPosition(
                                    commentAdapter.getItemCount() - 1);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Toaster.showToast(message, CommentsActivity.this);
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNoNetwork() {
                        // A lost network during a reload only hides the spinner; unlike the send,
                        // edit and delete paths, no message is shown.
                        loadingView.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful sync reloads the credentials and rebuilds the list from the cache, but does
        // not fetch from the server. A cancelled sync brings the snackbar back.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                databaseInfo = SyncHelper.getInfo(this);
                commentAdapter = new CommentAdapter(this,
                        CommentDatabase.getInstance().getComments(recordHashKey),
                        new OnCommentLongClickListener() {
                            @Override
                            public boolean onCommentLongClick(View view, Comment c) {
                                return showCommentMenu(view, c);
                            }
                        });
                commentsRecyclerView.setAdapter(commentAdapter);
            } else if (resultCode == RESULT_CANCELED) {
                showSyncRequiredSnackbar();
            }
        }
    }

    private void showEditPanel() {
        // Starts the panel one full width to the right, then slides it to translationX 0 over 200
        // ms. The keyboard opens only once the animation ends, when the field is in place.
        editCommentLayout.setX(editCommentLayout.getWidth());
        editCommentLayout.setVisibility(View.VISIBLE);
        editCommentLayout.animate()
                .translationX(0)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        DimensionUtil.showKeyboard(CommentsActivity.this,
                                editCommentEditText);
                    }
                })
                .start();
    }

    private void hideEditPanel() {
        // Slides the panel one width to the right, then makes it INVISIBLE rather than GONE.
        // INVISIBLE keeps the view laid out, so getWidth still returns its width for the next
        // showEditPanel offset.
        editCommentLayout.animate()
                .translationX(editCommentLayout.getWidth())
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        editCommentLayout.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
    }

    private void showNoNetworkMessage() {
        Toaster.showToast(R.string.no_network, this);
    }
}
