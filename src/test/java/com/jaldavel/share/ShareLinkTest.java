/*
 * Checks that opening a share link from its URL loads the shared project's records from the stub
 * server. The test first posts an upload as the owner, then asks the server to create a link for
 * that project and takes the link id out of the JSON reply. An ACTION_VIEW intent carrying that id
 * starts LoadShareLinkActivity, which is polled until its list shows rows. rows() is also used by
 * ShareUrlTest, which reads the same screen.
 */
package com.jaldavel.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.R;
import com.jaldavel.android.RecordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import unnamed.AppState;
import unnamed.GoogleSignInStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A share link, opened from its URL, shows the records of the project it shares. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {
    private static final String OWNER = "amy@example.com";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Every test gets its own server, which tearDown stops and clears so no state carries
        // over.
        server = AppState.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AppState.reset();
    }

    /**
     * Sends the body, fails the test unless the reply code is 200, and returns the reply body
     * decoded as UTF-8.
     */
    static String post(StubServer server, String path, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The records the screen lists. */
    static List<String> rows(LoadShareLinkActivity screen) {
        RecyclerView list = screen.findViewById(R.id.activity_load_share_link_rv);
        // A RecyclerView creates its row views only during layout, so the list is measured and
        // laid out at a fixed 1000 by 2000 before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_share_record_tv);
            // Children without the record text view are skipped, so only record rows are returned.
            if (text != null) rows.add(text.getText().toString());
        }
        return rows;
    }

    @Test
    public void aShareLinkUrlOpensTheRecordsOfItsProject() throws Exception {
        // The owner's device has synced a project with one record and a record outside it.
        String token = GoogleSignInStandIn.getToken(null, OWNER, null);
        // R1 belongs to project P1 and R2 to no project, so the shared project should show R1
        // alone.
        post(server, "/api/v2/upload/upload_data", "application/json", "{\"body\":{\"user\":\"" + OWNER + "\",\"token\":\"" + token + "\","
                + "\"project_table\":{\"insert\":[{\"hash_key\":\"P1\",\"project_name\":\"Japan trip\"}]},"
                + "\"category_table\":{\"insert\":[{\"hash_key\":\"C1\",\"category\":\"Food\"}]},"
                + "\"record_table\":{\"insert\":[{\"hash_key\":\"R1\",\"project\":\"P1\",\"category\":\"C1\",\"mount\":\"3000\","
                + "\"currency_code\":\"JPY\",\"date\":\"20240105\",\"remark\":\"Ramen\"},"
                + "{\"hash_key\":\"R2\",\"category\":\"C1\",\"mount\":\"900\",\"currency_code\":\"USD\",\"date\":\"20240101\",\"remark\":\"Rent\"}]}}}");
        // The regex replaces the whole reply with the value of its id field; the dot does not
        // match line breaks, so this works only while the reply is one line.
        String link = post(server, "/api/v1/share_links/create", "application/x-www-form-urlencoded",
                "user=" + OWNER + "&token=" + token + "&project_hash_key=P1").replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.ledger-service.example/share/" + link));
        LoadShareLinkActivity screen = Robolectric.buildActivity(LoadShareLinkActivity.class, view).setup().get();
        // Allows up to 1500 rounds of 10 ms, about 15 seconds, for the screen to fetch the shared
        // records and list them.
        for (int i = 0; i < 1500 && rows(screen).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("Japan trip", screen.getSupportActionBar().getTitle().toString());
        List<String> rows = rows(screen);
        assertEquals(1, rows.size());
        // The failure message is the row text itself, so a mismatch shows what the row actually
        // held.
        assertTrue(rows.get(0), rows.get(0).contains("Food") && rows.get(0).contains("3000") && rows.get(0).contains("Ramen"));
        // The create request set no expiry, and the screen shows N/A for it.
        assertEquals("N/A", ((TextView) screen.findViewById(R.id.activity_load_share_link_expired_time_tv)).getText().toString());

        // Opened from outside the app, Back goes to the home screen.
        screen.onBackPressed();
        // Robolectric records the started intent instead of running it, so the check is on the
        // class the intent targets.
        assertEquals(RecordActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
