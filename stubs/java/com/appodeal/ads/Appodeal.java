package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Appodeal ad SDK's entry point (com.appodeal.ads.Appodeal), which is not served
 * anywhere the build can reach. It keeps the SDK's static calls and ad-type constants and shows no
 * ad: show() returns false, so a screen lays out as if no banner had loaded. Once the SDK has been
 * started (show or onResume, the calls behind BannerAdActivity's hooks), f_3 holds the
 * application context, as the SDK's own internals (ExceptionStore) expect.
 */
public class Appodeal {

    public static final int BANNER = 4;
    public static final int BANNER_BOTTOM = 8;

    /** The application context, set once the SDK has been started; null before. */
    public static Context f_3;

    /** Asks for the given ad types to be shown. No ad is ever loaded here, so it returns false. */
    public static boolean show(Activity activity, int adTypes) {
        start(activity);
        return false;
    }

    /** Hides a shown banner; with no ad shown there is nothing to take down. */
    public static void hide(Activity activity, int adTypes) {
    }

    public static void onResume(Activity activity, int adTypes) {
        start(activity);
    }

    /** Releases the given ad types' views; none are ever made here. */
    public static void destroy(int adTypes) {
    }

    private static void start(Activity activity) {
        if (f_3 == null && activity != null) {
            f_3 = activity.getApplicationContext();
        }
    }
}
