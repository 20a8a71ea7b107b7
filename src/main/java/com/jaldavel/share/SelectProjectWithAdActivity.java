/*
 * Adds a large banner ad to the project picker. The banner is attached after the parent has built
 * its layout, resumed and paused along with the activity, and destroyed before the activity is.
 * releaseBanner also hides the ad_layout view when the layout has one.
 */
package com.jaldavel.share;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.jaldavel.android.R;

import unnamed.BannerAd;

public class SelectProjectWithAdActivity extends SelectProjectActivity {
    private BannerAd bannerAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so the picker's layout already exists when the banner
        // attaches.
        loadBanner();
    }

    private void loadBanner() {
        bannerAd = new BannerAd();
        bannerAd.attach(this, AdSize.LARGE_BANNER);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    @Override
    public void onPause() {
        if (bannerAd != null) {
            // The banner is paused before super.onPause, which is the reverse of the order in
            // onResume.
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        releaseBanner();
        super.onDestroy();
    }

    protected void releaseBanner() {
        if (bannerAd != null) {
            bannerAd.destroy();
            // Clearing the field makes a later call skip destroy and leaves onResume and onPause
            // with nothing to do.
            bannerAd = null;
        }

        View adLayout = findViewById(R.id.ad_layout);
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
