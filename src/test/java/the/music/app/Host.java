/*
 * Stands in for the device around the app under Robolectric: freshProcess resets static state and
 * the songs service, and launch goes through the launcher activity into HomeActivity with
 * PlayerService bound. The remaining helpers open tabs, build rows, deliver recorded service
 * starts, run the main looper and read the screen. The static fields carry the server, the one
 * PlayerService and the current HomeActivity controller between these calls and the tests, which
 * read Host.service and Host.home directly. freshProcess must run before launch, and launch before
 * any helper that needs home or service.
 */
package the.music.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import songsservice.SongsServer;
import the.music.app.activity.HomeActivity;
import the.music.app.service.PlayerService;
import unnamed.Constants;
import unnamed.Helpers;

/**
 * The part a device plays for the app under Robolectric: a fresh process, the songs service, the
 * user's grants, the launcher's tap, the activity and service starts that Robolectric only records.
 */
public final class Host {

    /** Milliseconds each song lasts for the media player; the songs service serves 2 s of audio. */
    public static final int SONG_MS = 2000;
    public static final File SETTINGS = new File("stubs/songs/config.json");

    /** Robolectric keeps one class loader, and so one ApiClient, for all tests: one port serves them. */
    private static int port;
    private static SongsServer server;
    public static ServiceController<PlayerService> service;
    public static ActivityController<HomeActivity> home;

    private Host() {
    }

    /**
     * A new process of a newly installed app, its static state as at first start, the storage and
     * record-audio permissions granted; the songs service answers with the settings file, or is
     * down for null.
     */
    public static Application freshProcess(File settings) throws Exception {
        // The last test's server and service are stopped first, and service is set to null so
        // launch creates a new one.
        if (server != null) server.stop();
        if (service != null) service.destroy();
        service = null;
        // On a device the last process's position poller ended with it; here its thread lives on,
        // so each AsyncTask gets a thread of its own rather than a place in the one serial queue.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        server = new SongsServer(new File("stubs/songs/catalogue.json"), settings, port);
        port = server.port();
        // Every URL derives from the new server's base: searchUrl, for example, becomes baseUrl +
        // "api/encuentra.php?buk=".
        Constants.baseUrl = server.baseUrl();
        Constants.phpBaseUrl = Constants.baseUrl + "api/";
        Constants.searchUrl = Constants.phpBaseUrl + "encuentra.php?buk=";
        Constants.appUrl = Constants.phpBaseUrl + "app/";
        // For null settings the server is stopped only after the URLs are set, so the app still
        // points at its address and finds nothing listening.
        if (settings == null) server.stop();
        Constants.downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constants.folderName;
        // Static fields outlive each test, so the music cache, the session flag and HomeActivity's
        // service reference are reset to the state a new process would have.
        Helpers.musicCache.clear();
        Helpers.sessionFlag = 0;
        HomeActivity.playerService = null;

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // as on a device without Google Play services
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Every data source plays for SONG_MS, which the player tests count on for the seek bar's
        // maximum and for completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 50));
        return app;
    }

    /** stubs/songs/config.json with one setting changed, as a new settings file. */
    public static File settings(String name, Object value) throws IOException {
        // Replaces or adds one top-level key: settings("typeAds", 1) gives the same config with
        // "typeAds":1.
        JsonObject config = new Gson().fromJson(new String(Files.readAllBytes(SETTINGS.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        config.add(name, new Gson().toJsonTree(value));
        File file = File.createTempFile("settings", ".json");
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The launcher's tap: the launch intent's activity, then the activity it starts, with the service it binds. */
    public static HomeActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the app's start activity; once that activity is set up, the
        // intent it starts is the one HomeActivity is built with.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        // Robolectric records the started activity without running it, so waitFor polls until the
        // start activity's background work has produced that intent.
        Intent next = waitFor(() -> shadowOf(app).getNextStartedActivity());
        if (service == null) { // the process's one service, as a device keeps it running
            service = Robolectric.buildService(PlayerService.class).create();
            // Registering the binder lets HomeActivity's bindService reach this service, which
            // Robolectric would not start by itself.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, PlayerService.class), service.get().onBind(null));
        }
        home = Robolectric.buildActivity(HomeActivity.class, next).setup();
        // a second for the first frames, the pages and the banner to come in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return home.get();
    }

    /** A user's tap on a tab, once the pager has scrolled: the page's view. */
    public static View openPage(HomeActivity home, int tab, int position) {
        home.findViewById(tab).performClick();
        settle((ViewPager) home.findViewById(R.id.pager));
        // Pages are looked up by the tag android:switcher:<pager id>:<position>, so the lookup
        // runs after settle, once the page has been made.
        return home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    /** Row i of the list as its adapter makes it for the list. */
    public static View row(ListView list, int i) {
        // The view is built fresh with no recycled view and is not the one in the list; its
        // buttons still go through the adapter's listeners, so tests call row again to see a
        // change.
        return list.getAdapter().getView(i, null, list);
    }

    /** Hands the service the intents sent to it, as the system would. */
    public static void deliverServiceStarts() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Each recorded start is passed as startCommand with flags 0 and start id 1, and
            // queued main-thread work runs afterwards.
            service.withIntent(i).startCommand(0, 1);
        }
        idle();
    }

    public static void stopSongsService() {
        server.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the pager's smooth scroll, which only a draw pass advances, reach its page. */
    public static void settle(ViewPager pager) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of virtual time, one computeScroll call moves the pager onto its page;
        // the idle that follows runs what the page change posted.
        pager.computeScroll();
        idle();
    }

    /** Runs the main thread, its clock keeping pace, until value gives something other than null or false (10 s at most). */
    public static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(10)) {
            // Each pass advances the main looper by 10 ms of virtual time and then sleeps 10 ms of
            // real time, so background threads and the songs service move on too; the 10 s limit
            // is measured in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            T v = value.get();
            // A Boolean supplier ends on true; any other type ends on its first non-null value,
            // which is returned, as launch does with the started intent.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
        }
    }

    /** The activity's name and the texts a user sees on its screen, one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName());
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is hidden, or has no visible area on screen, is skipped together with all
        // its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint; children are walked depth-first in child
            // order, which sets the order of the lines.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append("\n  ").append(shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
