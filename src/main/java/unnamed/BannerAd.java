/*
 * Places an AdView into a layout of the host Activity and loads one ad request into it. init casts
 * its Context to an Activity and passes through the attach overloads, which default the size to
 * SMART_BANNER and the layout to R.id.ad_layout. The three-argument attach does the real work, and
 * pause, resume and destroy forward to the AdView once it exists.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jaldavel.android.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Shows one smart banner in the host Activity's ad_layout; every public entry point does nothing
 * when AppUtils.enabledByDefault is false. attach also takes another size or layout.
 */
public class BannerAd {

    /**
     * Null until attach runs and null again after destroy, so the null checks make lifecycle calls
     * outside that window do nothing.
     */
    private AdView adView = null;

    public void init(Context context) {
        if (!(AppUtils.enabledByDefault)) {
            return;
        }

        // The Context must be an Activity; any other Context throws ClassCastException here.
        attach((Activity) context);
    }

    public void attach(Activity activity) {
        attach(activity, AdSize.SMART_BANNER);
    }

    public void attach(Activity activity, AdSize size) {
        // The Activity's layout must hold a LinearLayout with id ad_layout; if findViewById
        // returns null, attach fails at addView.
        attach(activity, (LinearLayout) activity.findViewById(R.id.ad_layout), size);
    }

    public void attach(Activity context, LinearLayout mainLayout, AdSize size) {
        if (!(AppUtils.enabledByDefault)) {
            return;
        }
        // Each attach builds a new AdView and overwrites the field, so later lifecycle calls reach
        // only the newest view.
        adView =  new AdView(context);
        mainLayout.addView(adView);
        adView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
        adView.setAdSize(size);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The view is shown only after an ad loads and set to GONE on failure, so a failed
                // banner takes no space in the layout.
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }
        });

        // This builder is used only on the non-debuggable path; the debuggable branch builds its
        // own request.
        AdRequest.Builder builder = new AdRequest.Builder();
        if (MoneyUtils.isDebuggable(context)) {
            // Test devices are identified by the upper-case MD5 of the Android ID
            String adTestId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A null Android ID is hashed as an empty string instead of throwing.
            String adTestId2 = md5(adTestId == null ? "" : adTestId).toUpperCase();
            AdRequest request = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .addTestDevice(adTestId2).build();
            adView.loadAd(request);
        } else {
            adView.loadAd(builder.build());
        }
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as lowercase hex, two digits per byte
     * (32 characters). If MD5 is unavailable, it returns the empty initial value.
     */
    private String md5(String s) {
        String hash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a signed byte into 0..255: byte -1 gives "ff", and byte
                // 10 gives "a", which the loop pads to "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            hash = hexString.toString();
        } catch (NoSuchAlgorithmException nsae) {
        }
        return hash;
    }

    /**
     * Deliberately empty; loading starts in attach.
     */
    public void start() {
    }

    /**
     * Unlike resume and destroy, this skips the enabledByDefault check and relies only on the null
     * check.
     */
    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        if (!(AppUtils.enabledByDefault)) {
            return;
        }
        if (adView != null) {
            adView.resume();
        }
    }

    public void destroy() {
        if (!(AppUtils.enabledByDefault)) {
            return;
        }
        if (adView != null) {
            adView.destroy();
            // Cleared so a second destroy or a later resume does not touch a destroyed view.
            adView = null;
        }
    }

}
