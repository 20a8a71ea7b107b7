/*
 * Each show builds a new bottom sheet with two radio buttons, preselects the link's current
 * permission and then waits for a change. Any change closes the sheet. Only a real change of
 * permission calls onPermissionChanged.
 */
package unnamed;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jaldavel.android.R;

/**
 * Bottom sheet where the owner makes a share link read-only or writable. A change is handed to
 * the listener; picking the link's current permission only closes the sheet.
 */
public class PermissionDialog {

    public interface Listener {
        /** The change cannot be made for the user with this e-mail; the sheet is still open. */
        void onPermissionError(String email, BottomSheetDialog dialog);

        void onPermissionChanged(boolean isReadonly, ShareLink link);
    }

    public void show(Activity activity, final ShareLink link, final Listener listener) {
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        RadioGroup group = new RadioGroup(activity);
        final RadioButton readOnly = new RadioButton(activity);
        // The ids are fixed resource ids, so check and the callback can identify the buttons.
        readOnly.setId(R.id.permission_read_only_rb);
        readOnly.setText(R.string.permission_read_only);
        RadioButton writable = new RadioButton(activity);
        writable.setId(R.id.permission_writable_rb);
        writable.setText(R.string.permission_writable);
        group.addView(readOnly);
        group.addView(writable);
        // The initial check is made before the listener is attached, so it triggers no callback.
        group.check(link.isWritable() ? writable.getId() : readOnly.getId());
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                // The sheet closes on every change, whether or not the permission differs.
                dialog.dismiss();
                boolean isReadonly = checkedId == readOnly.getId();
                // True exactly when the choice differs from the link. If the link is writable and
                // read-only is picked, both sides are true. If the link is read-only and writable
                // is picked, both sides are false.
                if (isReadonly == link.isWritable()) {
                    listener.onPermissionChanged(isReadonly, link);
                }
            }
        });
        dialog.setContentView(group);
        dialog.show();
    }
}
