// Stand-in for the StartApp SDK (not served): no ad network is contacted.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;

public class StartAppSDK {

    /**
     * Empty; StartApp initializes its SDK here.
     */
    public static void init(Activity activity, String appId, boolean returnAdsEnabled) {
    }
}
