/*
 * Owns one BannerAd and forwards lifecycle calls to it. init creates and attaches the banner, and
 * start, pause, resume and destroy do nothing before init has run.
 */
package unnamed;

import android.content.Context;

public class AdManager {

    BannerAd banner = null;
    AdStatus status = null;
    Context context = null;

    public AdManager(Context context) {
        this.context = context;
    }

    public void init() {
        createBanner();
    }

    public void createBanner() {
        // Each createBanner call makes a new BannerAd and replaces the field.
        banner = new BannerAd();
        banner.init(context);
    }

    public void start() {
        if (banner != null) {
            banner.start();
        }
    }

    public void pause() {
        if (banner != null) {
            banner.pause();
        }
    }

    public void resume() {
        if (banner != null) {
            banner.resume();
        }
    }

    public void destroy() {
        if (banner != null) {
            banner.destroy();
        }
    }
}
