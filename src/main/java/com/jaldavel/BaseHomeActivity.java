package com.jaldavel;

import android.app.Activity;

/**
 * Base of the entry screen that can request the password-recovery mail (RecoveryEmailRequester).
 */
public abstract class BaseHomeActivity extends Activity {

    /** Called on the UI thread once the recovery mail request has finished. */
    public abstract void onRecoveryEmailRequestFinished();
}
