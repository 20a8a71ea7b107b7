/*
 * Overrides only attach and release to add a banner; the payment maths come unchanged from
 * LoanCalculator.
 */
package unnamed;

import android.app.Activity;

/**
 * The free edition's loan calculator: the same maths, plus a banner in the screen's ad_layout.
 */
public class AdLoanCalculator extends LoanCalculator {
    private BannerAd banner;

    @Override
    public void attach(Activity activity) {
        banner = new BannerAd();
        banner.attach(activity);
    }

    @Override
    public void release() {
        // The null check and the reset make a second release harmless.
        if (banner != null) {
            banner.destroy();
            banner = null;
        }
    }
}
