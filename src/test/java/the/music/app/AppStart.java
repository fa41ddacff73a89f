/*
 * Drives the whole app once through Host as a user would, printing Host.screen after each step in
 * place of assertions, so it fails only when a Host.waitFor runs past its limit or a view is
 * missing. The system properties settings and query choose the settings file under stubs/songs and
 * the search text, falling back to config.json and "e" when unset.
 */
package the.music.app;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import the.music.app.activity.HomeActivity;
import unnamed.Music;

/**
 * The start (see README): runs the app in Robolectric against the songs service in stubs/songs,
 * as a new user opens it from the launcher, and prints the screen after each step a user takes:
 * the notice, the search page's top list, a search, a download, playing it, the files and web pages.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private HomeActivity home;

    @Test
    public void start() throws Exception {
        Host.freshProcess(new File("stubs/songs", System.getProperty("settings", "config.json")));
        home = Host.launch();
        print("opened from the launcher");
        home.findViewById(R.id.comment_later).performClick();
        print("notice skipped");

        View search = Host.openPage(home, R.id.tab_buscar, 1);
        ListView list = search.findViewById(R.id.list_view);
        // The top list comes from the songs service on another thread, so the step waits for rows
        // rather than reading the adapter at once.
        Host.waitFor(() -> list.getAdapter().getCount() > 0);
        print("search page with the top list");
        ((TextView) search.findViewById(R.id.search_box)).setText(System.getProperty("query", "e"));
        search.findViewById(R.id.button_search).performClick();
        Host.waitFor(() -> search.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        print("searched for \"" + System.getProperty("query", "e") + "\"");
        // A search with no results skips the download and play steps; otherwise row 0 is the
        // search's first result.
        if (list.getAdapter().getCount() > 0) {
            Music song = (Music) list.getAdapter().getItem(0);
            Host.row(list, 0).findViewById(R.id.download_button).performClick();
            // stateDownloading above 1 ends the wait, and only 3 prints as done: 3 prints done, 2
            // prints failed.
            Host.waitFor(() -> song.stateDownloading > 1);
            print("download of \"" + song.title + "\" " + (song.stateDownloading == 3 ? "done" : "failed"));
            Host.row(list, 0).findViewById(R.id.play_button).performClick();
            Host.waitFor(() -> "PLAYING".equals(Host.service.get().state) || "ERROR".equals(Host.service.get().state));
            print("\"" + song.title + "\" " + Host.service.get().state);
        }
        Host.openPage(home, R.id.tab_file, 2);
        print("files page");
        Host.openPage(home, R.id.tab_web, 3);
        print("web page (" + ((android.webkit.WebView) home.findViewById(R.id.web_view)).getUrl() + ")");
    }

    private void print(String step) {
        System.out.println("\n=== " + step + " ===\n" + Host.screen(home));
    }
}
