/*
 * Tests the local files page against one-byte files written into Constants.downloadDir before each
 * launch, reading its state from the Music items in the list's adapter. Each test starts with
 * open, which gives a fresh process and the page at position 2. Helpers.getDownloadedMusic is the
 * reference for the titles and their order, and the file names carry title, id and duration as the
 * last file tests check.
 */
package the.music.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import the.music.app.activity.HomeActivity;
import unnamed.Constants;
import unnamed.Helpers;
import unnamed.Music;

/** The local files page (SearchFragment) over the Music folder. */
@RunWith(RobolectricTestRunner.class)
public class FilesPageTest {

    private HomeActivity home;
    private View page;
    private ListView list;

    /**
     * Files are written before Host.launch so the page finds them when it first lists the folder;
     * each holds the single byte 1, which the share test reads back.
     */
    private void open(String... files) throws Exception {
        Host.freshProcess(Host.SETTINGS);
        File dir = new File(Constants.downloadDir);
        dir.mkdirs();
        for (String name : files) Files.write(new File(dir, name).toPath(), new byte[] {1});
        home = Host.launch();
        page = Host.openPage(home, R.id.tab_file, 2);
        list = page.findViewById(R.id.listViewMusic);
    }

    /**
     * Titles come from the adapter's Music items in adapter order, not from drawn rows.
     */
    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((Music) list.getAdapter().getItem(i)).title);
        return out;
    }

    @Test
    public void theDownloadedFilesAreListedOrTheEmptyView() throws Exception {
        open();
        assertEquals(View.VISIBLE, page.findViewById(R.id.empty_view).getVisibility());

        // Comparing with Helpers.getDownloadedMusic checks that the page keeps that helper's order
        // and adds none of its own.
        open("Alpha__a1__3-05.m4a", "Beta__b2__4-10.mp3");
        assertEquals(View.GONE, page.findViewById(R.id.empty_view).getVisibility());
        List<String> expected = new ArrayList<>();
        for (Music m : Helpers.getDownloadedMusic()) expected.add(m.title);
        assertEquals(expected, titles());
        assertEquals(2, expected.size());
    }

    @Test
    public void typingFiltersByTitleAndClearingRestores() throws Exception {
        open("Alpha__a1__3-05.m4a", "Beta__b2__4-10.m4a", "alphabet__c3__1-00.m4a");
        EditText box = page.findViewById(R.id.search_edit_text);
        // Upper-case ALPH matches both Alpha and alphabet, so the filter ignores case; the result
        // is sorted before comparing because the filtered order is not what is tested.
        box.setText("ALPH");
        assertEquals(Arrays.asList("Alpha", "alphabet"), sorted(titles()));
        box.setText("");
        assertEquals(3, titles().size());
    }

    @Test
    public void aLongPressDeletesOnlyAfterYes() throws Exception {
        open("Alpha__a1__3-05.m4a", "Beta__b2__4-10.m4a");
        String first = titles().get(0);
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0)); // no tap follows
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(2, titles().size());

        // The positive button removes the row and its file, leaving one entry in the list and one
        // file in the folder.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(1, titles().size());
        assertFalse(titles().contains(first));
        assertEquals(1, new File(Constants.downloadDir).list().length);

        ((EditText) page.findViewById(R.id.search_edit_text)).setText(titles().get(0));
        // The filter now narrows the list to the remaining title at position 0, so this long press
        // and delete act on a filtered list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, titles().size());
    }

    @Test
    public void theShareButtonOffersTheFile() throws Exception {
        open("Alpha__a1__3-05.m4a");
        View share = Host.row(list, 0).findViewById(R.id.share_button);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // Share goes through a chooser whose EXTRA_INTENT holds the send intent, with the file
        // given as a content URI rather than a path.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(1, home.getContentResolver().openInputStream(stream).read()); // the file's one byte
    }

    @Test
    public void aTapPlaysTheFileAndMarksItPlaying() throws Exception {
        open("Alpha__a1__3-05.m4a");
        // performItemClick goes through the list's item click listener, the same path a user's tap
        // on the row takes.
        list.performItemClick(Host.row(list, 0), 0, 0);
        Host.waitFor(() -> "PLAYING".equals(Host.service.get().state));
        assertEquals(Constants.downloadDir + File.separator + "Alpha__a1__3-05.m4a", Host.service.get().currentSong.url);
        // A new row view is built after playback starts, so its title colour shows the song's
        // playing state.
        TextView title = Host.row(list, 0).findViewById(R.id.title_bold);
        assertEquals(ContextCompat.getColor(home, R.color.music_playing), title.getCurrentTextColor());
    }

    @Test
    public void fileNamesGiveTitleIdAndDuration() throws Exception {
        // Expected parses: Alpha__a1__3-05.m4a gives id a1, duration 3:05 and the full path as
        // url; Song__x__y__12.mp3 gives id y and duration 12; a name without the separators keeps
        // its name minus the extension as title and has no id.
        open("Alpha__a1__3-05.m4a", "Song__x__y__12.mp3", "Plain name.m4a");
        for (Music m : Helpers.getDownloadedMusic()) {
            // Every file found on disk counts as downloaded, state 3.
            assertEquals(3, m.stateDownloading);
            if (m.title.equals("Alpha")) {
                assertEquals(Arrays.asList("a1", "3:05", Constants.downloadDir + "/Alpha__a1__3-05.m4a"), Arrays.asList(m.id, m.duration, m.url));
            } else if (m.title.equals("Song")) {
                assertEquals(Arrays.asList("y", "12"), Arrays.asList(m.id, m.duration));
            } else {
                assertEquals("Plain name", m.title);
                assertNull(m.id);
            }
        }
    }

    @Test
    public void findByIdGivesTheFirstMatchOrNull() {
        // Two items share id a, so the first one in list order must win.
        Music a = new Music(), b = new Music(), again = new Music();
        a.id = "a";
        b.id = "b";
        again.id = "a";
        ArrayList<Music> list = new ArrayList<>(Arrays.asList(a, b, again));
        assertSame(a, Helpers.findById("a", list));
        assertSame(b, Helpers.findById("b", list));
        assertNull(Helpers.findById("c", list));
        assertNull(Helpers.findById("a", null));
    }

    /**
     * Sorts a copy case-insensitively, leaving the caller's list as it was.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        copy.sort(String.CASE_INSENSITIVE_ORDER);
        return copy;
    }
}
