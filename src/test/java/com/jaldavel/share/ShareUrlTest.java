package com.jaldavel.share;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.R;
import com.jaldavel.comment.CommentsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;
import unnamed.AppState;
import unnamed.DatabaseManager;
import unnamed.GoogleSignInStandIn;

import static com.jaldavel.comment.CommentsTest.MAIL;
import static com.jaldavel.comment.CommentsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 17: the share-link list makes a link to a chosen project, and the link opens its records. */
@RunWith(RobolectricTestRunner.class)
public class ShareUrlTest {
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

    /** The list laid out, so that its rows exist. */
    private static RecyclerView list(Activity screen, int id) {
        RecyclerView list = screen.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    @Test
    public void aLinkMadeForAProjectOpensThatProjectsRecords() throws Exception {
        // The user has synced a project with one record and has it on this device.
        CommentsTest.signIn();
        String token = GoogleSignInStandIn.getToken(null, MAIL, null);
        ShareLinkTest.post(server, "/api/v2/upload/upload_data", "application/json", "{\"body\":{\"user\":\"" + MAIL + "\",\"token\":\"" + token + "\","
                + "\"project_table\":{\"insert\":[{\"hash_key\":\"P1\",\"project_name\":\"Japan trip\"}]},"
                + "\"category_table\":{\"insert\":[{\"hash_key\":\"C1\",\"category\":\"Food\"}]},"
                + "\"record_table\":{\"insert\":[{\"hash_key\":\"R1\",\"project\":\"P1\",\"category\":\"C1\",\"mount\":\"3000\","
                + "\"currency_code\":\"JPY\",\"date\":\"20240105\",\"remark\":\"Ramen\"}]}}}");
        DatabaseManager.getInstance().getDatabase().execSQL(
                "INSERT INTO project_table (project_name, hash_key, hidden, order_no) VALUES ('Japan trip', 'P1', 0, 1)");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareUrlActivity.class);
        ShareUrlActivity screen = Robolectric.buildActivity(ShareUrlActivity.class, intent).setup().get();
        await(() -> screen.findViewById(R.id.activity_share_url_link_empty_tv).getVisibility() == View.VISIBLE);

        // Share by project: the picker lists the project and hands its key back.
        screen.findViewById(R.id.activity_share_url_by_project_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SelectProjectWithAdActivity.class.getName(), pick.intent.getComponent().getClassName());
        SelectProjectWithAdActivity picker = Robolectric.buildActivity(SelectProjectWithAdActivity.class, pick.intent).setup().get();
        RecyclerView projects = list(picker, R.id.activity_select_project_rv);
        assertEquals("Japan trip", ((TextView) projects.getChildAt(0)).getText().toString());
        projects.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // The new link is listed; tapping it opens the project's records.
        await(() -> list(screen, R.id.activity_share_url_link_rv).getChildCount() == 1);
        View row = list(screen, R.id.activity_share_url_link_rv).getChildAt(0);
        assertEquals("Japan trip", ((TextView) row.findViewById(R.id.item_share_link_title_tv)).getText().toString());
        row.performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        LoadShareLinkActivity link = Robolectric.buildActivity(LoadShareLinkActivity.class, open).setup().get();
        await(() -> !ShareLinkTest.rows(link).isEmpty());
        assertTrue(ShareLinkTest.rows(link).get(0), ShareLinkTest.rows(link).get(0).contains("Ramen"));
    }
}
