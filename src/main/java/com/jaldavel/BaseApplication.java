/*
 * Application entry point: runs the subclass hook initApp, then copies the saved date order
 * preference into MoneyUtils, using -1 when none is stored.
 */
package com.jaldavel;

import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import unnamed.MoneyUtils;

public class BaseApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        initApp();

        MoneyUtils.dateOrder = PreferenceManager.getDefaultSharedPreferences(this).getInt("DATE_FORMAT_KEY", -1);
    }

    protected void initApp() {
        // sub class to override it
    }

}
