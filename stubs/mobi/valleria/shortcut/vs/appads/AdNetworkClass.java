// Stand-in for the ad service, which is not rebuilt here: it shows no banner.
package mobi.valleria.shortcut.vs.appads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdNetworkClass {

    public static void ShowBannerAd(Activity activity, RelativeLayout adLayout) {
    }
}
