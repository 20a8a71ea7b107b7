/*
 * Returns the launch stage from a default-preferences boolean flag; a missing flag counts as true,
 * so a fresh install gives stage 0.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Launch stage: 0 until the first-launch duties have run (AppUtils.handleFirstLaunch clears
 * FIRST_LAUNCH_V_1_0_8), 1 afterwards.
 */
public class FirstRunState {

    public static int getStage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("FIRST_LAUNCH_V_1_0_8", true) ? 0 : 1;
    }
}
