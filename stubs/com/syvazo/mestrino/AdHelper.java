/*
 * Stand-in for the ad service: no ad is loaded, so the screen's ad row stays empty.
 */
package com.syvazo.mestrino;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    static void reset() {
    }
}
