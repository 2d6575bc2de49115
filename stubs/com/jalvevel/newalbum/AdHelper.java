package com.jalvevel.newalbum;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ads and leaves the
 * ad container empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Would load an ad into the given container. */
    public static void attach(Activity activity, LinearLayout container) {
    }

    /** Would resume the ad view after the activity resumes. */
    public static void resume() {
    }
}
