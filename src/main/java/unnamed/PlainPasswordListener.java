/*
 * Handles the "ABC" choice of the lock dialog. It switches the password field to a text keyboard
 * and reapplies the show-password checkbox. It then stores the choice in the shared preferences.
 */
package unnamed;

import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jaldavel.android.Main;

/**
 * "ABC" choice of the lock dialog: text keyboard, kept as PASSWORD_INPUT_TYPE_KEY 0.
 */
public class PlainPasswordListener implements View.OnClickListener {

    private final EditText input;
    private final SharedPreferences prefs;
    private final CheckBox showPassword;

    public PlainPasswordListener(Main main, EditText input, SharedPreferences prefs, CheckBox showPassword) {
        this.input = input;
        this.prefs = prefs;
        this.showPassword = showPassword;
    }

    @Override
    public void onClick(View v) {
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // This runs after setInputType, which can change how the text is masked, so the checkbox's
        // current state is laid over the new input type.
        PasswordVisibilityListener.apply(input, showPassword.isChecked());
        // The value 0 stands for the text keyboard. apply() saves it without blocking the click.
        prefs.edit().putInt("PASSWORD_INPUT_TYPE_KEY", 0).apply();
    }
}
