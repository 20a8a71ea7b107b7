/*
 * Shows the app's about screen: the installed version name in a label and in the action bar title,
 * a button that opens this app's store page, and a pro section whose visibility follows
 * AppUtils.enabledByDefault. The static finishRequested flag changes behavior. When it is set
 * before creation, no ad manager is made, and tapping the icon just closes the screen and clears
 * the flag; onDestroy clears it as well. When ads are created, they follow the activity's pause,
 * resume and destroy, and analytics tracks each start and stop.
 */
package com.jaldavel.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import unnamed.AdManager;
import unnamed.AppUtils;
import unnamed.MoneyUtils;

public class AboutUsActivity extends AppCompatActivity {
    /**
     * Static, so every instance shares it, and it outlives this one until onDestroy or an icon tap
     * resets it.
     */
    public static boolean finishRequested = false;
    /**
     * Set only when the package lookup succeeds; otherwise it stays null and the title ends in
     * "null".
     */
    String versionName;

    AdManager adManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);

        // Any failure here is swallowed, leaving the label with its layout text.
        try {
            TextView versionText = (TextView) findViewById(R.id.version_name);
            PackageInfo pinfo;
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionText.setText("  "+pinfo.versionName);
            versionName = pinfo.versionName;
        } catch (Exception e) {

        }
        // Runs after the version lookup because the title is built from versionName.
        setupActionBar();
        final String packageName = getPackageName();
        ImageButton iconBtn = (ImageButton) findViewById(R.id.icon);
        iconBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(finishRequested) {
                    finish();
                    finishRequested = false;
                }
                else {
                    EasyTracker easyTracker = EasyTracker.getInstance(AboutUsActivity.this);
                    easyTracker.send(MapBuilder.createEvent(getClass().getSimpleName(),
                            MoneyUtils.pressAction, "icon_button", null).build());
                    // The market: scheme needs a store app; without one, ActivityNotFoundException
                    // triggers the web fallback with the same package id.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }
            }
        });

        ImageButton proIconBtn = (ImageButton) findViewById(R.id.pro_icon);
        LinearLayout proLayout = (LinearLayout) findViewById(R.id.pro_layout);

        // The application class clears this flag when the pro package is installed, which hides
        // this section.
        if(AppUtils.enabledByDefault)
            proLayout.setVisibility(View.VISIBLE);
        else
            proLayout.setVisibility(View.GONE);

        proIconBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                    EasyTracker easyTracker = EasyTracker.getInstance(AboutUsActivity.this);
                    easyTracker.send(MapBuilder.createEvent(getClass().getSimpleName(),
                            MoneyUtils.pressAction, "pro_button", null).build());
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.andromoney.pro")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.andromoney.pro")));
                    }
            }
        });

        // With finishRequested set, adManager stays null, which is why every lifecycle hook below
        // checks it.
        if(!finishRequested)
            initAdManager();
    }

    void initAdManager() {
        adManager = new AdManager(AboutUsActivity.this);
        adManager.init();
    }
    void setupActionBar() {
        MoneyUtils.lockScreenOrientation(this);
        String appName = getResources().getString(R.string.app_name);
        String title = appName + "  "+versionName;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle(title);

        actionBar.setIcon(R.drawable.icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            // The up button behaves exactly like back.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
        }
        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    public void onPause() {
        if(adManager != null) {
            adManager.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if(adManager != null) {
            adManager.resume();
        }
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onDestroy() {
        if(adManager != null) {
            adManager.destroy();
        }

        // Clears the flag so the next about screen opens normally.
        finishRequested = false;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        // Logged on every start, not only the first, since onStart runs each time the screen
        // becomes visible.
        AppUtils.trackEvent(this, MoneyUtils.startAction, "start");
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

}
