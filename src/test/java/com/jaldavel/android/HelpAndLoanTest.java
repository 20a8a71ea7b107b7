/*
 * Tests the help screen, its feedback form, the loan questionnaire and several home drawer entries
 * against a local server that starts before each test. Forms are filled through their views and
 * submitted. await then pumps the main looper until the server's stored entries or a toast show
 * the outcome, and stored reads back, as a JSON array, what the server kept under a tag.
 * fromDrawer clicks the drawer row with the given item id and returns the intent that click
 * queued, which tests then build into the target activity. tearDown stops the server and clears
 * the cached main currency so that one test's locale does not carry into the next.
 */
package com.jaldavel.android;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import unnamed.AppState;
import unnamed.GoogleAccountPrefs;
import unnamed.MoneyUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The help screen's feedback form and the loan questionnaire post to the server.
 * The drawer's help, goods and about entries.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAndLoanTest {
    private static final String MAIL = "amy@example.com";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppState.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AppState.reset();
        MoneyUtils.currencyCode = null; // the main currency is cached; the next install reads its own
        MoneyUtils.cachedValue = null;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds of idling plus 10 ms sleeps. The server round trip finishes on its own
        // schedule, while toasts need the main looper, so both are given time. The final assert
        // fails the test if done never became true.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** What the server stored under the tag. */
    private JsonArray stored(String tag) {
        // A GET on /api/?tag= returns the stored entries as a JSON array, decoded from UTF-8. When
        // nothing was stored, the array has size 0, as the last test relies on.
        try (InputStream in = new URL(server.url() + "/api/?tag=" + tag).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen the home's drawer entry with this id opens. */
    public static Intent fromDrawer(int entry) {
        // Builds a new home screen for callers that need no state from an earlier one.
        return fromDrawer(Robolectric.buildActivity(RecordActivity.class).setup().get(), entry);
    }

    static Intent fromDrawer(RecordActivity home, int entry) {
        ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
        // Rows are matched by item id, not position, so ids such as 800, 460, 700 and 450 keep
        // working if the drawer's order changes. If no row matches, nothing starts and the method
        // returns null.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItemId(i) == entry) drawer.performItemClick(null, i, entry);
        }
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void aChineseInstallWithTaiwanDollarsReachesHelpAndGoodsFromTheDrawer() throws Exception {
        // The cached currency is cleared before the home opens, so it is read again under this
        // test's zh-rTW locale and comes out as TWD.
        MoneyUtils.currencyCode = null;
        MoneyUtils.cachedValue = null;
        RecordActivity home = RecordHomeTest.openHome();
        assertEquals("TWD", MoneyUtils.getCurrencyCode(unnamed.DatabaseManager.getInstance().getDatabase()));
        // Both clicks use the same home. Each getNextStartedActivity call removes one queued
        // intent, so the second call sees only the goods screen.
        assertEquals(HelpActivity.class.getName(), fromDrawer(home, 800).getComponent().getClassName());
        assertEquals(GoodActivity.class.getName(), fromDrawer(home, 460).getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionFromTheManifest() throws Exception {
        Intent toAbout = fromDrawer(RecordHomeTest.openHome(), 700);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, toAbout).setup().get();
        // The version text carries two leading spaces, and the title joins the app name and the
        // version with two spaces.
        assertEquals("  1.0", ((android.widget.TextView) about.findViewById(R.id.version_name)).getText().toString());
        assertEquals("Money Manager  1.0", about.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void feedbackFromTheHelpListReachesTheServerUnderThePickedAccount() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView list = (ListView) help.findViewById(R.id.selection1);
        // Position 5 of the help list opens the feedback form.
        list.performItemClick(null, 5, 5);
        Intent toForm = shadowOf(help).getNextStartedActivity();
        assertEquals(QuestionsActivity.class.getName(), toForm.getComponent().getClassName());

        QuestionsActivity form = Robolectric.buildActivity(QuestionsActivity.class, toForm).setup().get();
        ((EditText) form.findViewById(R.id.edit_text1)).setText("More charts please");
        ((Spinner) form.findViewById(R.id.spinnner)).setSelection(2);
        ((RadioButton) form.findViewById(R.id.radio1)).setChecked(true);
        form.findViewById(R.id.submit).performClick();

        // No account stored yet: the account picker opens; the user picks one.
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        // The picker's result carries only the account name. The form then posts and shows a
        // toast, and the wait below needs both.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, MAIL));
        await(() -> stored("FEEDBACK").size() == 1 && ShadowToast.getLatestToast() != null);

        JsonObject sent = stored("FEEDBACK").get(0).getAsJsonObject();
        assertEquals(MAIL, sent.get("mail").getAsString());
        assertEquals("More charts please", sent.get("a1").getAsString());
        // Spinner position 2 is sent as age "1", and radio1 is sent as gender "1", so sent values
        // are not the raw positions.
        assertEquals("1", sent.get("gender").getAsString());
        assertEquals("1", sent.get("age").getAsString());
        // The picked account is saved to default preferences, so a later submit would not need the
        // picker.
        assertEquals(MAIL, GoogleAccountPrefs.getGoogleMail(PreferenceManager.getDefaultSharedPreferences(form)));
    }

    @Test
    public void aLoanRequestWithinTheLimitIsAcceptedAndOneAboveItRejected() throws Exception {
        // Storing an account first skips the picker, so the submit posts right away.
        GoogleAccountPrefs.saveGoogleAccount(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), MAIL, null);
        Intent toLoan = fromDrawer(450);
        assertEquals(LoanQuestionActivity.class.getName(), toLoan.getComponent().getClassName());
        LoanQuestionActivity loan = Robolectric.buildActivity(LoanQuestionActivity.class, toLoan).setup().get();
        ((Spinner) loan.findViewById(R.id.spinnner)).setSelection(3);
        ((Spinner) loan.findViewById(R.id.area_spinnner)).setSelection(1);
        ((EditText) loan.findViewById(R.id.name)).setText("Amy Lin");
        ((EditText) loan.findViewById(R.id.phone)).setText("0912345678");
        ((RadioButton) loan.findViewById(R.id.radio1)).setChecked(true);
        // Each of the 13 groups gets its child at index 1 checked, and the stored a13 comes back
        // as "1".
        int[] groups = {R.id.q1_group, R.id.q2_group, R.id.q3_group, R.id.q4_group, R.id.q5_group, R.id.q6_group,
                R.id.q7_group, R.id.q8_group, R.id.q9_group, R.id.q10_group, R.id.q11_group, R.id.q12_group, R.id.q13_group};
        for (int id : groups) {
            RadioGroup group = (RadioGroup) loan.findViewById(id);
            group.check(group.getChildAt(1).getId());
        }
        ((android.widget.CheckBox) loan.findViewById(R.id.agree)).setChecked(true);

        // Both strings are read from resources, so the checks hold in any locale.
        String accepted = loan.getString(R.string.loan_submit_succeed);
        String rejected = loan.getString(R.string.submit_failed);
        ((EditText) loan.findViewById(R.id.amount)).setText("300000");
        loan.findViewById(R.id.submit).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(accepted, ShadowToast.getTextOfLatestToast());

        // Clearing the toast history makes the next await wait for the second toast instead of
        // passing at once on the first one.
        ShadowToast.reset();
        ((EditText) loan.findViewById(R.id.amount)).setText("9000000");
        loan.findViewById(R.id.submit).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(rejected, ShadowToast.getTextOfLatestToast());

        JsonArray sent = stored("LOAN2");
        assertEquals(2, sent.size());
        JsonObject first = sent.get(0).getAsJsonObject();
        assertEquals("Amy Lin", first.get("name").getAsString());
        assertEquals("1", first.get("a13").getAsString());
        // Age spinner position 3 is stored as "2" and area position 1 as "0", one less than the
        // position each time, like age in the feedback test.
        assertEquals("2", first.get("age").getAsString());
        assertEquals("0", first.get("area").getAsString());
        assertNotNull(first.get("type"));
        assertTrue(first.get("accepted").getAsBoolean());
    }

    @Test
    public void anUnansweredQuestionStopsTheLoanRequestAndIsNamed() {
        // Built without an intent and with no stored account, so only the form's own checks act on
        // this submit.
        LoanQuestionActivity loan = Robolectric.buildActivity(LoanQuestionActivity.class).setup().get();
        ((Spinner) loan.findViewById(R.id.spinnner)).setSelection(3);
        ((Spinner) loan.findViewById(R.id.area_spinnner)).setSelection(1);
        ((EditText) loan.findViewById(R.id.name)).setText("Amy Lin");
        ((EditText) loan.findViewById(R.id.phone)).setText("0912345678");
        ((RadioButton) loan.findViewById(R.id.radio0)).setChecked(true);
        // q3_group is left out, so question 3 is the only unanswered one.
        for (int id : new int[]{R.id.q1_group, R.id.q2_group, R.id.q4_group, R.id.q5_group, R.id.q6_group, R.id.q7_group,
                R.id.q8_group, R.id.q9_group, R.id.q10_group, R.id.q11_group, R.id.q12_group, R.id.q13_group}) {
            RadioGroup group = (RadioGroup) loan.findViewById(id);
            group.check(group.getChildAt(0).getId());
        }
        loan.findViewById(R.id.submit).performClick();

        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog message opens with the unanswered question's number in brackets, and that
        // question's label turns red.
        assertTrue(((android.widget.TextView) shown.findViewById(android.R.id.message)).getText().toString().startsWith("[3]"));
        assertEquals(android.graphics.Color.RED, ((android.widget.TextView) loan.findViewById(R.id.q3)).getCurrentTextColor());
        // No account request was started and the server stored nothing, so the submit stopped
        // inside the form.
        assertNull(shadowOf(loan).getNextStartedActivityForResult());
        assertEquals(0, stored("LOAN2").size());
    }
}
