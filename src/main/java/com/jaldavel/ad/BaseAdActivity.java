/*
 * Base activity that holds at most one banner helper, created by one of three load methods, and
 * ties it to the activity lifecycle. The helper is resumed after the superclass resumes, paused
 * before the superclass pauses, and destroyed through releaseAd in onDestroy.
 */
package com.jaldavel.ad;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.jaldavel.android.BaseActivity;
import com.jaldavel.android.R;

import unnamed.BannerAd;

public abstract class BaseAdActivity extends BaseActivity {

    private BannerAd adHelper;

    protected void loadBanner() {
        adHelper = new BannerAd();
        adHelper.attach(this);
    }

    protected void loadLargeBanner() {
        adHelper = new BannerAd();
        adHelper.attach(this, AdSize.LARGE_BANNER);
    }

    protected void loadBannerInLayout() {
        adHelper = new BannerAd();
        adHelper.attach(this, (LinearLayout) findViewById(R.id.ad_layout), AdSize.LARGE_BANNER);
    }

    /**
     * The null check and clearing the field let this run more than once; later calls only set the
     * ad_layout view to GONE, when the layout has one.
     */
    protected void releaseAd() {
        if (adHelper != null) {
            adHelper.destroy();
            adHelper = null;
        }
        View adLayout = findViewById(R.id.ad_layout);
        if (adLayout != null) adLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adHelper != null) adHelper.resume();
    }

    @Override
    public void onPause() {
        if (adHelper != null) adHelper.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        releaseAd();
        super.onDestroy();
    }
}
