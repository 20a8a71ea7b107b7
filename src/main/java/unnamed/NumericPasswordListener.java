/*
 * A tap switches the password field to a numeric keypad, keeps the current show-password choice
 * and stores 1 under PASSWORD_INPUT_TYPE_KEY. It shares its masking logic with
 * PasswordVisibilityListener.
 */
package unnamed;

import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jaldavel.android.Main;

/**
 * "123" choice of the lock dialog: phone keypad, kept as PASSWORD_INPUT_TYPE_KEY 1.
 */
public class NumericPasswordListener implements View.OnClickListener {

    private final EditText input;
    private final SharedPreferences prefs;
    private final CheckBox showPassword;

    public NumericPasswordListener(Main main, EditText input, SharedPreferences prefs, CheckBox showPassword) {
        this.input = input;
        this.prefs = prefs;
        this.showPassword = showPassword;
    }

    @Override
    public void onClick(View v) {
        input.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // The show-password choice is applied again after the input type changes, so masking
        // follows the checkbox rather than the new type.
        PasswordVisibilityListener.apply(input, showPassword.isChecked());
        // apply writes the preference in the background and does not wait for it to reach storage.
        prefs.edit().putInt("PASSWORD_INPUT_TYPE_KEY", 1).apply();
    }
}
