/*
 * Tests what the start activity stores before HomeActivity opens, for a songs service that is
 * down, that answers with the settings file, with an empty notice list, or with no file at all.
 * Stored values are compared as Gson JSON strings, which needs no equals on Config or Notice.
 */
package the.music.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.view.ViewPager;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import the.music.app.activity.HomeActivity;
import unnamed.Config;
import unnamed.Constants;
import unnamed.Helpers;
import unnamed.Notice;

/** StartActivity's jobs: the config and notice it saves, and the way into HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Gson gson = new Gson();

    @Test
    public void withoutServerTheLaunchReachesHomeWithTheDefaultConfig() throws Exception {
        Application app = Host.freshProcess(null);
        HomeActivity home = Host.launch();
        assertEquals(4, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
        // Host.screen lists shown texts in layout order, so this checks that the tab labels come
        // in order right after the activity name.
        assertTrue(Host.screen(home).startsWith(HomeActivity.class.getName() + "\n  Home\n  Search\n  Files\n  Web\n  Share"));
        assertEquals(gson.toJson(Constants.defaultConfig()), gson.toJson(Helpers.loadConfig(app)));
        assertNull(Helpers.loadNotice(app));
    }

    @Test
    public void theServersConfigIsSavedWithTheNoticeForTheDevicesLanguage() throws Exception {
        Application app = Host.freshProcess(Host.SETTINGS);
        Host.launch();
        Config served = gson.fromJson(new String(Files.readAllBytes(Host.SETTINGS.toPath())), Config.class);
        assertEquals(gson.toJson(served), gson.toJson(Helpers.loadConfig(app)));
        assertEquals(2, Helpers.loadNotice(app).id); // "eng", not the first one
    }

    @Test
    public void aStoredNoticeGivesWayOnlyToANewerOne() throws Exception {
        // Locale.setDefault is JVM-wide, so the old locale is restored in finally for the tests
        // that follow.
        Locale locale = Locale.getDefault();
        try {
            Application app = Host.freshProcess(Host.SETTINGS);
            Locale.setDefault(Locale.GERMANY); // no notice in German: the first one
            Notice newer = new Notice();
            newer.id = 9;
            // A stored notice with id 9 is kept over the served one, while a stored id 1 is
            // replaced by the served notice with id 3.
            Helpers.saveNotice(app, newer);
            Host.launch();
            assertEquals(9, Helpers.loadNotice(app).id);

            Notice older = new Notice();
            older.id = 1;
            Helpers.saveNotice(app, older);
            Host.launch();
            assertEquals(3, Helpers.loadNotice(app).id);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anEmptyNoticeListSelectsNoNotice() throws Exception {
        Application app = Host.freshProcess(Host.settings("notice", new Notice[0]));
        assertEquals(4, ((ViewPager) Host.launch().findViewById(R.id.pager)).getAdapter().getCount());
        assertNull(Helpers.loadNotice(app));
    }

    @Test
    public void anUnsuccessfulReplySavesAnEmptyConfig() throws Exception {
        Application app = Host.freshProcess(new File("stubs/songs/missing.json"));
        Host.launch();
        // An unsuccessful reply stores an empty new Config, unlike a service that is down, which
        // stores Constants.defaultConfig().
        assertEquals(gson.toJson(new Config()), gson.toJson(Helpers.loadConfig(app)));
        assertNull(Helpers.loadNotice(app));
    }
}
