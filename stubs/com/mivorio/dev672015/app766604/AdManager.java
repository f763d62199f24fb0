// Stand-in for the ad service: it loads no ads and leaves the ad container empty.
package com.mivorio.dev672015.app766604;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    /**
     * Would fill the container (which may be null) with a content ad.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would refresh the ads shown when a screen comes back.
     */
    public static void resume() {
    }
}
