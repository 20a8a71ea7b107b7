/*
 * Section list screen that keeps a banner ad in step with the activity lifecycle and opens the
 * ad-supported reader at a chosen section after an interstitial closes. setupScrollListener runs
 * from onDestroy before the parent's. It destroys the banner, nulls the field so the resume and
 * pause null checks skip it, and hides R.id.ad_layout if that view is present.
 */
package com.jaldavel.commic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.jaldavel.android.R;
import com.jaldavel.finance.comic.BaseComicSectionsActivity;

import unnamed.BannerAd;
import unnamed.ComicBook;
import unnamed.InterstitialHelper;

public class ComicSectionsActivity extends BaseComicSectionsActivity {
    private BannerAd adBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adBanner = new BannerAd();
        adBanner.attach(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adBanner != null) {
            adBanner.resume();
        }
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
        setupScrollListener();
        super.onDestroy();
    }

    protected void setupScrollListener() {
        if (adBanner != null) {
            adBanner.destroy();
            adBanner = null;
        }

        View adLayout = findViewById(R.id.ad_layout);
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSectionSelected(final ComicBook.ComicSection section) {
        // Every section pick shows an interstitial. The reader starts from onAdClosed with the
        // inherited comicBook and the section's number under EXTRA_SECTION_NUMBER.
        new InterstitialHelper(this, new AdListener() {
            @Override
            public void onAdClosed() {
                Intent intent = new Intent(ComicSectionsActivity.this,
                        ComicBookWithAdActivity.class);
                intent.putExtra("EXTRA_COMIC_BOOK", comicBook);
                intent.putExtra("EXTRA_SECTION_NUMBER", section.getNumber());
                startActivity(intent);
            }
        }).show();
    }
}
