// Stand-in for the app's interstitial-ad helper (AdMob full-screen ads, which cannot show here):
// it shows nothing and reports the ad closed at once, so what waits for the ad goes on.
package unnamed;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

public class InterstitialHelper {
    private final AdListener listener;

    public InterstitialHelper(Activity activity, AdListener listener) {
        this.listener = listener;
    }

    public void show() {
        listener.onAdClosed();
    }
}
