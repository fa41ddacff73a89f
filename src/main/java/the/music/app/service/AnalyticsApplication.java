/*
 * Holds one analytics instance, set when the application starts, and builds a single shared
 * tracker from it on first use.
 */
package the.music.app.service;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import unnamed.Constants;

public class AnalyticsApplication extends Application {

    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = GoogleAnalytics.getInstance(this);
    }

    /**
     * Synchronized so simultaneous first calls create only one tracker; it needs onCreate to have
     * set analytics first.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = analytics.newTracker(Constants.analyticsId);
        }
        tracker.enableAdvertisingIdCollection(true);
        return tracker;
    }

}
