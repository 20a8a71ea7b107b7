/*
 * Free-version carrier winning-invoice screen that adds a large banner ad to R.id.ad_layout. The
 * banner is created after the base onCreate has set the layout, and the activity's resume, pause
 * and destroy callbacks drive it.
 */
package com.jaldavel.einvoice;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.jaldavel.android.R;

import unnamed.BannerAd;

public class CarrierWinningInvActivity extends BaseCarrierWinningInvActivity {
    private BannerAd adBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adBanner = new BannerAd();
        adBanner.attach(this, (LinearLayout) findViewById(R.id.ad_layout), AdSize.LARGE_BANNER);
    }

    @Override
    public void onResume() {
        if (adBanner != null) {
            adBanner.resume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (adBanner != null) {
            adBanner.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adBanner != null) {
            adBanner.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected boolean isFreeVersion() {
        // Makes the base class load its free layout.
        return true;
    }
}
