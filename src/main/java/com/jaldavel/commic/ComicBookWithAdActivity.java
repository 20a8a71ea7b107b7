/*
 * Reader screen that puts an interstitial ad in front of every section change. Each override shows
 * the ad and passes the same section number to the parent's navigation from the ad listener's
 * onAdClosed callback.
 */
package com.jaldavel.commic;

import com.google.android.gms.ads.AdListener;
import com.jaldavel.finance.comic.ComicBookActivity;

import unnamed.InterstitialHelper;

public class ComicBookWithAdActivity extends ComicBookActivity {

    @Override
    public void showNextSection(final int section) {
        new InterstitialHelper(this, new AdListener() {
            @Override
            public void onAdClosed() {
                ComicBookWithAdActivity.super.showNextSection(section);
            }
        }).show();
    }

    @Override
    public void showPreviousSection(final int section) {
        new InterstitialHelper(this, new AdListener() {
            @Override
            public void onAdClosed() {
                ComicBookWithAdActivity.super.showPreviousSection(section);
            }
        }).show();
    }
}
