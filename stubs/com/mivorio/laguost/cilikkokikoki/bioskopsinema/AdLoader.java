package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it loads no ads and leaves each ad
 * container empty and hidden, so the screens lay out as they would with no ad to show.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadBanner(Activity activity, LinearLayout container) {
        loadAd(activity, container, AdConfig.AdPosition.CONTENT);
    }

    static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPosition position) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
