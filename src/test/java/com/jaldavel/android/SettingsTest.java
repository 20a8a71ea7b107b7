/*
 * Drives the settings screen under Robolectric the way a user would. Each test reaches
 * SettingsActivity through the home drawer, taps preference rows by key and answers the dialogs
 * they open. It then checks shared preferences, the database or the next screen started. The
 * helpers click, press and pick each idle the main looper after acting, so a dialog, toast or
 * preference write caused by a tap exists before the next step reads it. After every test, app
 * state and the cached main currency are cleared, so the tests may run in any order.
 */
package com.jaldavel.android;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import unnamed.AppState;
import unnamed.DatabaseManager;
import unnamed.MoneyUtils;
import unnamed.RecordSyncDb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (lock, main currency, first days, colour, budget alert, server URL). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() throws Exception {
        // AppState.reset and both MoneyUtils static caches are cleared after each test, so nothing
        // one test stores leaks into the next.
        AppState.reset();
        MoneyUtils.currencyCode = null; // the main currency is cached; the next install reads its own
        MoneyUtils.cachedValue = null;
    }

    /** Opens the settings as the home screen's drawer does. */
    static SettingsActivity openSettings() {
        // A fresh, fully set-up RecordActivity serves as the home, and the overload below does the
        // navigation.
        return openSettings(Robolectric.buildActivity(RecordActivity.class).setup().get());
    }

    /**
     * Takes an already running home, so tests that prepare the home another way, such as
     * RecordHomeTest.openHome, reuse the same drawer navigation.
     */
    static SettingsActivity openSettings(RecordActivity home) {
        while (shadowOf(home).getNextStartedActivity() != null) ; // the first run's intro is done with
        // Every drawer row is scanned, and the one whose item id is 600 is clicked, with 600 also
        // passed as the click's id.
        ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItemId(i) == 600) drawer.performItemClick(null, i, 600);
        }
        // The click only records an intent in the shadow. The settings activity is then built from
        // that intent, so any extras the home put in it arrive too.
        Intent toSettings = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), toSettings.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
    }

    /** Taps the settings row with this key, as the list does. */
    static void click(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    static AlertDialog latest() {
        // The newest dialog is cast to the support AlertDialog; a dialog of another class makes
        // the cast throw ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        // The button constant (BUTTON_POSITIVE, BUTTON_NEGATIVE, ...) selects the button, and the
        // idle that follows lets its listener's toast, next dialog or write happen.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pick(AlertDialog dialog, int position) {
        // Clicks an entry of the dialog's list, passing the position as both position and id.
        dialog.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void typePasswords(Dialog dialog, String first, String second) {
        ((EditText) dialog.findViewById(R.id.editText_password)).setText(first);
        ((EditText) dialog.findViewById(R.id.editText_password_confirm)).setText(second);
    }

    @Test
    public void turningTheLockOnMakesMainAskForThatPassword() {
        SettingsActivity settings = openSettings();
        click(settings, "lockWithPassword");
        AlertDialog passwords = latest();
        // Both fields hold the same text, so the positive button accepts the password.
        typePasswords(passwords, "4321", "4321");
        press(passwords, AlertDialog.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.password_saved), ShadowToast.getTextOfLatestToast());
        press(latest(), AlertDialog.BUTTON_NEGATIVE); // no recovery e-mail
        assertTrue(((CheckBoxPreference) settings.getPreferenceManager().findPreference("lockWithPassword")).isChecked());

        // Once the lock is on, a fresh Main must start nothing yet. It first shows a framework
        // AlertDialog asking for the password.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The question dialog's view is a ViewGroup, and its first child is the field the password
        // is typed into.
        android.view.ViewGroup content = (android.view.ViewGroup) shadowOf(ask).getView();
        ((EditText) content.getChildAt(0)).setText("4321");
        // The typed password is confirmed with the negative button, and only after that does Main
        // start RecordActivity.
        ask.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordsThatDoNotMatchLeaveTheLockOff() {
        SettingsActivity settings = openSettings();
        click(settings, "lockWithPassword");
        AlertDialog passwords = latest();
        // 4321 and 4322 differ only in the last digit, which is enough for the positive button to
        // reject them.
        typePasswords(passwords, "4321", "4322");
        press(passwords, AlertDialog.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
        assertNotNull(latest().findViewById(R.id.editText_password)); // asked again
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // The failed attempt must write neither the lock flag nor a stored password.
        assertFalse(prefs.getBoolean("lockWithPassword", false));
        assertNull(prefs.getString("passwordEditTextPref", null));
    }

    @Test
    public void mainCurrencyFirstDayOfWeekAndStartDayOfMonthAreKept() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, "MAIN_CURRENCY_KEY");
        android.app.AlertDialog currencies = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = (ListView) currencies.findViewById(R.id.currencylist);
        ImageView flag = (ImageView) list.getAdapter().getView(3, null, list).findViewById(R.id.imageView);
        assertNotNull(((BitmapDrawable) flag.getDrawable()).getBitmap()); // the flag_icon asset is read
        // The expected code is read from the same index 3 of DatabaseManager's currency list, so
        // the dialog's rows follow that list's order.
        String code = DatabaseManager.getInstance().getAllCurrencies()[3].getEndpoint();
        list.performItemClick(null, 3, 3);
        // Saving the main currency finishes off the main thread. The loop polls up to 100 times at
        // 50 ms, about 5 seconds, and a timeout then shows up as a mismatch in the assertion
        // below.
        for (int i = 0; i < 100 && !code.equals(MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(code, MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase()));

        click(settings, "firstDayOfWeekKey");
        pick(latest(), 1);
        click(settings, "startDayOfMonthKey");
        AlertDialog startDay = latest();
        // Starting from 1, four taps of the right arrow give the 5 expected below.
        for (int i = 0; i < 4; i++) startDay.findViewById(R.id.right_btn).performClick();
        press(startDay, AlertDialog.BUTTON_POSITIVE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // The getInt defaults (0 and 1) differ from the expected values, so a pick that was never
        // written fails here.
        assertEquals(1, prefs.getInt("FIRST_DAY_OF_WEEK_KEY", 0));
        assertEquals(5, prefs.getInt("START_DAY_OF_MONTH_KEY", 1));
    }

    @Test
    public void aPickedColourIsKeptAndColoursTheNextScreen() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, "actionBarColor");
        // The colour row starts ColorPickerActivity instead of opening a dialog.
        Intent toPicker = shadowOf(settings).getNextStartedActivity();
        assertEquals(ColorPickerActivity.class.getName(), toPicker.getComponent().getClassName());
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, toPicker).setup().get();
        ListView colours = (ListView) picker.findViewById(R.id.ListView);
        // The picker's adapter items are the colour ints themselves. Item 2 is read before the
        // click, so the expected value comes from the list.
        int colour = (Integer) colours.getAdapter().getItem(2);
        colours.performItemClick(null, 2, 2);

        // The pick is stored twice: as an int in shared preferences, and as its decimal string in
        // RecordSyncDb under ACTION_BAR_COLOR_INT_STR.
        assertEquals(colour, PreferenceManager.getDefaultSharedPreferences(picker).getInt("ACTION_BAR_COLOR", 0));
        assertEquals(String.valueOf(colour),
                RecordSyncDb.getPref("ACTION_BAR_COLOR_INT_STR", DatabaseManager.getInstance().getDatabase()).name);
        // A second settings screen, opened after the pick, must paint its action bar with the
        // colour when it is created.
        SettingsActivity again = openSettings();
        // The action bar container paints its primary background through a wrapper drawable.
        java.lang.reflect.Field primary = android.support.v7.widget.ActionBarContainer.class.getDeclaredField("mBackground");
        // mBackground is private, so reflection is needed to read it.
        primary.setAccessible(true);
        assertEquals(colour, ((ColorDrawable) primary.get(again.findViewById(R.id.action_bar_container))).getColor());
    }

    @Test
    public void theBudgetAlertRowShowsTheThresholdAndFollowsTheBudgetScreen() throws Exception {
        SettingsActivity settings = openSettings(RecordHomeTest.openHome());
        Preference alert = settings.getPreferenceManager().findPreference("lowAlertKey");
        // Before any change, the title reads the 50% threshold.
        assertEquals("Alert when 50% of the budget is left", alert.getTitle().toString());
        click(settings, "lowAlertKey");
        assertEquals(BudgetManagementActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The budget screen's threshold dialog stores the new value; back in settings the row shows it.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putFloat("BUDGET_THRESHOLD_KEY", 30).commit();
        // Pausing and resuming through the instrumentation makes the screen rebuild the row's
        // title, so the 30 just stored shows as 30%.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
        assertEquals("Alert when 30% of the budget is left", alert.getTitle().toString());
    }

    /** README: in a debuggable build the server setting is the Settings row "Server URL". */
    @Test
    public void inADebuggableBuildTheServerUrlRowPointsTheAppAtTheStandIn() throws Exception {
        // Robolectric's package info can be changed, so setting FLAG_DEBUGGABLE on it makes the
        // app act as a debuggable build. The finally block clears the flag again so later tests
        // see a plain build.
        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        StubServer server = StubServer.start(0);
        try {
            SettingsActivity settings = openSettings(RecordHomeTest.openHome());
            click(settings, "SERVER_URL_KEY");
            AlertDialog input = latest();
            ((EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(input, "mAlert"), "mView")).setText(server.url());
            press(input, AlertDialog.BUTTON_POSITIVE);
            // The row's summary must echo the typed URL. A USD to TWD rate fetch then returns the
            // server's 32, which shows the app now uses the typed address.
            assertEquals(server.url(), settings.getPreferenceManager().findPreference("SERVER_URL_KEY").getSummary().toString());
            assertEquals("32", MoneyUtils.fetchExchangeRate("USD", "TWD"));
        } finally {
            server.stop();
            info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }
}
