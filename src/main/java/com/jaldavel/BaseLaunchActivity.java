package com.jaldavel;

import androidx.appcompat.app.AppCompatActivity;

import unnamed.FirstRunState;

/**
 * Base launch activity that opens the first run screen or the main screen and then finishes.
 */
public abstract class BaseLaunchActivity extends AppCompatActivity {


    protected void launchAppFlow() {

        // Stage 0 opens the first run screen; any other stage opens the main screen.
        if (FirstRunState.getStage(this) == 0) {
            openFirstRunScreen();
        } else {
            openMainScreen();
        }
        // Finished so that this launcher screen does not stay behind the opened screen.
        finish();
    }

    protected abstract void openFirstRunScreen();


    protected abstract void openMainScreen();

}
