/*
 * Drives the app's push handlers the way a push service would, by handing a data map straight to
 * the Huawei or Firebase messaging service and then running the main looper. A comment push is
 * checked three ways: the notification it raises, where tapping that notification leads, and, when
 * the record's comments are already on screen, a refreshed list with no notification. A sync push
 * is checked by uploading a row to the stub server as another device would, then polling the local
 * database until the row arrives. Each test gets a fresh server and a signed-in account, and the
 * shared app state is reset afterwards.
 */
package com.jaldavel.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.huawei.hms.push.RemoteMessage;
import com.jaldavel.android.RecordActivity;
import com.jaldavel.comment.CommentsActivity;

import org.json.JSONObject;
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
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.StubServer;
import unnamed.AppState;
import unnamed.DatabaseManager;
import unnamed.GoogleSignInStandIn;

import static com.jaldavel.comment.CommentsTest.MAIL;
import static com.jaldavel.comment.CommentsTest.OTHER;
import static com.jaldavel.comment.CommentsTest.await;
import static com.jaldavel.comment.CommentsTest.commentAs;
import static com.jaldavel.comment.CommentsTest.comments;
import static com.jaldavel.comment.CommentsTest.open;
import static com.jaldavel.comment.CommentsTest.saveRecord;
import static com.jaldavel.comment.CommentsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Huawei push messages: a new comment and a sync request; the same comment through Firebase. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A new stub server for every test; tearDown stops it and resets AppState, so no test sees
        // another's records, comments or account.
        server = AppState.startServer();
        signIn();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AppState.reset();
    }

    private static void push(JSONObject data) {
        // Creates the service through Robolectric so its lifecycle has run, then calls its receive
        // handler directly with the data map as JSON text.
        Robolectric.setupService(MyHuaweiMessagingService.class).onMessageReceived(new RemoteMessage(data.toString()));
        // Robolectric's main looper is paused, so work the handler posts to the main thread, such
        // as showing the notification or refreshing an open screen, only runs once it is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject commentPush(String recordHash, String text) throws Exception {
        // The comment is written by OTHER on a record whose owner is MAIL, so it arrives as
        // someone else's comment on that account's record.
        return new JSONObject().put("push_comment", "true").put("comment_mail", OTHER).put("comment_user_name", "Bob")
                .put("comment_content", text).put("record_hash_key", recordHash).put("owner_mail", MAIL);
    }

    private static List<Notification> notifications() {
        // Lists every notification posted so far; the tests take the last entry as the one the
        // latest push raised, and an empty list means none was raised.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aCommentPushRaisesANotificationThatOpensTheRecordsComments() throws Exception {
        String hash = saveRecord("Dinner with Bob");
        // The comment is put on the server first, so the comments screen built from the
        // notification's intent has it to load.
        commentAs(server, OTHER, MAIL, hash, "My treat next time");
        push(commentPush(hash, "My treat next time"));

        Notification shown = notifications().get(notifications().size() - 1);
        assertEquals("My treat next time", shown.extras.getString(Notification.EXTRA_TEXT));
        // A notification needs a registered channel to be shown on current Android versions, so
        // the channel must exist in the manager and not only be named.
        assertTrue(shown.getChannelId() != null && ((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(shown.getChannelId()) != null);
        // The content intent holds two intents: the record screen first and the comments screen on
        // top, so leaving the comments returns to the record.
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(RecordActivity.class.getName(), opens[0].getComponent().getClassName());
        Intent toComments = opens[1];
        assertEquals(CommentsActivity.class.getName(), toComments.getComponent().getClassName());
        // Building the comments screen from the saved intent shows that the intent alone is enough
        // to reach that record's comments.
        CommentsActivity screen = Robolectric.buildActivity(CommentsActivity.class, toComments).setup().get();
        await(() -> comments(screen).contains("My treat next time"));
    }

    @Test
    public void aFirebaseCommentPushRaisesTheSameNotification() throws Exception {
        String hash = saveRecord("Dinner with Bob");
        // No comment is put on the server here, because this test stops at the notification and
        // never opens the comments.
        JSONObject data = commentPush(hash, "See you Friday");
        com.google.firebase.messaging.RemoteMessage.Builder message = new com.google.firebase.messaging.RemoteMessage.Builder("push@example.com");
        // Copies every key of the same map into the Firebase message's data, so both services get
        // identical input and must produce the same notification.
        for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            message.addData(key, data.getString(key));
        }
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = notifications().get(notifications().size() - 1);
        // The title is the commenter's name, sent as comment_user_name.
        assertEquals("Bob", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See you Friday", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent toComments = shadowOf(shown.contentIntent).getSavedIntents()[1];
        assertEquals(CommentsActivity.class.getName(), toComments.getComponent().getClassName());
        assertEquals(hash, toComments.getStringExtra("EXTRA_RECORD_HASH_KEY"));
    }

    @Test
    public void withTheRecordsCommentsOpenAPushRefreshesTheListInstead() throws Exception {
        String hash = saveRecord("Dinner with Bob");
        CommentsActivity screen = open(hash);
        // Waiting for the loading overlay to go makes the screen's first load finish before the
        // new comment exists, so the comment can only appear through the push's refresh.
        await(() -> screen.findViewById(com.jaldavel.android.R.id.loading_fl).getVisibility() != android.view.View.VISIBLE);
        commentAs(server, OTHER, MAIL, hash, "Thanks!");
        push(commentPush(hash, "Thanks!"));

        await(() -> comments(screen).contains("Thanks!"));
        // With the record's comments already showing, the push updates the list and raises no
        // notification.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aSyncPushDownloadsWhatAnotherDeviceOfTheAccountSynced() throws Exception {
        Robolectric.buildActivity(com.jaldavel.home.LaunchActivity.class).setup(); // the app has been opened once
        // The row as the other device's sync sends it (RecordSyncer's record keys).
        JSONObject row = new JSONObject().put("hash_key", "TABLET1").put("mount", "18").put("amount_to_main", "18")
                .put("currency_code", "USD").put("date", "20240106").put("remark", "Typed on the tablet")
                .put("update_time", "2024-01-06 10:00:00").put("record_time", "10:00").put("status", "0");
        // Every remaining record key is sent as an explicit JSON null, so the row carries each key
        // of a full synced row.
        for (String key : new String[]{"category", "sub_category", "in_payment", "out_payment", "payee", "project", "period",
                "in_currency", "in_amount", "out_currency", "out_amount", "fee", "receipt_num"}) {
            row.put(key, JSONObject.NULL);
        }
        // The upload is made for MAIL with a token for MAIL.
        String body = new JSONObject().put("body", new JSONObject().put("user", MAIL).put("token", GoogleSignInStandIn.getToken(null, MAIL, null))
                .put("record_table", new JSONObject().put("insert", new org.json.JSONArray().put(row)))).toString();
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/v2/upload/upload_data").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // A 200 confirms the server accepted the row before the push is sent, so the download the
        // push starts has something to fetch.
        assertEquals(200, c.getResponseCode());

        push(new JSONObject().put("push_sync", "true").put("reason", "other_device"));
        // Polls until exactly one local row has the uploaded hash key; the cursor is closed on
        // every try, so repeated polls leave none open.
        await(() -> {
            Cursor cursor = DatabaseManager.getInstance().getDatabase()
                    .rawQuery("SELECT count(*) FROM record_table WHERE hash_key = 'TABLET1'", null);
            cursor.moveToFirst();
            boolean there = cursor.getInt(0) == 1;
            cursor.close();
            return there;
        });
    }
}
