/*
 * Builds a minimal subclass of the base lock screen under Robolectric, stores a password in the
 * default preferences, and checks that the second dialog button closes the screen and marks the
 * session started only when the typed text matches that password.
 */
package com.jaldavel.android;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppUtils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The lock screen, started by its intent, opens only for the password set in the settings. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /** The lock screen as the app would show it: only the icon is the subclass's. */
    public static class Lock extends BaseLockActivity {
        @Override
        protected int getDescriptionIcon() {
            return R.drawable.icon;
        }
    }

    @Test
    public void theLockOpensForTheRightPasswordOnly() {
        // commit() writes at once, so the stored password is in place before the screen is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("passwordEditTextPref", "1234").commit();
        // The flag is static and outlives earlier tests, so it is cleared first; otherwise the
        // final assertion could pass without this screen setting it.
        AppUtils.sessionStarted = false;
        // Fingerprint asked for, but no fingerprint key can be made here: the screen asks for the password.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Lock.class).putExtra("EXTRA_USE_FINGER_PRINT", true);
        Lock lock = Robolectric.buildActivity(Lock.class, intent).setup().get();
        EditText password = lock.findViewById(R.id.password);

        // The wrong password goes first on the same screen, so the test also shows that a failed
        // try leaves the screen open for another.
        password.setText("9999");
        lock.findViewById(R.id.second_dialog_button).performClick();
        assertFalse(lock.isFinishing());
        assertFalse(AppUtils.sessionStarted);

        password.setText("1234");
        lock.findViewById(R.id.second_dialog_button).performClick();
        assertTrue(lock.isFinishing());
        assertTrue(AppUtils.sessionStarted);
    }
}
