/*
 * Holds the remote feature switches and ad choice. Helpers stores them as JSON in preferences, and
 * the search screen reads them.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

public class Config implements Serializable {
    public boolean showPubli;
    public boolean showBoxSearch;
    public boolean showButtonDownloadMusic;
    public boolean showButtonShareMusic;
    public boolean showBoxClicks;
    public boolean showReturnAd;
    public ArrayList<Notice> notice;
    /**
     * SearchFragment2.showInterstitialAd treats 0, 1 and 2 as three different ad SDKs.
     */
    public int typeAds;
}
