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
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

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

    /** Robolectric keeps one class loader, and so one ApiClient, for all tests: one port serves them. */
    private static int port;
    private static SongsServer server;
    public static ServiceController<PlayerService> service;

    private Host() {
    }

    /**
     * A new process of a newly installed app, its static state as at first start, the storage and
     * record-audio permissions granted; the songs service answers from stubs/songs/{settings}, or
     * is down for null.
     */
    public static Application freshProcess(String settings) throws Exception {
        if (server != null) server.stop();
        server = new SongsServer(new File("stubs/songs/catalogue.json"), new File("stubs/songs", String.valueOf(settings)), port);
        port = server.port();
        Constants.baseUrl = server.baseUrl();
        Constants.phpBaseUrl = Constants.baseUrl + "api/";
        Constants.searchUrl = Constants.phpBaseUrl + "encuentra.php?buk=";
        Constants.appUrl = Constants.phpBaseUrl + "app/";
        if (settings == null) server.stop();
        Constants.downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constants.folderName;
        Helpers.musicCache.clear();
        Helpers.sessionFlag = 0;
        HomeActivity.playerService = null;

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // as on a device without Google Play services
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 50));
        return app;
    }

    /** The launcher's tap: the launch intent's activity, then the activity it starts, with the service it binds. */
    public static HomeActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Intent next = waitFor(() -> shadowOf(app).getNextStartedActivity());
        service = Robolectric.buildService(PlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.get().onBind(null));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        idle();
        return home;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the pager's smooth scroll, which only a draw pass advances, reach its page. */
    public static void settle(ViewPager pager) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        idle();
    }

    /** Runs the main thread until value gives something other than null or false (10 s at most). */
    public static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(10)) {
            idle();
            T v = value.get();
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
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append("\n  ").append(shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
