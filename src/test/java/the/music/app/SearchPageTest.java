/*
 * Robolectric tests that drive the search tab of HomeActivity through the Host helpers against the
 * songs service. They check what the list, the progress panel, the download row and the unlock
 * panel show. Every test first calls open, which starts a fresh process with the given settings,
 * launches the activity, opens the tab and waits for the top list. Items are read back from the
 * list adapter as Music objects. After each click, rows are looked up again through Host.row
 * rather than kept.
 */
package the.music.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import the.music.app.activity.HomeActivity;
import unnamed.Constants;
import unnamed.Music;

/** The search page (SearchFragment2) against the songs service: top list, search, download, unlock. */
@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {

    private View page;
    private ListView list;

    private void open(File settings) throws Exception {
        Host.freshProcess(settings);
        HomeActivity home = Host.launch();
        page = Host.openPage(home, R.id.tab_buscar, 1);
        list = page.findViewById(R.id.list_view);
        // The top list is not there yet when the page opens; waiting for a non-empty adapter keeps
        // every test from asserting on an empty list.
        Host.waitFor(() -> list.getAdapter().getCount() > 0);
    }

    /**
     * Walks the adapter in list order and collects each Music item's id when ids is true, or its
     * title otherwise.
     */
    private List<String> column(boolean ids) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Music m = (Music) list.getAdapter().getItem(i);
            out.add(ids ? m.id : m.title);
        }
        return out;
    }

    @Test
    public void theTopListIsShownOnOpening() throws Exception {
        open(Host.SETTINGS);
        // The top list is expected to keep its titles unchanged, with the /, _ and @ still in
        // them, unlike the search results in the next test.
        assertEquals(Arrays.asList("Morning Light", "Rock/Roll Forever", "Night_Drive @ 2AM", "Endless Rock Jam",
                "Symphony Rock Live", "Quiet Waves"), column(false));
        assertEquals("Morning Light", ((TextView) Host.row(list, 0).findViewById(R.id.title_bold)).getText().toString());
    }

    @Test
    public void searchDropsLongSongsCleansTitlesAndSkipsARepeat() throws Exception {
        open(Host.SETTINGS);
        View progress = page.findViewById(R.id.progress_layout);
        ((TextView) page.findViewById(R.id.search_box)).setText("E");
        page.findViewById(R.id.button_search).performClick();
        // The progress panel must show as soon as the click happens, before any result has
        // arrived.
        assertEquals(View.VISIBLE, progress.getVisibility());
        Host.waitFor(() -> progress.getVisibility() == View.GONE);
        // The expected cleaning takes the slash out of "Rock/Roll Forever". It takes the _ and @
        // out of "Night_Drive @ 2AM" but keeps both spaces, giving "NightDrive  2AM". "Morning
        // Light" has no e, while "Endless Rock Jam" and "Symphony Rock Live" do, so their absence
        // is the dropping of long songs that the test name refers to.
        assertEquals(Arrays.asList("RockRoll Forever", "NightDrive  2AM", "Quiet Waves"), column(false));
        // The ids come back in the same order as the titles, which ties each cleaned title to its
        // own song.
        assertEquals(Arrays.asList("Zp3xL8wQe0B", "Hn5cV7yUi2C", "Qe2aS9dLr7F"), column(true));

        ((TextView) page.findViewById(R.id.search_box)).setText("e");
        page.findViewById(R.id.button_search).performClick();
        // Searching "e" right after "E" is expected to count as a repeat, so no search starts and
        // the progress panel stays hidden.
        assertEquals(View.GONE, progress.getVisibility());

        Host.stopSongsService(); // the top list fails: the results are gone all the same
        page.findViewById(R.id.button_top_list).performClick();
        Host.waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(0, list.getCount());
    }

    @Test
    public void aDownloadShowsItsPercentageThenTheCheck() throws Exception {
        open(Host.SETTINGS);
        // Item 5 is "Quiet Waves", the last of the six top-list titles, whose id is Qe2aS9dLr7F in
        // the search test.
        Music song = (Music) list.getAdapter().getItem(5);
        Host.row(list, 5).findViewById(R.id.download_button).performClick();
        View row = Host.row(list, 5);
        assertEquals(View.VISIBLE, row.findViewById(R.id.downloading_layout).getVisibility());
        assertEquals("0%", ((TextView) row.findViewById(R.id.percentaje)).getText().toString());

        // The test takes stateDownloading 3 as finished, and it expects the percentage to stop at
        // 99, not 100.
        Host.waitFor(() -> song.stateDownloading == 3);
        assertEquals(99, song.downloadPercentaje);
        // The saved name joins the title, the id and a third part with double underscores and ends
        // in .m4a.
        File file = new File(Constants.downloadDir, "Quiet Waves__Qe2aS9dLr7F__2-58.m4a");
        // 44 + 2 * 8000 = 16044 bytes. That is the WAV header written by SongsServer.tone plus
        // AUDIO_SECONDS (2) times SAMPLE_RATE (8000) one-byte samples, so the whole served file
        // must reach the disk.
        assertEquals(44 + 2 * 8000, file.length());
        // Once the download is done, the song's url points at the local file instead of a remote
        // address.
        assertEquals(file.getPath(), song.url);
        ImageView button = Host.row(list, 5).findViewById(R.id.download_button);
        assertEquals(R.drawable.ic_check, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFailedLookupShowsTheErrorIcon() throws Exception {
        open(Host.SETTINGS);
        // With the service stopped before the click, the lookup for the download fails;
        // stateDownloading 2 is the state the test waits for in that case.
        Host.stopSongsService();
        Music song = (Music) list.getAdapter().getItem(0);
        Host.row(list, 0).findViewById(R.id.download_button).performClick();
        Host.waitFor(() -> song.stateDownloading == 2);
        ImageView button = Host.row(list, 0).findViewById(R.id.download_button);
        assertEquals(R.drawable.ic_error, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theSearchBoxUnlocksAfterEnoughTapsAndStaysUnlocked() throws Exception {
        open(Host.settings("showBoxClicks", true));
        View box = (View) page.findViewById(R.id.search_box).getParent();
        View unlock = page.findViewById(R.id.unlock_search);
        assertEquals(View.GONE, box.getVisibility());
        // The loop taps clicksToUnlock - 1 times, one short of unlocking. With a clicksToUnlock of
        // 5, for instance, that is 4 taps, and the counter text must read 4.
        for (int i = 1; i < Constants.clicksToUnlock; i++) page.findViewById(R.id.unlock_search_button).performClick();
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(String.valueOf(Constants.clicksToUnlock - 1),
                ((TextView) page.findViewById(R.id.unlock_clicks_text)).getText().toString());
        page.findViewById(R.id.unlock_search_button).performClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.GONE, unlock.getVisibility());

        // A new activity in the same process, with no freshProcess call, must still show the box,
        // so the unlock outlasts the activity that recorded it.
        page = Host.openPage(Host.launch(), R.id.tab_buscar, 1);
        assertEquals(View.VISIBLE, ((View) page.findViewById(R.id.search_box).getParent()).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.unlock_search).getVisibility());
    }
}
