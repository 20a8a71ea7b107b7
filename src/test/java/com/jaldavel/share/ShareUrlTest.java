/*
 * Tests the share-link list screen against the stub server. Records are saved in a project, and
 * the screen opens with no session, so its snackbar prompt runs SyncActivity. The test feeds back
 * that screen's account-picker result and waits for it to finish. shareProject() then picks a
 * project through SelectProjectWithAdActivity and waits for the new link row, which each test
 * either opens or deletes. Robolectric never delivers activity results on its own, so each
 * startActivityForResult is captured and answered with receiveResult, in the order the app made
 * the requests.
 */
package com.jaldavel.share;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.R;
import com.jaldavel.home.LaunchActivity;
import com.jaldavel.sync.SyncActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.StubServer;
import unnamed.AppState;
import unnamed.DatabaseManager;
import unnamed.Record;

import static com.jaldavel.comment.CommentsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share-link list syncs first, makes a link to a chosen project, which opens its records, and deletes a link. */
@RunWith(RobolectricTestRunner.class)
public class ShareUrlTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own stub server; tearDown stops it and clears the app state.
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
        // Uses the same fixed-size layout as ShareLinkTest.rows(); without it no row view exists
        // to be counted or clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** A record of the user's in a project, with the categories the app starts with. */
    private static void saveRecord(String project, String category, String subcategory, String amount) {
        Record record = new Record();
        record.setAmount(amount);
        record.setAmountToMain(amount);
        record.setCurrencyCode("EUR");
        record.setCategoryName(category);
        record.setSubcategoryName(subcategory);
        record.setOutPaymentName("Cash");
        // The project name is passed as the record's reference, and the picker in shareProject()
        // finds the project by that same text.
        record.setReference(project);
        record.setDate("20240105");
        record.setType(20);
        DatabaseManager.getInstance().saveRecord(record);
    }

    /** With no session the list offers "Sync": the sync screen asks for the account, syncs, shows its tip and hands back OK. */
    private static void syncFromThePrompt(ShareUrlActivity screen) throws Exception {
        // Idling first lets queued UI work run, so the snackbar's action button can be found.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowActivity.IntentForResult toSync = shadowOf(screen).getNextStartedActivityForResult();
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, toSync.intent).setup().get();
        // SyncActivity's own next request for a result is the account picker, and answering it
        // with an account name lets the sync go on.
        Intent picker = shadowOf(sync).getNextStartedActivityForResult().intent;
        shadowOf(sync).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "lee@example.com"));
        // await comes from CommentsTest and waits on the condition; here the sync screen finishing
        // marks the end of the sync.
        await(sync::isFinishing);
        String tip = sync.getString(R.string.usageTip_negative_btn_text);
        // The tip dialog is found among all dialogs shown so far by its negative button text, and
        // it must still be showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
                && tip.equals(((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString())));
        assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
        // The result is sent back with the same intent, so Robolectric can match it to the list
        // screen's request, which then goes on with the session.
        shadowOf(screen).receiveResult(toSync.intent, Activity.RESULT_OK, null);
    }

    /** Share by project: the picker lists the project and hands its key back; the new link is listed. */
    private static View shareProject(ShareUrlActivity screen, String project) throws Exception {
        // Waiting for the empty-list message means the first load has finished before a link is
        // made.
        await(() -> screen.findViewById(R.id.activity_share_url_link_empty_tv).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.activity_share_url_by_project_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SelectProjectWithAdActivity.class.getName(), pick.intent.getComponent().getClassName());
        SelectProjectWithAdActivity picker = Robolectric.buildActivity(SelectProjectWithAdActivity.class, pick.intent).setup().get();
        RecyclerView projects = list(picker, R.id.activity_select_project_rv);
        for (int i = 0; i < projects.getChildCount(); i++)
            if (project.equals(((TextView) projects.getChildAt(i)).getText().toString())) projects.getChildAt(i).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result intent carries the chosen project back to the list screen, which
        // then creates the link.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Exactly one row is expected, because each test starts with no links.
        await(() -> list(screen, R.id.activity_share_url_link_rv).getChildCount() == 1);
        View row = list(screen, R.id.activity_share_url_link_rv).getChildAt(0);
        assertEquals(project, ((TextView) row.findViewById(R.id.item_share_link_title_tv)).getText().toString());
        return row;
    }

    @Test
    public void aLinkMadeForAProjectOpensThatProjectsRecordsUnderTheirOwnCategories() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup(); // first run: main currency, accounts
        saveRecord("Lisbon Week", "Food", "Snacks", "5");
        saveRecord("Lisbon Week", "Transport", "Train", "7");
        ShareUrlActivity screen = Robolectric.buildActivity(ShareUrlActivity.class).setup().get();
        syncFromThePrompt(screen);

        // Clicking the link row starts LoadShareLinkActivity, and the test builds it from that
        // recorded intent.
        shareProject(screen, "Lisbon Week").performClick();
        LoadShareLinkActivity link = Robolectric.buildActivity(LoadShareLinkActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        await(() -> ShareLinkTest.rows(link).size() == 2);
        String rows = String.join("|", ShareLinkTest.rows(link));
        // Each row shows the category and subcategory joined by a slash, so both records must
        // appear under their own categories.
        assertTrue(rows, rows.contains("Food/Snacks") && rows.contains("Transport/Train"));
        // The summary groups by category, and the opened link draws.
        assertEquals(2, list(link, R.id.activity_load_share_link_summary_rv).getAdapter().getItemCount());
        View window = link.getWindow().getDecorView();
        // createBitmap rejects a width or height of zero, so each side is at least 1; drawing the
        // whole window only has to finish without throwing.
        window.draw(new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void deletingALinkAsksFirstThenRemovesIt() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup(); // first run: main currency, accounts
        saveRecord("Office Move", "Food", "Snacks", "5");
        ShareUrlActivity screen = Robolectric.buildActivity(ShareUrlActivity.class).setup().get();
        syncFromThePrompt(screen);

        shareProject(screen, "Office Move").findViewById(R.id.item_share_link_menu_iv).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
        // Choosing delete only opens a confirmation, so the row stays listed until the positive
        // button is pressed.
        assertEquals(1, list(screen, R.id.activity_share_url_link_rv).getChildCount());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The empty-list message comes back once the list holds no links again.
        await(() -> screen.findViewById(R.id.activity_share_url_link_empty_tv).getVisibility() == View.VISIBLE);
    }
}
