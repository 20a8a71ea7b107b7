/*
 * Switches the password field between plain and masked text. The static apply does the switch and
 * is also used by NumericPasswordListener.
 */
package unnamed;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.jaldavel.android.Main;

/**
 * "Show password" box of the lock dialog: shows or masks the typed password.
 */
public class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {

    private final EditText input;

    public PasswordVisibilityListener(Main main, CheckBox checkBox, EditText input) {
        this.input = input;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        apply(input, isChecked);
    }

    static void apply(EditText input, boolean visible) {
        input.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        // The caret is placed after the last character once the transformation has changed.
        input.setSelection(input.getText().length());
    }
}
