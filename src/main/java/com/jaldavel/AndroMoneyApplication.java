/*
 * Sets up process-wide services once, when the app starts: crash reporting, Firebase (whose
 * options the push token depends on), the database manager with the photo directory and upgrade
 * file from AppUtils, and mobile ads. It then clears AppUtils.enabledByDefault when the pro
 * package is installed, which other screens read. Last, it registers a LifecycleTracker for every
 * activity.
 */
package com.jaldavel;

import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;

import io.fabric.sdk.android.Fabric;

import unnamed.DatabaseManager;
import unnamed.AppUtils;
import unnamed.LifecycleTracker;

public class AndroMoneyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Firebase options come from the app's values (google_app_id, ...); the push token needs them.
        FirebaseApp.initializeApp(this);

        DatabaseManager.init(this, AppUtils.photosDir, AppUtils.upgradeDatabaseFile);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        disableAdsIfProInstalled();

        registerActivityLifecycleCallbacks(new LifecycleTracker());
    }

    private void disableAdsIfProInstalled() {
        // When the pro package is present, AppUtils.enabledByDefault is cleared;
        // AboutUsActivity then hides its pro layout.
        if(isProInstalled())
            AppUtils.enabledByDefault = false;
    }

    /**
     * Only a NameNotFoundException from getPackageInfo decides the answer; the returned package
     * info itself is ignored.
     */
    private boolean isProInstalled() {
        boolean installed = true;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.andromoney.pro", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
