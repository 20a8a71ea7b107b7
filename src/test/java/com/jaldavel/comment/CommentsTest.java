/*
 * Tests the comment screen of a record, and provides static helpers that CommentRecordTest reuses.
 * signIn saves the MAIL account. saveRecord writes a record and reads back the hash key it was
 * given. commentAs posts a comment over HTTP as another user. await pumps the main looper until a
 * condition holds. comments reads the texts the list shows, and open builds the screen with a
 * record's extras. A test runs these in order: sign in, save a record, comment from OTHER, then
 * open the screen and await the fetched rows.
 */
package com.jaldavel.comment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.R;
import com.jaldavel.sync.SyncActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import unnamed.AppState;
import unnamed.DatabaseManager;
import unnamed.GoogleAccountPrefs;
import unnamed.GoogleSignInStandIn;
import unnamed.Record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Comments on a record, posted to and listed from the server. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    /**
     * The signed-in account that owns the saved records.
     */
    public static final String MAIL = "amy@example.com";
    /**
     * The second account that comments on MAIL's records from outside the app.
     */
    public static final String OTHER = "bob@example.com";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppState.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AppState.reset();
    }

    /** The account the app syncs with, signed in through the stand-in sign-in. */
    public static void signIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Saves MAIL with a token from GoogleSignInStandIn into the default shared preferences,
        // which is where the app looks for its synced account.
        GoogleAccountPrefs.saveGoogleAccount(PreferenceManager.getDefaultSharedPreferences(app), MAIL,
                GoogleSignInStandIn.getToken(app, MAIL, null));
    }

    /** A record of the user's; its hash key. */
    public static String saveRecord(String remark) {
        Record record = new Record();
        record.setAmount("42");
        record.setAmountToMain("42");
        record.setCurrencyCode("USD");
        record.setCategoryName("Food");
        record.setSubcategoryName("Dinner");
        record.setOutPaymentName("Cash");
        record.setDate("20240105");
        record.setRemark(remark);
        // The fixed field values only need to make a valid record; only the remark varies between
        // calls.
        record.setType(20);
        DatabaseManager.getInstance().saveRecord(record);
        // The hash key is set when the record is saved, so it is read back by remark. Remarks must
        // be unique within a test, and getString throws if no row matched.
        android.database.Cursor c = DatabaseManager.getInstance().getDatabase()
                .rawQuery("SELECT hash_key FROM record_table WHERE remark = ?", new String[]{remark});
        c.moveToFirst();
        String hash = c.getString(0);
        c.close();
        return hash;
    }

    /** Another user comments on a record of owner through the server. */
    public static void commentAs(StubServer server, String user, String owner, String recordHash, String text) throws Exception {
        // Every value is URL-encoded, because the text and the addresses hold spaces and '@'; the
        // token is made for the commenting user with no context.
        String form = "user=" + enc(user) + "&token=" + enc(GoogleSignInStandIn.getToken(null, user, null))
                + "&owner_email=" + enc(owner) + "&record_hash_key=" + enc(recordHash) + "&content=" + enc(text);
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/v1/comments/create").openConnection();
        // setDoOutput(true) makes HttpURLConnection send a POST carrying the form below.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the reply; any status other than 200
        // fails the test here, rather than later as a missing comment.
        assertEquals(200, c.getResponseCode());
    }

    private static String enc(String s) throws Exception {
        // Form encoding turns a space into '+' and '@' into "%40".
        return URLEncoder.encode(s, "UTF-8");
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds of about 10 ms, roughly 15 s. Each round runs the tasks queued on the
        // main looper, where results of background calls are delivered, and then lets those calls
        // progress.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** The comment texts the screen lists. */
    public static List<String> comments(Activity screen) {
        // The list is laid out by hand as in the other row readers, and each row's
        // android.R.id.text2 holds the comment text.
        RecyclerView list = screen.findViewById(R.id.dialog_comments_rv);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText().toString());
        }
        return texts;
    }

    /** The comments screen as a record's detail opens it. */
    public static CommentsActivity open(String recordHash) {
        // These are the extras a record's detail passes; EXTRA_RECORD_HASH_KEY picks the record
        // whose comments load.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("EXTRA_RECORD_HASH_KEY", recordHash).putExtra("EXTRA_SHOW_KEYBOARD", true);
        return Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
    }

    @Test
    public void aPostedCommentShowsInTheListBesideOthersComments() throws Exception {
        signIn();
        String hash = saveRecord("Dinner with Bob");
        // The other account's comment is posted before the screen opens, so the first fetch
        // already holds it.
        commentAs(server, OTHER, MAIL, hash, "My treat next time");
        CommentsActivity screen = open(hash);
        await(() -> comments(screen).contains("My treat next time"));

        ((EditText) screen.findViewById(R.id.dialog_comments_et)).setText("Deal!");
        // Sends the typed text; the list should then grow from one comment to two.
        screen.findViewById(R.id.dialog_comments_send_iv).performClick();
        await(() -> comments(screen).size() == 2);
        // The new comment comes after the earlier one, at index 1.
        assertEquals("Deal!", comments(screen).get(1));
        // The input is cleared once the comment is sent.
        assertEquals("", ((EditText) screen.findViewById(R.id.dialog_comments_et)).getText().toString());
        // The screen sets RESULT_OK after a comment is sent, so the opener can tell that comments
        // changed.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void withoutASyncedAccountTheScreenOffersTheSyncFirst() {
        // signIn is skipped here, so no account is synced.
        CommentsActivity screen = open(saveRecord("Lunch"));
        // Runs the queued main-looper work so the snackbar is shown before its action is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        // snackbar_action is the action button inside a Material Snackbar.
        View bar = screen.findViewById(com.google.android.material.R.id.snackbar_action);
        bar.performClick();
        // The sync screen is started for a result, so it appears among the activities started for
        // result, not among the plain starts.
        Intent sync = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
    }
}
