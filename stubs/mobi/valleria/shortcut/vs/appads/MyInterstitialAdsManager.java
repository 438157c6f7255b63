// Stand-in for the ad service, which is not rebuilt here: there is never an interstitial ad to
// show, so every request ends in onFailedInterstitialAd.
package mobi.valleria.shortcut.vs.appads;

import android.app.Activity;

public abstract class MyInterstitialAdsManager {

    public MyInterstitialAdsManager(Activity activity) {
    }

    public abstract void onSuccessInterstitialAd();

    public abstract void onFailedInterstitialAd();

    public void ShowInterstitialAd(Activity activity) {
        onFailedInterstitialAd();
    }
}
