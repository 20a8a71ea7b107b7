/*
 * Walks the app's start from the launcher, following each started intent by hand and building the
 * next activity from it, then checks the first run's intro and message on the home screen and the
 * password lock placed in front of it. The started helper idles the main looper and drains the
 * activity's queue of started intents, which is why each check for a screen comes only after the
 * step that should open it. App state, preferences included, is reset after each test.
 */
package com.jaldavel.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldavel.android.AboutUsActivity;
import com.jaldavel.android.Main;
import com.jaldavel.android.R;
import com.jaldavel.android.RecordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher, the first run's messages, the lock and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        AppState.reset();
    }

    /** The screen the activity opened, of the given class, or null. */
    private static Intent started(android.app.Activity activity, Class<?> screen) {
        // Idling first lets startActivity calls posted to the main thread reach the queue before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes the intent it returns, so intents for other screens are dropped during
        // the search and a later call only sees starts made after this one.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        return null;
    }

    @Test
    public void freshInstallGoesFromTheLauncherThroughMainToTheRecordsHome() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The launcher hands over to Main and finishes, so it does not stay behind the screens it
        // starts.
        assertTrue(launch.isFinishing());
        Intent toMain = started(launch, Main.class);
        assertNotNull(toMain);
        Main main = Robolectric.buildActivity(Main.class, toMain).setup().get();
        Intent toHome = started(main, RecordActivity.class);
        assertNotNull(toHome);
        RecordActivity home = Robolectric.buildActivity(RecordActivity.class, toHome).setup().get();
        // The home, which stays, opens the intro and shows the upgrade message.
        assertNotNull(started(home, AboutUsActivity.class));
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        // The dialog's context may be wrapped, for example by a theme, so wrappers are peeled off
        // until the activity that owns the dialog is reached.
        Context on = message.getContext();
        while (!(on instanceof Activity)) on = ((ContextWrapper) on).getBaseContext();
        assertSame(home, on);
        assertEquals(home.getString(R.string.upgrade_message), ((TextView) message.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void lockRefusesAWrongPasswordAndOpensTheHomeWithTheRightOne() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("lockWithPassword", true).putString("passwordEditTextPref", "1234").commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // With the lock on, Main shows the password dialog instead of opening the home.
        assertNull(started(main, RecordActivity.class));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        findEdit(dialog).setText("9999");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idled so that whatever the click posted, the toast included, has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.password_fail), ShadowToast.getTextOfLatestToast());
        assertNull(started(main, RecordActivity.class));

        // After a refused password a new dialog is the latest one, and the second try is typed
        // into it.
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        findEdit(again).setText("1234");
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull(started(main, RecordActivity.class));
    }

    private static EditText findEdit(AlertDialog dialog) {
        // The password field is the first child of the dialog's custom view.
        android.view.ViewGroup content = (android.view.ViewGroup) shadowOf(dialog).getView();
        return (EditText) content.getChildAt(0);
    }
}
