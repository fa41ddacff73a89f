/*
 * Tests HomeActivity on its own concerns, each test starting from Host.freshProcess and
 * Host.launch so static settings, the stored notice and the songs service begin anew. Settings
 * come from stubs/songs/config.json or a copy with one key changed by Host.settings. Results are
 * read from views, Robolectric's recorded intents, dialogs and permission requests, and the stored
 * config and notice.
 */
package the.music.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import the.music.app.activity.HomeActivity;
import unnamed.AppOpsHelper;
import unnamed.Constants;
import unnamed.Helpers;
import unnamed.Notice;

/** HomeActivity's own jobs: tabs, back, share, notice, ads, web tab, rotation, permissions. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * A tab's highlight is its background colour; the cast expects each tab's background to be a
     * plain ColorDrawable.
     */
    private static int background(HomeActivity home, int id) {
        return ((ColorDrawable) home.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void eachTabShowsItsPageHighlightedAndBackLeavesOnlyFromOutsideSearch() throws Exception {
        Host.freshProcess(Host.SETTINGS);
        HomeActivity home = Host.launch();
        ViewPager pager = home.findViewById(R.id.pager);
        int[] tabs = {R.id.tab_home, R.id.tab_buscar, R.id.tab_file, R.id.tab_web};
        int on = ContextCompat.getColor(home, R.color.colorAccentNew);
        int off = ContextCompat.getColor(home, R.color.main_back_menu_bar);
        // Visiting pages 1, 2, 3 and then 0 leaves the start page first and checks that each
        // switch turns exactly one tab on: on page 2, for example, only tab_file has
        // colorAccentNew and the other three main_back_menu_bar.
        for (int page : new int[] {1, 2, 3, 0}) {
            Host.openPage(home, tabs[page], page);
            assertEquals(page, pager.getCurrentItem());
            for (int tab = 0; tab < tabs.length; tab++) assertEquals(tab == page ? on : off, background(home, tabs[tab]));
        }
        Host.openPage(home, R.id.tab_buscar, 1);
        // Back on the search page returns to page 0 and keeps the activity; back on the files page
        // finishes it.
        home.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(home.isFinishing());
        Host.openPage(home, R.id.tab_file, 2);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void shareOffersBothStoreLinks() throws Exception {
        Host.freshProcess(Host.SETTINGS);
        HomeActivity home = Host.launch();
        home.findViewById(R.id.tab_compartir).performClick();
        // The share tab's intent is a chooser, so the text is read from the wrapped EXTRA_INTENT;
        // the two store links are joined by a line break.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(home.getString(R.string.play_store_link) + "\n" + home.getString(R.string.play_store_link_alter),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theNoticeShowsItsTimesThenNoMore() throws Exception {
        Application app = Host.freshProcess(Host.SETTINGS);
        // The served notice shows on each of two launches, and timesCount grows by one per launch;
        // the third launch no longer shows it and leaves the count at 2.
        for (int shown = 1; shown <= 2; shown++) {
            HomeActivity home = Host.launch();
            assertEquals(View.VISIBLE, home.findViewById(R.id.omment_dialog).getVisibility());
            assertEquals(shown, Helpers.loadNotice(app).timesCount);
            TextView text = home.findViewById(R.id.comment_text);
            assertEquals("A new version is out", text.getText().toString());
            assertEquals(Color.WHITE, text.getCurrentTextColor());
            assertEquals(Color.parseColor("#3F51B5"), background(home, R.id.comment_send));
            assertEquals("Later", ((TextView) home.findViewById(R.id.comment_later)).getText().toString());
            if (shown == 1) {
                // comment_send starts a view intent for the notice's link and leaves the notice
                // up; comment_later then hides it.
                home.findViewById(R.id.comment_send).performClick();
                assertEquals("https://www.songs.example/app/", shadowOf(home).getNextStartedActivity().getDataString());
                home.findViewById(R.id.comment_later).performClick();
                assertEquals(View.GONE, home.findViewById(R.id.omment_dialog).getVisibility());
            }
        }
        assertEquals(View.GONE, Host.launch().findViewById(R.id.omment_dialog).getVisibility());
        assertEquals(2, Helpers.loadNotice(app).timesCount);
    }

    @Test
    public void withSkipOffTheNoticeHasNoSkipButton() throws Exception {
        Application app = Host.freshProcess(Host.SETTINGS);
        Host.launch();
        Notice notice = Helpers.loadNotice(app);
        // The first launch stored the served notice; editing it and resetting timesCount to 0
        // makes the next launch show it again, now with the skip button hidden and disabled.
        notice.btnSkipEnable = false;
        notice.timesCount = 0;
        Helpers.saveNotice(app, notice);
        HomeActivity home = Host.launch();
        assertEquals(View.VISIBLE, home.findViewById(R.id.omment_dialog).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.comment_later).getVisibility());
        assertFalse(home.findViewById(R.id.comment_later).isEnabled());
    }

    @Test
    public void configAndNoticeAreStoredAsTheyWereGiven() throws Exception {
        // With no settings file the songs service is down, and no launch has run, so neither
        // config nor notice is stored yet.
        Application app = Host.freshProcess(null);
        assertNull(Helpers.loadConfig(app));
        assertNull(Helpers.loadNotice(app));
        Notice notice = new Notice();
        notice.id = 4;
        notice.messageText = "hello";
        Helpers.saveNotice(app, notice);
        Helpers.saveConfig(app, Constants.defaultConfig());
        // Comparing Gson output checks that every field survives the save and load, without
        // relying on equals in Notice or Config.
        Gson gson = new Gson();
        assertEquals(gson.toJson(notice), gson.toJson(Helpers.loadNotice(app)));
        assertEquals(gson.toJson(Constants.defaultConfig()), gson.toJson(Helpers.loadConfig(app)));
    }

    @Test
    public void theAdMobBannerLoadsShowsAndTellsThePagesAndEverySecondDownloadShowsAnInterstitial() throws Exception {
        Host.freshProcess(Host.SETTINGS);
        HomeActivity home = Host.launch();
        ViewGroup container = home.findViewById(R.id.admob_container);
        assertTrue(container.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertEquals(View.VISIBLE, container.getVisibility());
        View page = Host.openPage(home, R.id.tab_buscar, 1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.search_connection_error).getVisibility());

        ListView list = page.findViewById(R.id.list_view);
        Host.waitFor(() -> list.getAdapter().getCount() > 0);
        // The first download shows no dialog and the second one does, an interstitial going with
        // every second download; idle lets the click's posted work run before the dialog is
        // checked.
        Host.row(list, 0).findViewById(R.id.download_button).performClick();
        Host.idle();
        assertNull(ShadowDialog.getLatestDialog());
        Host.row(list, 1).findViewById(R.id.download_button).performClick();
        Host.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theFacebookAndStartAppBannersGoInTheContainer() throws Exception {
        // typeAds 1 and 2 each put a different banner class into the same admob_container; with 1
        // the container is also hidden.
        Host.freshProcess(Host.settings("typeAds", 1));
        ViewGroup container = Host.launch().findViewById(R.id.admob_container);
        assertTrue(container.getChildAt(0) instanceof com.facebook.ads.AdView);
        assertEquals(View.GONE, container.getVisibility());

        Host.freshProcess(Host.settings("typeAds", 2));
        container = Host.launch().findViewById(R.id.admob_container);
        assertTrue(container.getChildAt(0) instanceof com.startapp.android.publish.ads.banner.Banner);
    }

    @Test
    public void theWebTabLoadsTheAppPageOrShowsTheConnectionError() throws Exception {
        Host.freshProcess(Host.SETTINGS);
        HomeActivity home = Host.launch();
        View start = Host.openPage(home, R.id.tab_home, 0);
        // While the start page loads, its web view stays hidden and the progress layout shows.
        assertEquals(View.GONE, start.findViewById(R.id.information_webview).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.progress_layout).getVisibility());
        WebView web = Host.openPage(home, R.id.tab_web, 3).findViewById(R.id.web_view);
        // The web tab loads Constants.appUrl, which freshProcess points at the songs service, with
        // JavaScript on.
        assertEquals(Constants.appUrl, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        Host.freshProcess(Host.SETTINGS);
        // Having no active network, set after the process reset and before the launch, makes the
        // web tab show connection_error in place of the web view.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        View page = Host.openPage(Host.launch(), R.id.tab_web, 3);
        assertEquals(View.VISIBLE, page.findViewById(R.id.connection_error).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.web_view).getVisibility());
    }

    @Test
    public void rotationRebuildsThePagerAndItsTabs() throws Exception {
        Host.freshProcess(Host.SETTINGS);
        HomeActivity home = Host.launch();
        ViewPager before = home.findViewById(R.id.pager);
        Configuration landscape = new Configuration(home.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange keeps the same activity object but recreates its views, so the pager
        // is a new one that must still have 4 pages and follow the tabs and their highlight.
        Host.home.configurationChange(landscape);
        assertTrue(home == Host.home.get());
        ViewPager after = home.findViewById(R.id.pager);
        assertNotSame(before, after);
        assertEquals(4, after.getAdapter().getCount());
        Host.openPage(home, R.id.tab_file, 2);
        assertEquals(2, after.getCurrentItem());
        assertEquals(ContextCompat.getColor(home, R.color.colorAccentNew), background(home, R.id.tab_file));
    }

    @Test
    public void storageAndRecordAudioAreAskedForAtStart() throws Exception {
        Application app = Host.freshProcess(Host.SETTINGS);
        // Both permissions start denied: launching requests them, and hasStoragePermission then
        // returns false and makes a request of its own with another request code. Granting storage
        // alone is enough for it to return true.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        HomeActivity home = Host.launch();
        assertEquals(967, shadowOf(home).getLastRequestedPermission().requestCode);
        assertFalse(home.hasStoragePermission());
        assertEquals(966, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(home.hasStoragePermission());
    }

    @Test
    public void appOpsHelperGivesTheOpAndItsMode() throws Exception {
        Application app = Host.freshProcess(null);
        // Under Robolectric the op for RECORD_AUDIO is allowed for the app's own package.
        String op = AppOpsHelper.getOpForPermission(Manifest.permission.RECORD_AUDIO);
        assertEquals(AppOpsManager.OPSTR_RECORD_AUDIO, op);
        assertEquals(AppOpsManager.MODE_ALLOWED, AppOpsHelper.checkOp(app, op, app.getPackageName()));
    }
}
