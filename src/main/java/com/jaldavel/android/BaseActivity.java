/*
 * Shared base for the androidx screens. Subclasses own the dialog that showProgress returns, call
 * hideKeyboard for whichever view has focus, and call setupContentView after each setContentView.
 */
package com.jaldavel.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the androidx screens: a progress dialog and keyboard hiding.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Shows a non-cancelable spinner with the message; the caller dismisses it.
     */
    public ProgressDialog showProgress(String message) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    protected int getThemeStyle() {
        // The androidx app theme. Subclasses can return another theme.
        return R.style.AppThemeX;
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** After a setContentView: makes the layout's toolbar, when it has one, the action bar. */
    protected void setupContentView() {
        View toolbar = findViewById(R.id.toolbar);
        // The instanceof test also fails on null, so a layout without R.id.toolbar leaves the
        // action bar as it is.
        if (toolbar instanceof androidx.appcompat.widget.Toolbar) {
            setSupportActionBar((androidx.appcompat.widget.Toolbar) toolbar);
        }
    }
}
