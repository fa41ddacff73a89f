/*
 * Gathers the endpoints, storage folder, unlock threshold and ad keys as static fields, plus the
 * fallback Config. The derived URLs are joined once when the class loads, so changing phpBaseUrl
 * at run time does not update searchUrl or appUrl.
 */
package unnamed;

import android.os.Environment;

import java.io.File;

public class Constants {

    public static String baseUrl = "https://www.songs.example/";
    public static String phpBaseUrl = "https://www.songs.example/api/";
    public static String searchUrl = phpBaseUrl + "encuentra.php?buk=";
    public static String appUrl = phpBaseUrl + "app/";
    public static String folderName = "Music";
    public static int maxConcurrentDownloads = 4;
    public static int clicksToUnlock = 50;
    /**
     * Resolved once when the class loads. Helpers.getDownloadedMusic builds the same path itself
     * to scan the folder, but uses this field for each track's url.
     */
    public static String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + folderName;
    public static String analyticsId = "UA-000000000-0";
    public static String appId = "YOUR_APP_ID";

    public static String adKeyA = "YOUR_PLACEMENT_ID_A";

    public static String adKeyB = "YOUR_PLACEMENT_ID_B";

    public static String admobAppId = "ca-app-pub-0000000000000000~0000000000";
    public static String bannerAdUnit = "ca-app-pub-0000000000000000/0000000000";
    public static String interstitialAdUnit = "ca-app-pub-0000000000000000/0000000001";

    /**
     * Returns a new Config with ads and the search box on, every optional button and the click
     * unlocker off, and typeAds 2, which showInterstitialAd maps to the StartApp call.
     */
    public static Config defaultConfig() {
        Config config = new Config();
        config.showPubli = true;
        config.showBoxSearch = true;
        config.showButtonDownloadMusic = false;
        config.showButtonShareMusic = false;
        config.showBoxClicks = false;
        config.showReturnAd = false;
        config.typeAds = 2;
        return config;
    }

}
