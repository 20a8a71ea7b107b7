/*
 * Runs a lock screen that unlocks by fingerprint or by password. onCreate picks an AuthMode from
 * the intent extra and the state of the fingerprint key, then wires the views. refreshLayout shows
 * or hides the views for the current mode. Fingerprint listening starts in onResume and stops in
 * onPause. Both unlock paths, onAuthSuccess and submitPassword, set AppUtils.sessionStarted and
 * finish the activity. Subclasses supply only the description icon.
 */
package com.jaldavel.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import unnamed.AppUtils;
import com.jaldavel.android.R;
import unnamed.FingerprintHelper;
import unnamed.FingerprintKeyHelper;
import unnamed.RecoveryEmailRequester;
import unnamed.Toaster;

public abstract class BaseLockActivity extends AppCompatActivity implements FingerprintHelper.AuthCallback, TextView.OnEditorActionListener {
    /**
     * The way the user is asked to unlock the screen.
     */
    public enum AuthMode {
        FINGERPRINT, NEW_FINGERPRINT_ENROLLED, PASSWORD, PASSWORD_WITH_RECOVER_EMAIL, NO_FINGERPRINT_ENROLLED
    }

    /**
     * onCreate replaces the initial FINGERPRINT value, switchToPassword changes it to PASSWORD,
     * and a correct password with the checkbox ticked sets it back to FINGERPRINT.
     */
    private AuthMode authMode = AuthMode.FINGERPRINT;

    @TargetApi(23)
    private FingerprintKeyHelper fingerprintKeyHelper;
    /**
     * Wraps the cipher read from fingerprintKeyHelper and is passed to startListening in onResume.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintHelper fingerprintHelper;

    private TextView passwordDescription;
    private CheckBox useFingerprintCheckBox;
    private TextView newFingerprintDescription;

    private View fingerprintContainer;
    private View backupContainer;
    private EditText passwordEditText;
    private Button secondDialogButton;
    private Button sendEmailButton;
    private Button cancelButton;
    private InputMethodManager inputMethodManager;
    private SharedPreferences prefs;
    /**
     * Posted with a delay by switchToPassword so the keyboard is requested after the password
     * field has taken focus.
     */
    private final Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.showSoftInput(passwordEditText, 0);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fingerprintKeyHelper exists only on API 23 and up, so a null helper below means an older
        // platform.
        if (Build.VERSION.SDK_INT >= 23) {
            fingerprintKeyHelper = new FingerprintKeyHelper();
            inputMethodManager = getSystemService(InputMethodManager.class);
        } else {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        Intent intent = getIntent();
        boolean useFingerPrint = intent.getBooleanExtra("EXTRA_USE_FINGER_PRINT", false);
        // If fingerprint was not requested the mode is PASSWORD_WITH_RECOVER_EMAIL. On an older
        // platform it stays FINGERPRINT, and the null fingerprintHelper later forces PASSWORD.
        // With no enrolled fingerprints, or any exception while reading the key, it is
        // NO_FINGERPRINT_ENROLLED. An invalid key gives NEW_FINGERPRINT_ENROLLED, and otherwise
        // the mode is FINGERPRINT.
        if (useFingerPrint) {
            if (fingerprintKeyHelper != null) {
                if (fingerprintKeyHelper.hasEnrolledFingerprints()) {
                    try {
                        if (fingerprintKeyHelper.isKeyValid()) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                cryptoObject = new FingerprintManager.CryptoObject(fingerprintKeyHelper.getCipher());
                            }
                            authMode = AuthMode.FINGERPRINT;
                        } else {
                            // The cipher is still wrapped when the key is not valid, and the mode
                            // makes the password screen ask whether to keep fingerprint unlock.
                            if (Build.VERSION.SDK_INT >= 23) {
                                cryptoObject = new FingerprintManager.CryptoObject(fingerprintKeyHelper.getCipher());
                            }
                            authMode = AuthMode.NEW_FINGERPRINT_ENROLLED;
                        }
                    } catch (Exception e) {
                        authMode = AuthMode.NO_FINGERPRINT_ENROLLED;
                    }

                } else {
                    authMode = AuthMode.NO_FINGERPRINT_ENROLLED;
                }
            }
        } else {
            authMode = AuthMode.PASSWORD_WITH_RECOVER_EMAIL;
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.fingerprint_dialog_container);
        int iconId = getDescriptionIcon();
        ((ImageView) findViewById(R.id.fingerprint_description_iv)).setImageResource(iconId);
        ((ImageView) findViewById(R.id.password_description_iv)).setImageResource(iconId);
        // The hint stays visible on every launch until its button stores false under this key.
        if (prefs.getBoolean("PREF_SHOW_SETTING_HINT", true)) {
            findViewById(R.id.screen_lock_hint_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.screen_lock_hint_i_know_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    prefs.edit().putBoolean("PREF_SHOW_SETTING_HINT", false).apply();
                    findViewById(R.id.screen_lock_hint_ll).setVisibility(View.GONE);
                }
            });
        }
        sendEmailButton = (Button) findViewById(R.id.send_email_button);
        sendEmailButton.setVisibility(View.GONE);
        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Acts only in PASSWORD_WITH_RECOVER_EMAIL, the one mode in which refreshLayout
                // makes this button visible.
                if (authMode == AuthMode.PASSWORD_WITH_RECOVER_EMAIL) {
                    String email = prefs.getString("passwordRecoveryEmail", "==NULL==");
                    // The default string means no recovery email has been saved, so a toast is
                    // shown instead of starting RecoveryEmailRequester.
                    if (email.equals("==NULL==")) {
                        Toaster.showToast("No email", BaseLockActivity.this);
                    } else {
                        RecoveryEmailRequester sendEmailTask = new RecoveryEmailRequester(BaseLockActivity.this);
                        sendEmailTask.execute((Void[]) null);
                    }
                }
            }
        });
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The task goes to the background without finishing, so the lock screen is still
                // on top when the task returns.
                moveTaskToBack(true);
            }
        });
        secondDialogButton = (Button) findViewById(R.id.second_dialog_button);
        secondDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In FINGERPRINT the button reads "use password" and switches modes; in every
                // other mode it reads OK and submits the password.
                if (authMode == AuthMode.FINGERPRINT) {
                    switchToPassword();
                } else {
                    submitPassword();
                }
            }
        });
        fingerprintContainer = findViewById(R.id.fingerprint_container);
        backupContainer = findViewById(R.id.backup_container);
        passwordEditText = (EditText) findViewById(R.id.password);
        passwordEditText.setOnEditorActionListener(this);
        passwordDescription = (TextView) findViewById(R.id.password_description);
        useFingerprintCheckBox = (CheckBox) findViewById(R.id.use_fingerprint_in_future_check);
        newFingerprintDescription = (TextView) findViewById(R.id.new_fingerprint_enrolled_description);
        // A stored 0 selects a text keyboard and any other value a phone keypad; the radio buttons
        // below overwrite this preference.
        int type = prefs.getInt("PASSWORD_INPUT_TYPE_KEY", 0);
        passwordEditText.setInputType(type == 0 ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_PHONE);
        // The input types carry no password variation, so hiding the characters depends on this
        // transformation.
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        CheckBox showPasswordCheckBox = (CheckBox) findViewById(R.id.show_password_cb);
        showPasswordCheckBox.setText(R.string.show_password);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts the cursor back at the end after the transformation changes, e.g. after
                // "1234" it sits at index 4.
                passwordEditText.setSelection(passwordEditText.getText().length());
            }
        });
        ((RadioButton) findViewById(R.id.abc_password_rb)).setChecked(type == 0);
        ((RadioButton) findViewById(R.id.abc_password_rb)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                prefs.edit().putInt("PASSWORD_INPUT_TYPE_KEY", 0).apply();
            }
        });
        ((RadioButton) findViewById(R.id.number_password_rb)).setChecked(type == 1);
        ((RadioButton) findViewById(R.id.number_password_rb)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                prefs.edit().putInt("PASSWORD_INPUT_TYPE_KEY", 1).apply();
            }
        });

        // fingerprintHelper stays null below API 23 or when no FingerprintManager is available,
        // and the check after refreshLayout treats that as having no fingerprint.
        if (Build.VERSION.SDK_INT >= 23) {
            FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
            if (fingerprintManager != null) {
                fingerprintHelper = new FingerprintHelper(
                        fingerprintManager,
                        (ImageView) findViewById(R.id.fingerprint_icon),
                        (TextView) findViewById(R.id.fingerprint_status), this);
            }
        }
        refreshLayout();
        // refreshLayout has already laid out the views for the chosen mode. If there is no helper,
        // no usable sensor, or fingerprint was not requested, switchToPassword changes the mode
        // and lays them out again. For example, NEW_FINGERPRINT_ENROLLED with an unavailable
        // sensor becomes PASSWORD, so the keep-fingerprint checkbox is never shown.
        if (fingerprintHelper == null || !fingerprintHelper.isFingerprintAvailable() || authMode == AuthMode.PASSWORD_WITH_RECOVER_EMAIL) {
            switchToPassword();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause stops listening every time, so it is restarted here each time the activity
        // returns in FINGERPRINT mode.
        if (authMode == AuthMode.FINGERPRINT && fingerprintHelper != null) {
            fingerprintHelper.startListening(cryptoObject);
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the exit button and does not close the lock screen.
        moveTaskToBack(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fingerprintHelper != null) {
            fingerprintHelper.stopListening();
        }
    }

    /**
     * Sets up views with the state suitable to switch to password input.
     */
    private void switchToPassword() {
        // PASSWORD_WITH_RECOVER_EMAIL is kept so the email button stays visible; every other mode
        // becomes PASSWORD.
        if (authMode != AuthMode.PASSWORD_WITH_RECOVER_EMAIL) {
            authMode = AuthMode.PASSWORD;
        }
        refreshLayout();
        passwordEditText.requestFocus();
        // Show the keyboard after a delay.
        passwordEditText.postDelayed(showKeyboardTask, 500);
        if (fingerprintHelper != null) {
            fingerprintHelper.stopListening();
        }
    }

    private void refreshLayout() {
        // FINGERPRINT changes only the cancel button, the second button's label and the
        // fingerprint container. It leaves the backup container and the email button as they were.
        switch (authMode) {
            case FINGERPRINT:
                cancelButton.setVisibility(View.GONE);
                secondDialogButton.setText(R.string.use_password);
                fingerprintContainer.setVisibility(View.VISIBLE);
                break;
            case NO_FINGERPRINT_ENROLLED:
            case PASSWORD_WITH_RECOVER_EMAIL:
            case NEW_FINGERPRINT_ENROLLED:
            case PASSWORD:
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(R.string.exit);
                sendEmailButton.setVisibility(View.GONE);
                secondDialogButton.setText(R.string.OK);
                fingerprintContainer.setVisibility(View.GONE);
                backupContainer.setVisibility(View.VISIBLE);
                // Only NEW_FINGERPRINT_ENROLLED swaps the password description for its own text
                // and shows the checkbox for keeping fingerprint unlock.
                if (authMode == AuthMode.NEW_FINGERPRINT_ENROLLED) {
                    // New fingerprint enrolled description
                    passwordDescription.setVisibility(View.GONE);
                    newFingerprintDescription.setVisibility(View.VISIBLE);
                    useFingerprintCheckBox.setVisibility(View.VISIBLE);
                } else if (authMode == AuthMode.PASSWORD_WITH_RECOVER_EMAIL) {
                    sendEmailButton.setVisibility(View.VISIBLE);
                    sendEmailButton.setText("Send Email");
                } else if (authMode == AuthMode.NO_FINGERPRINT_ENROLLED) {
                    // Appends the hint to the text already shown instead of replacing it.
                    String description = passwordDescription.getText() + "\n" + getString(R.string.no_fingerprint_enrolled_hint_msg);
                    passwordDescription.setText(description);
                }
                break;
        }
    }

    /**
     * Returns a drawable resource id that onCreate sets on both description images.
     */
    protected abstract int getDescriptionIcon();

    @Override
    public void onAuthSuccess() {
        // Marks the session as started before closing, the same as a correct password does.
        AppUtils.sessionStarted = true;
        finish();
    }

    @Override
    public void onAuthFallback() {
        switchToPassword();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the GO action submits; returning false leaves other actions to default handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            submitPassword();
            return true;
        }
        return false;
    }

    private void submitPassword() {
        String passwordToCheck = passwordEditText.getText().toString();
        // A wrong password returns without any message, and the field keeps its text.
        if (!checkPassword(passwordToCheck)) {
            return;
        }

        // Check user's choice of whether to use fingerprint.
        if (authMode == AuthMode.NEW_FINGERPRINT_ENROLLED) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.use_fingerprint_to_authenticate_key), useFingerprintCheckBox.isChecked());
            editor.apply();

            if (useFingerprintCheckBox.isChecked()) {
                // User keeps using fingerprint: create a new key.
                if (fingerprintKeyHelper != null) {
                    fingerprintKeyHelper.createKey();
                }
                authMode = AuthMode.FINGERPRINT;
            }
        }
        // The typed password is cleared before the activity finishes.
        passwordEditText.setText("");
        AppUtils.sessionStarted = true;
        finish();
    }

    /**
     * @param password the password to check
     * @return whether the password is correct or not
     */
    private boolean checkPassword(String password) {
        // If no password is stored, any input is accepted, even an empty one; otherwise an exact,
        // case-sensitive match is needed.
        String lockKey = prefs.getString("passwordEditTextPref", null);
        if (lockKey == null || password.equals(lockKey)) {
            return true;
        } else {
            return false;
        }
    }
}
