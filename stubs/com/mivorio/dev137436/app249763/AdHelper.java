// Stand-in: the app's ads are not rebuilt. This shows no ad; it only lets the pages run.
package com.mivorio.dev137436.app249763;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
        loadAd(activity, layout, AdSettings.AdPosition.CONTENT);
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdSettings.AdPosition position) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
