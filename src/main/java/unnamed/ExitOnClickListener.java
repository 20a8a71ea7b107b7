/*
 * Holds the Main activity and finishes it whichever dialog button index arrives.
 */
package unnamed;

import android.content.DialogInterface;

import com.jaldavel.android.Main;

/**
 * "Exit" button of the lock dialog: closes the entry screen without opening the home screen.
 */
public class ExitOnClickListener implements DialogInterface.OnClickListener {

    private final Main main;

    public ExitOnClickListener(Main main) {
        this.main = main;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        main.finish();
    }
}
