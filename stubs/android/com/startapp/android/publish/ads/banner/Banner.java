// Stand-in for the StartApp SDK (not served): an empty banner view of the standard size.
package com.startapp.android.publish.ads.banner;

import android.app.Activity;
import android.view.View;

/**
 * Loads and draws no ad, unlike the StartApp banner.
 */
public class Banner extends View {

    public Banner(Activity activity) {
        super(activity);
    }

    /** A standard banner, 320x50 dp. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(320 * density), widthMeasureSpec),
                resolveSize(Math.round(50 * density), heightMeasureSpec));
    }
}
