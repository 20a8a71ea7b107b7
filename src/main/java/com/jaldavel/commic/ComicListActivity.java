/*
 * Comic list screen with a banner ad that sends a picked comic either straight to its section list
 * or, after an interstitial, to the ad-supported reader. The banner is created in onCreate,
 * resumed and paused with the activity, and torn down by initColumnCounts from onDestroy. That
 * method nulls the field, so the null checks in onResume and onPause skip the banner afterwards.
 */
package com.jaldavel.commic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.jaldavel.android.R;
import com.jaldavel.finance.comic.BaseComicListActivity;

import unnamed.BannerAd;
import unnamed.ComicBook;
import unnamed.InterstitialHelper;

public class ComicListActivity extends BaseComicListActivity {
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
        initColumnCounts();
        super.onDestroy();
    }

    /**
     * Destroys the banner, clears the field, and hides R.id.ad_layout when that view exists in the
     * current layout.
     */
    protected void initColumnCounts() {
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
    public void onComicSelected(final ComicBook comicBook) {
        // Comics with sections open the section list at once with no ad. The rest start the reader
        // only from the interstitial's close callback. Both routes pass the comic under
        // EXTRA_COMIC_BOOK.
        if (comicBook.hasSections()) {
            Intent intent = new Intent(this, ComicSectionsActivity.class);
            intent.putExtra("EXTRA_COMIC_BOOK", comicBook);
            startActivity(intent);
        } else {
            new InterstitialHelper(this, new AdListener() {
                @Override
                public void onAdClosed() {
                    Intent intent = new Intent(ComicListActivity.this,
                            ComicBookWithAdActivity.class);
                    intent.putExtra("EXTRA_COMIC_BOOK", comicBook);
                    startActivity(intent);
                }
            }).show();
        }
    }
}
