package the.music.app;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import the.music.app.activity.HomeActivity;

/**
 * The start (see README): runs the app in Robolectric against the songs service in stubs/songs,
 * as a new user opens it from the launcher, and prints each of the home screen's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.freshProcess(new File("stubs/songs", System.getProperty("settings", "config.json")));
        HomeActivity home = Host.launch();
        int[] tabs = {R.id.tab_home, R.id.tab_buscar, R.id.tab_file, R.id.tab_web};
        for (int page = 0; page < tabs.length; page++) {
            Host.openPage(home, tabs[page], page);
            System.out.println("\n=== page " + page + " ===\n" + Host.screen(home));
        }
    }
}
