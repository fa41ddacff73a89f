/*
 * Tests playback from the search page's top list through PlayerService, reading the service's
 * state string and currentSong along with the mini player views in HomeActivity. open gives a
 * fresh process with the list loaded and keeps the one service Host created. play taps a row's
 * play button and waits until that very Music object is PLAYING. The notification and command
 * tests send intents to the service, which Robolectric only records, so Host.deliverServiceStarts
 * or startCommand hands them over.
 */
package the.music.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.media.MediaPlayer;
import android.content.Intent;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import the.music.app.activity.HomeActivity;
import the.music.app.service.PlayerService;
import unnamed.Constants;
import unnamed.Helpers;
import unnamed.Music;

/** Playing through HomeActivity and PlayerService, from the search page's list (the top list). */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private HomeActivity home;
    private ListView list;
    private PlayerService player;

    private void open() throws Exception {
        Host.freshProcess(Host.SETTINGS);
        home = Host.launch();
        list = Host.openPage(home, R.id.tab_buscar, 1).findViewById(R.id.list_view);
        Host.waitFor(() -> list.getAdapter().getCount() > 0);
        player = Host.service.get();
    }

    private Music play(int row) throws Exception {
        Host.row(list, row).findViewById(R.id.play_button).performClick();
        Music song = (Music) list.getAdapter().getItem(row);
        // Comparing currentSong by identity checks that the service plays the adapter's own Music
        // object.
        Host.waitFor(() -> "PLAYING".equals(player.state) && player.currentSong == song);
        return song;
    }

    private int playIcon() {
        return shadowOf(((ImageView) home.findViewById(R.id.playb)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aTappedSongPlaysInTheMiniPlayer() throws Exception {
        open();
        Host.row(list, 1).findViewById(R.id.play_button).performClick();
        // Before the song's data is ready the state is MODE_LOADING: the mini player shows with
        // its loading view, and the seek bar is off.
        Host.waitFor(() -> "MODE_LOADING".equals(player.state));
        assertEquals(View.VISIBLE, home.findViewById(R.id.player).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.loading).getVisibility());
        assertFalse(home.findViewById(R.id.seek_bar).isEnabled());

        play(1);
        assertEquals("Rock/Roll Forever", ((TextView) home.findViewById(R.id.song_title)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.playb).getVisibility());
        assertTrue(home.findViewById(R.id.seek_bar).isEnabled());
        assertTrue(player.getMediaPlayer().isPlaying());
        // The played row's statePlaying is 3 while it plays.
        assertEquals(3, ((Music) list.getAdapter().getItem(1)).statePlaying);
    }

    @Test
    public void theLastTappedSongPlaysWhateverOrderTheUrlsComeIn() throws Exception {
        open();
        // Row 0 and then row 1 are tapped at once, so both loads are pending together; the sleep
        // gives a late answer for row 0 time to arrive, and the data source must still be row 1's
        // URL, baseUrl + "audio/" + id + ".m4a".
        Host.row(list, 0).findViewById(R.id.play_button).performClick();
        shadowOf(player.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device
        Music last = play(1);
        Thread.sleep(300);
        Host.idle();
        String url = Constants.baseUrl + "audio/" + last.id + ".m4a";
        assertEquals(url, last.url);
        assertEquals(DataSource.toDataSource(url), shadowOf(player.getMediaPlayer()).getDataSource());
    }

    @Test
    public void thePlayButtonTogglesAndTheSeekBarFollowsAndSeeks() throws Exception {
        open();
        play(0);
        // Pausing shows the pause icon and resuming shows the play icon, as the assertions fix
        // them.
        home.findViewById(R.id.playb).performClick();
        Host.idle();
        assertEquals("PAUSED", player.state);
        assertEquals(R.drawable.ic_pause_circle_filled_black_24dp, playIcon());
        home.findViewById(R.id.playb).performClick();
        Host.idle();
        assertEquals("PLAYING", player.state);
        assertEquals(R.drawable.ic_play_button_icon, playIcon());

        SeekBar seekBar = home.findViewById(R.id.seek_bar);
        // The seek bar's maximum is SONG_MS, 2000, and progress above 0 shows that position
        // updates are running before the seek.
        Host.waitFor(() -> seekBar.getMax() == Host.SONG_MS && seekBar.getProgress() > 0);
        seekBar.setProgress(1500);
        // The seek happens in onStopTrackingTouch, which setProgress alone does not call, so the
        // listener is invoked by hand.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        Host.idle();
        assertTrue(player.getMediaPlayer().getCurrentPosition() >= 1500);
    }

    @Test
    public void theNotificationsActionsReachTheService() throws Exception {
        open();
        play(2);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification is posted with id 101 and is gone after cancel.
        Notification notification = shadowOf(notifications).getNotification(101);
        assertNotNull(notification);
        int[] buttons = {R.id.next, R.id.prev, R.id.status, R.id.cancel};
        String[] expected = {"Endless Rock Jam", "Night_Drive @ 2AM", "Night_Drive @ 2AM", "Night_Drive @ 2AM"};
        String[] states = {"PLAYING", "PLAYING", "PAUSED", "PAUSED"};
        // From row 2, next moves to the following song, prev moves back, status pauses, and cancel
        // keeps it paused and removes the notification; the content view is applied anew each turn
        // because the notification is rebuilt after each action.
        for (int i = 0; i < buttons.length; i++) {
            View shown = notification.bigContentView.apply(RuntimeEnvironment.getApplication(), null);
            shown.findViewById(buttons[i]).performClick();
            Host.deliverServiceStarts();
            String title = expected[i];
            String state = states[i];
            Host.waitFor(() -> state.equals(player.state) && title.equals(player.currentSong.title));
            notification = shadowOf(notifications).getNotification(101);
        }
        assertNull(notification);
    }

    @Test
    public void onCompletionTheNextSongOfTheQueuePlaysAndTheLastHasNone() throws Exception {
        open();
        play(4);
        // Advancing SONG_MS of virtual time lets the row 4 song complete, so the next song in the
        // queue starts; after a further SONG_MS + 500 ms that last song has ended with nothing
        // after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.SONG_MS));
        Host.waitFor(() -> "PLAYING".equals(player.state) && player.currentSong.title.equals("Quiet Waves"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.SONG_MS + 500));
        assertEquals("Quiet Waves", player.currentSong.title);
        assertFalse(player.getMediaPlayer().isPlaying());
    }

    @Test
    public void aCallPausesPlaybackAndResumesOnlyWhatItPaused() throws Exception {
        open();
        play(0);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE));
        // A ringing call pauses playback and the idle state resumes it; a pause the user made
        // before an off-hook call stays after the call ends.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals("PAUSED", player.state);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("PLAYING", player.state);

        home.findViewById(R.id.playb).performClick();
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("PAUSED", player.state);

        home.findViewById(R.id.playb).performClick();
        // Host.service is cleared too, so the next freshProcess does not destroy the service a
        // second time.
        Host.service.destroy(); // a call after the service has gone reaches nothing
        Host.service = null;
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals("PLAYING", player.state);
    }

    @Test
    public void afterARotationTheMiniPlayerShowsAndControlsTheSong() throws Exception {
        open();
        play(1);
        Configuration landscape = new Configuration(home.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation recreates HomeActivity's views; the mini player must still show the song
        // and control the same service.
        Host.home.configurationChange(landscape);
        assertEquals(View.VISIBLE, home.findViewById(R.id.player).getVisibility());
        assertEquals("Rock/Roll Forever", ((TextView) home.findViewById(R.id.song_title)).getText().toString());
        home.findViewById(R.id.playb).performClick();
        Host.idle();
        assertEquals("PAUSED", player.state);
        assertEquals(R.drawable.ic_pause_circle_filled_black_24dp, playIcon());
    }

    @Test
    public void playingTheCurrentSongPausesItAndAnErrorMovesOnAndLoadsAgain() throws Exception {
        open();
        Music first = play(0);
        // Tapping the current song's own play button toggles between pause and play instead of
        // reloading the song.
        Host.row(list, 0).findViewById(R.id.play_button).performClick();
        assertEquals("PAUSED", player.state);
        Host.row(list, 0).findViewById(R.id.play_button).performClick();
        assertEquals("PLAYING", player.state);

        // An error on the playing song moves on to the next row's song, here row 1, and the icon
        // shows play again.
        shadowOf(player.getMediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Host.waitFor(() -> "PLAYING".equals(player.state) && player.currentSong != first);
        assertEquals("Rock/Roll Forever", player.currentSong.title);
        assertEquals(R.drawable.ic_play_button_icon, playIcon());

        play(5); // the last: nothing moves on, and a tapped song loads on the errored player
        shadowOf(player.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device
        // With device-like invalid-state behaviour, an error on the last song leaves the service
        // in ERROR, and the tap on row 0 must still load and play that same object.
        shadowOf(player.getMediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("ERROR", player.state);
        assertSame(first, play(0));
    }

    @Test
    public void theQueueHasNoSongBeforeTheFirstNorAfterTheLast() throws Exception {
        open();
        Music first = play(0);
        // prev on the first song and next on the last both keep the current song, and next also
        // leaves it playing.
        command("com.example.customnotification.action.prev");
        assertSame(first, player.currentSong);
        Music last = play(5);
        command("com.example.customnotification.action.next");
        assertSame(last, player.currentSong);
        assertEquals("PLAYING", player.state);
    }

    @Test
    public void outsideTheSearchPageTheQueueIsTheDownloadedFiles() throws Exception {
        open();
        File dir = new File(Constants.downloadDir);
        // Two files are written after the launch but before the files page opens, and
        // getDownloadedMusic gives their order for comparison.
        for (String name : new String[] {"One__id1__0-02.m4a", "Two__id2__0-02.m4a"}) {
            Files.write(new File(dir, name).toPath(), new byte[] {1});
        }
        ArrayList<Music> files = Helpers.getDownloadedMusic();
        ListView local = Host.openPage(home, R.id.tab_file, 2).findViewById(R.id.listViewMusic);
        Host.row(local, 0).findViewById(R.id.play_button).performClick();
        Host.waitFor(() -> "PLAYING".equals(player.state));
        assertEquals(files.get(0).url, player.currentSong.url);
        // After SONG_MS the first file ends and the second file plays, so the queue is the files
        // list and not the search list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.SONG_MS));
        Host.waitFor(() -> files.get(1).title.equals(player.currentSong.title) && "PLAYING".equals(player.state));
    }

    private void command(String action) {
        // Sends the action straight to the service and then runs queued main-thread work.
        Host.service.withIntent(new Intent(action)).startCommand(0, 1);
        Host.idle();
    }
}
