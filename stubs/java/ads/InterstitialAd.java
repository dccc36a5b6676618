package ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's interstitial ad (the SDK can't be had here): it never has an ad
 * loaded, so show() is never reached.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void loadAd() {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
