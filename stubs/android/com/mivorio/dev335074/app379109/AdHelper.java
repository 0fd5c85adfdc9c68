package com.mivorio.dev335074.app379109;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this project: it shows no ad, so the screens'
 * ad space stays empty.
 */
public class AdHelper {

    /** Would load a banner into the screen's ad space; shows nothing. */
    public static void loadAd(Activity activity, LinearLayout contentAdLayout) {
    }

    /** Would resume the ads when a screen comes back; does nothing. */
    public static void resume() {
    }
}
