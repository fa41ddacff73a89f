// Stand-in for the StartApp SDK (not served): an interstitial is an empty full-screen dialog.
package com.startapp.android.publish.adsCommon;

import android.app.Dialog;
import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    /**
     * Opens an empty dialog; StartApp shows an ad.
     */
    public static void showAd(Context context) {
        new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen).show();
    }

    public static void disableSplash() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onBackPressed() {
    }
}
