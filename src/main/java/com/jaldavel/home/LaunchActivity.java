/*
 * Hands control to BaseLaunchActivity's launchAppFlow, which calls back into openFirstRunScreen or
 * openMainScreen.
 */
package com.jaldavel.home;

import android.content.Intent;
import android.os.Bundle;

import com.jaldavel.BaseLaunchActivity;
import com.jaldavel.android.Main;

import unnamed.AppUtils;
import unnamed.DatabaseManager;

/**
 * Launcher: on the first run it opens Main and runs the first-launch duties (default currency,
 * queued category budgets; the records home, which stays, shows the intro and the upgrade
 * message); afterwards it only opens Main.
 */
public class LaunchActivity extends BaseLaunchActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchAppFlow();
    }

    @Override
    protected void openFirstRunScreen() {
        // Main is started first; the setup work then runs on this activity's context.
        openMainScreen();
        // The default currency is set before the queued budgets are applied.
        AppUtils.ensureDefaultCurrency(DatabaseManager.getInstance(), this);
        AppUtils.applyCategoryBudgets(this);
    }

    @Override
    protected void openMainScreen() {
        startActivity(new Intent(this, Main.class));
    }
}
