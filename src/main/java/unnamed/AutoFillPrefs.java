/*
 * Keeps an auto-fill-by-category setting in the default shared preferences as two booleans:
 * whether auto-fill is on (missing means off) and whether the user should still be asked (missing
 * means ask). showAskDialog offers a yes/no prompt only while the ask flag is set, and its
 * checkbox decides whether the prompt stays pending. showChoiceDialog lets the user pick yes, no
 * or ask every time, with the checked row derived from the stored pair by getChoiceIndex. Both
 * dialogs write through commit, which is synchronous, so reads made inside the listeners already
 * see the new values.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jaldavel.android.R;

public class AutoFillPrefs {
	/**
	 * Returns false without showing anything once the ask flag is cleared, so the caller must run
	 * its follow-up itself; otherwise it shows the prompt, returns true, and the follow-up belongs
	 * in the dismiss listener.
	 */
	public static boolean showAskDialog(final Context context,
            DialogInterface.OnDismissListener listener) {
        if (!isAskPending(context)) {
            return false;
        }
         
        final Resources res = context.getResources();
        View dialogView = LayoutInflater.from(context).inflate(
                R.layout.alert_dialog_ask_auto_fill_by_category, null);
         
        final AppCompatCheckBox checkBox = (AppCompatCheckBox) dialogView.findViewById(
                R.id.alert_dialog_ask_auto_fill_by_category_cb);
         
        TextView summ = (TextView) dialogView.findViewById(
                R.id.alert_dialog_ask_auto_fill_by_category_msg_tv);
        // The setting's summary text doubles as the question by appending a question mark.
        summ.setText(res.getString(R.string.pref_auto_fill_by_category_summ) + "?");
 
        new AlertDialog.Builder(context)
            .setTitle(res.getString(R.string.pref_auto_fill_by_category))
            .setView(dialogView)
            .setPositiveButton(res.getString(R.string.YES), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes turns auto-fill on, and the checkbox becomes the ask flag: a checked box
                    // keeps the prompt pending for the next call, an unchecked one stops it.
                    setAutoFillEnabled(context, true);
                    setAskPending(context, checkBox.isChecked());
                }
            })
            .setNegativeButton(res.getString(R.string.NO), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No turns auto-fill off, with the same checkbox rule for the ask flag.
                    setAutoFillEnabled(context, false);
                    setAskPending(context, checkBox.isChecked());
                }
            })
            .setOnDismissListener(listener)
            .show();
         
        return true;
    }
     
	/**
	 * Row indexes map to states: 0 turns auto-fill on, 1 turns it off, 2 turns it off and keeps
	 * the prompt pending. The listener's boolean argument carries the resulting auto-fill value,
	 * true only for row 0.
	 */
	public static void showChoiceDialog(final Context context,
            final DialogInterface.OnMultiChoiceClickListener listener) {
        final Resources res = context.getResources();
        String[] items = new String[] {
                res.getString(R.string.YES),
                res.getString(R.string.NO),
                res.getString(R.string.ask_every_time),
        };
         
        new AlertDialog.Builder(context)
            .setTitle(res.getString(R.string.pref_auto_fill_by_category))
            .setSingleChoiceItems(items, getChoiceIndex(context), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            setAutoFillEnabled(context, true);
                            setAskPending(context, false);
                            listener.onClick(dialog, which, true);
                            break;
                         
                        case 1:
                            setAutoFillEnabled(context, false);
                            setAskPending(context, false);
                            listener.onClick(dialog, which, false);
                            break;
                         
                        // Asking every time also stores auto-fill as off, so isAutoFillEnabled
                        // reads false until a prompt is answered with yes.
                        case 2:
                            setAutoFillEnabled(context, false);
                            setAskPending(context, true);
                            listener.onClick(dialog, which, false);
                            break;
                    }
                     
                    // Dismissed after every tap, so one tap both saves and closes.
                    dialog.dismiss();
                }
            })
            .show();
    }
 
    public static boolean isAutoFillEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("pref_auto_fill_by_category", false);
    }
     
    public static boolean isAskPending(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                     .getBoolean("pref_auto_fill_by_category_asked", true);
    }
 
	/**
	 * commit writes to disk synchronously and returns only when done; the lint warning it triggers
	 * is suppressed.
	 */
	@SuppressLint("CommitPrefEdits")
    private static void setAskPending(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context)
                          .edit().putBoolean("pref_auto_fill_by_category_asked",
                          enabled)
                          .commit();
    }
 
    @SuppressLint("CommitPrefEdits")
    private static void setAutoFillEnabled(Context context, boolean enabled) {
        PreferenceManager
                            .getDefaultSharedPreferences(context).edit()
                            .putBoolean("pref_auto_fill_by_category", enabled)
                            .commit();
    }
     
    /**
     * The ask flag takes priority: while it is set the result is 2 whatever the enabled flag
     * holds; otherwise enabled gives 0 and disabled gives 1.
     */
    private static int getChoiceIndex(Context context) {
        if (isAskPending(context)) {
            return 2;
        } else if (isAutoFillEnabled(context)) {
            return 0;
        }
 
        return 1;
    }
}
