/*
 * Plays one song at a time through a single MediaPlayer, tracked by a string state (CREATED,
 * MODE_LOADING, PLAYING, PAUSED, ERROR) that clients read and that is usually broadcast as an
 * intent action when it changes. play and togglePlayback move between states; startLoading uses a
 * downloaded song's url or requests a stream URL, and startPlaying prepares the player
 * asynchronously and starts it once prepared. Notification buttons return through onStartCommand,
 * a finished song advances through the queue from getQueue, a phone listener suspends playback
 * during calls, and PositionTask broadcasts a tick every 200 ms while playing.
 */
package the.music.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import the.music.app.R;
import the.music.app.activity.HomeActivity;

import unnamed.ApiClient;
import unnamed.Helpers;
import unnamed.Music;

/**
 * Clients bind through LocalBinder to call play, togglePlayback and seekTo directly; the
 * PendingIntents built in showNotification also start it.
 */
public class PlayerService extends Service {

    private Notification notification;
    private MediaPlayer mediaPlayer;
    private String logTag = "PlayerService";
    private final IBinder binder = new LocalBinder();
    /**
     * Song being loaded or played; it is null until the first play call, yet togglePlayback,
     * startLoading, showNotification and the queue lookups all dereference it.
     */
    public Music currentSong;
    /**
     * One of CREATED, MODE_LOADING, PLAYING, PAUSED or ERROR; onCreate sets it before registering
     * the call listener, which compares it.
     */
    public String state;
    private Tracker tracker;
    private ArrayList<Music> playlist;
    /**
     * 1 selects the cached playlist and any other value the downloaded songs; it starts at 0, and
     * getQueue replaces it with Helpers.sessionFlag when that is nonzero.
     */
    private int playbackMode;
    /**
     * Set only when a call paused playback or dropped a load, so the idle state resumes just what
     * the call interrupted.
     */
    private boolean pausedByCall;
    private PositionTask positionTask;
    private NotificationManager notificationManager;
    private PhoneStateListener phoneStateListener;
    /** The latest URL request; a reply to any other is for a song since replaced. */
    private Call<ArrayList<String>> urlCall;

    @Override
    public void onCreate() {
        state = "CREATED";
        sendBroadcast(new Intent("CREATED"));
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Ringing and off-hook are handled the same way. A load in progress cannot be paused, so
        // the player is released and the state goes back to CREATED; the PLAYING check then no
        // longer matches, and on idle togglePlayback builds a fresh player and reloads
        // currentSong. A URL reply still pending sees the state is no longer MODE_LOADING and is
        // dropped.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (PlayerService.this.state.equals("MODE_LOADING")) {
                        pausedByCall = true;
                        mediaPlayer.release();
                        mediaPlayer = null;
                        PlayerService.this.state = "CREATED";
                    }
                    // Playing becomes PAUSED through togglePlayback; a paused or errored player is
                    // left alone, so idle will not start it.
                    if (PlayerService.this.state.equals("PLAYING")) {
                        togglePlayback();
                        pausedByCall = true;
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    if (pausedByCall) {
                        togglePlayback();
                        pausedByCall = false;
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (PlayerService.this.state.equals("MODE_LOADING")) {
                        pausedByCall = true;
                        mediaPlayer.release();
                        mediaPlayer = null;
                        PlayerService.this.state = "CREATED";
                    }
                    if (PlayerService.this.state.equals("PLAYING")) {
                        togglePlayback();
                        pausedByCall = true;
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        playlist = new ArrayList<>();
        playbackMode = 0;
        tracker = ((AnalyticsApplication) getApplication()).getTracker();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("RadioService", "onBind");
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The poller and the call listener end with the service, the poller before the player.
        if (positionTask != null) positionTask.cancel(true);
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // The player is null before the first play and after a call dropped a load.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    /**
     * Acts as the play/pause button. CREATED builds a player and loads, PLAYING and PAUSED swap
     * with a broadcast and a refreshed notification, MODE_LOADING resets and restarts the same
     * load, and ERROR is left unchanged. From CREATED, currentSong must already be set.
     */
    public void togglePlayback() {
        if (state.equals("CREATED")) {
            initMediaPlayer();
            startLoading();
        } else if (state.equals("PLAYING")) {
            state = "PAUSED";
            sendBroadcast(new Intent(state));
            mediaPlayer.pause();
            showNotification();
        } else if (state.equals("PAUSED")) {
            state = "PLAYING";
            sendBroadcast(new Intent(state));
            mediaPlayer.start();
            showNotification();
        } else if (state.equals("MODE_LOADING")) {
            resetPlayer();
            startLoading();
        }
    }

    /**
     * Songs are matched by id. The same song while PLAYING or PAUSED toggles pause; a different
     * song, or any song while ERROR or MODE_LOADING, becomes currentSong and is loaded after the
     * player is reset. Example: with A playing, play(A) pauses it and play(B) resets the player
     * and loads B.
     */
    public void play(Music song) {
        if (state.equals("CREATED")) {
            currentSong = song;
            initMediaPlayer();
            startLoading();
        } else if (state.equals("PLAYING")) {
            if (currentSong.id.equals(song.id)) {
                state = "PAUSED";
                sendBroadcast(new Intent(state));
                mediaPlayer.pause();
            } else {
                currentSong = song;
                resetPlayer();
                startLoading();
            }
            // Runs for both branches; after a switch the state is MODE_LOADING, so the button
            // shows pause.
            showNotification();
        } else if (state.equals("PAUSED")) {
            if (currentSong.id.equals(song.id)) {
                state = "PLAYING";
                sendBroadcast(new Intent(state));
                mediaPlayer.start();
                showNotification();
            } else {
                currentSong = song;
                resetPlayer();
                startLoading();
            }
        } else if (state.equals("ERROR")) {
            currentSong = song;
            // An errored player takes a data source again only after reset.
            mediaPlayer.reset();
            startLoading();
        } else if (state.equals("MODE_LOADING")) {
            currentSong = song;
            resetPlayer();
            startLoading();
        }
    }

    private void playNext() {
        Music next = getNextSong();
        if (next != null) play(next);
    }

    private void playPrevious() {
        Music previous = getPreviousSong();
        if (previous != null) play(previous);
    }

    /**
     * Creates a new player each time; it is reached only from CREATED, where the old player was
     * released or never existed.
     */
    private void initMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always enters and broadcasts MODE_LOADING first; the URL callbacks and the call listener
     * test for this state.
     */
    private void startLoading() {
        state = "MODE_LOADING";
        sendBroadcast(new Intent(state));
        // 3: the song is already downloaded and its url can be played directly
        if (currentSong.stateDownloading == 3) {
            Log.i(logTag, currentSong.title + " " + currentSong.url);
            startPlaying(currentSong.url);
        } else {
            // The analytics hit is sent only for songs fetched from the server, labelled with the
            // title.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Servidor")
                    .setAction("Reproducir")
                    .setLabel(currentSong.title)
                    .build());
            // Stored before enqueue so the callbacks can compare their call with it; a later
            // startLoading replaces it, which makes replies to this request stale.
            urlCall = ApiClient.getMusicApi()
                    .getUrl(currentSong.id);
            urlCall.enqueue(new Callback<ArrayList<String>>() {
                        @Override
                        public void onResponse(Call<ArrayList<String>> call, Response<ArrayList<String>> response) {
                            // Only a 200 response with at least one URL starts playback. Another
                            // status or a failure moves to ERROR; an empty list leaves the state
                            // MODE_LOADING. Replies to an earlier request, or after a call dropped
                            // the loading, are ignored.
                            if (call != urlCall || !state.equals("MODE_LOADING")) return;
                            if (response.code() == 200) {
                                ArrayList<String> urls = response.body();
                                if (urls != null) {
                                    if (urls.size() > 0) {
                                        startPlaying(urls.get(0));
                                    }
                                }
                            } else {
                                state = "ERROR";
                                sendBroadcast(new Intent(state));
                            }
                        }

                        @Override
                        public void onFailure(Call<ArrayList<String>> call, Throwable t) {
                            t.printStackTrace();
                            if (call != urlCall || !state.equals("MODE_LOADING")) return;
                            state = "ERROR";
                            sendBroadcast(new Intent(state));
                        }
                    });
        }
    }

    /**
     * Stores the resolved URL on the song, then prepares asynchronously, so playback begins only
     * in onPrepared. The player must be idle (new or reset), since setDataSource is rejected in
     * other states.
     */
    private void startPlaying(String url) {
        currentSong.url = url;
        Log.i(logTag, "startPlaying() " + url);
        try {
            mediaPlayer.setDataSource(currentSong.url);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    state = "PLAYING";
                    sendBroadcast(new Intent(state));
                    showNotification();
                    mp.start();
                    // The previous poller is cancelled so only one broadcasts; with execute()
                    // AsyncTasks run one at a time, so an uncancelled loop would keep the new one
                    // from starting.
                    if (positionTask != null) {
                        positionTask.cancel(true);
                        positionTask = null;
                    }
                    positionTask = new PositionTask();
                    positionTask.execute();
                    Log.i("Service()", "player start()");
                }
            });
            // Returning false makes MediaPlayer call onCompletion next, so a song that fails is
            // followed by playNext; play then sees ERROR, resets and loads the next song.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.i("Service()", "player onError()");
                    state = "ERROR";
                    sendBroadcast(new Intent(state));
                    return false;
                }
            });
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    Log.i(logTag, "percent " + percent);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playNext();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop then reset returns the player to its idle state, so a new data source can be set.
     */
    private void resetPlayer() {
        mediaPlayer.stop();
        mediaPlayer.reset();
    }

    /**
     * Returns the entry right after the first one whose id matches currentSong. Example: queue [A,
     * B, C] with B current gives C; with C current, or with the current song not in the queue, it
     * gives null.
     */
    private Music getNextSong() {
        boolean isNext = false;
        for (Music music : getQueue()) {
            if (isNext) return music;
            isNext = currentSong.id.equals(music.id);
        }
        return null;
    }

    /**
     * Returns the entry just before the first match. Example: queue [A, B, C] with B current gives
     * A, and with A current gives null; if the current song is not in the queue the loop never
     * breaks and C is returned, while an empty queue gives null.
     */
    private Music getPreviousSong() {
        Music previous = null;
        for (Music music : getQueue()) {
            if (currentSong.id.equals(music.id)) break;
            previous = music;
        }
        return previous;
    }

    /**
     * Rebuilt on every call. A nonzero Helpers.sessionFlag sets the mode, which persists after the
     * flag returns to 0. A non-empty cache replaces the saved playlist, while an empty one keeps
     * the last copy, so mode 1 still has songs after the cache is cleared.
     */
    private ArrayList<Music> getQueue() {
        ArrayList<Music> queue = new ArrayList<>();
        if (Helpers.sessionFlag != 0) playbackMode = Helpers.sessionFlag;
        if (Helpers.getMusicCache().size() != 0) {
            playlist.clear();
            playlist.addAll(Helpers.getMusicCache());
        }
        // mode 1 plays the cached list, any other mode the downloaded songs
        if (playbackMode == 1) {
            queue.addAll(playlist);
        } else {
            queue.addAll(Helpers.getDownloadedMusic());
        }
        return queue;
    }

    /**
     * Null before the first load and after a call dropped one, so callers must check.
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * progress is a position in milliseconds; it is ignored when no player exists.
     */
    public void seekTo(int progress) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(progress);
        }
    }

    /**
     * Rebuilds the collapsed and expanded layouts and posts them as foreground notification 101,
     * then loads the song thumbnail, from a URL built on currentSong.id, into each view, which
     * reposts the same notification when it arrives. Needs mediaPlayer and currentSong to be
     * non-null.
     */
    private void showNotification() {
        RemoteViews simpleContentView = new RemoteViews(getPackageName(), R.layout.notif);
        RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.big_notif);
        simpleContentView.setViewVisibility(R.id.imageView, View.GONE);
        // Pause icon while playing or loading, play icon in any other state.
        simpleContentView.setImageViewResource(R.id.status,
                (state.equals("PLAYING") || state.equals("MODE_LOADING"))
                        ? R.drawable.pause
                        : R.drawable.play);
        expandedView.setImageViewResource(R.id.status,
                (state.equals("PLAYING") || state.equals("MODE_LOADING"))
                        ? R.drawable.pause
                        : R.drawable.play);
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.setAction("com.example.customnotification.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // The service intents share request code 0 but differ in action, so each gets its own
        // PendingIntent and onStartCommand can tell the buttons apart.
        Intent appIntent = new Intent(this, PlayerService.class);
        appIntent.setAction("com.example.customnotification.action.prev");
        PendingIntent previousButtonReceiverIntent = PendingIntent.getService(this, 0, appIntent, 0);
        appIntent = new Intent(this, PlayerService.class);
        appIntent.setAction("com.example.customnotification.action.play");
        PendingIntent playButtonReceiverIntent = PendingIntent.getService(this, 0, appIntent, 0);
        appIntent = new Intent(this, PlayerService.class);
        appIntent.setAction("com.example.customnotification.action.next");
        PendingIntent nextButtonReceiverIntent = PendingIntent.getService(this, 0, appIntent, 0);
        appIntent = new Intent(this, PlayerService.class);
        appIntent.setAction("com.example.customnotification.action.stopforeground");
        PendingIntent closeButtonReceiverIntent = PendingIntent.getService(this, 0, appIntent, 0);
        Log.i(logTag, "showNotification() mp.isPlaying() " + mediaPlayer.isPlaying());
        simpleContentView.setOnClickPendingIntent(R.id.status, playButtonReceiverIntent);
        expandedView.setOnClickPendingIntent(R.id.status, playButtonReceiverIntent);
        simpleContentView.setOnClickPendingIntent(R.id.next, nextButtonReceiverIntent);
        expandedView.setOnClickPendingIntent(R.id.next, nextButtonReceiverIntent);
        simpleContentView.setOnClickPendingIntent(R.id.prev, previousButtonReceiverIntent);
        expandedView.setOnClickPendingIntent(R.id.prev, previousButtonReceiverIntent);
        simpleContentView.setOnClickPendingIntent(R.id.cancel, closeButtonReceiverIntent);
        expandedView.setOnClickPendingIntent(R.id.cancel, closeButtonReceiverIntent);
        simpleContentView.setTextViewText(R.id.trackName, currentSong.title);
        expandedView.setTextViewText(R.id.trackName, currentSong.title);
        simpleContentView.setTextViewText(R.id.artistName, "Artist Name");
        expandedView.setTextViewText(R.id.artistName, "Artist Name");
        expandedView.setTextViewText(R.id.albumName, "Album Name");
        notification = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_audio_image).build();
        notification.contentView = simpleContentView;
        notification.bigContentView = expandedView;
        notification.contentIntent = pendingIntent;
        // startForeground posts the notification and keeps the service in the foreground; notify
        // then updates that same id.
        startForeground(101, notification);
        notificationManager.notify(101, notification);
        Picasso.with(this).load("https://i.ytimg.com/vi/" + currentSong.id + "/default.jpg").into(simpleContentView, R.id.albumArt, 101, notification);
        Picasso.with(this).load("https://i.ytimg.com/vi/" + currentSong.id + "/default.jpg").into(expandedView, R.id.albumArt, 101, notification);

    }

    /**
     * Polls the player on a background thread and raises a progress update every 200 ms while it
     * plays; onProgressUpdate runs on the main thread and sends MODE_CURRENT_POSITION with no
     * extras.
     */
    class PositionTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {

        }

        protected String doInBackground(String... params) {
            return pollPosition(params);
        }

        protected void onPostExecute(String result) {
            onResult(result);
        }

        protected void onProgressUpdate(Void... values) {
            broadcastPosition(values);
        }

        protected void onResult(String result) {

        }

        protected String pollPosition(String... params) {
            while (!isCancelled()) {
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) publishProgress();
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // cancel(true) interrupts the sleep; the interrupt flag is cleared, and the
                    // loop then stops at its isCancelled test.
                    Thread.interrupted();
                } catch (IllegalStateException e) {
                    // The main thread released the player after the null check; the next turn
                    // sees it cleared or the task cancelled.
                }
            }
            return "Executed";
        }

        protected void broadcastPosition(Void... values) {
            sendBroadcast(new Intent("MODE_CURRENT_POSITION"));
        }
    }

    /**
     * Handed out by onBind so clients in the same process can call the service directly.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Dispatches the notification buttons by action. startforeground is accepted but does nothing,
     * and stopforeground removes the notification and leaves the foreground without pausing the
     * player. Any exception, such as play pressed before a song was chosen, is printed instead of
     * ending the service. START_STICKY asks the system to recreate the service after it is killed,
     * and such a restart can pass a null intent, which is skipped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getAction() != null) {
                Log.i(logTag, "onStartCommand " + intent.getAction());
                try {
                    if (intent.getAction().equals("com.example.customnotification.action.startforeground")) {

                    } else if (intent.getAction().equals("com.example.customnotification.action.prev")) {
                        playPrevious();
                    } else if (intent.getAction().equals("com.example.customnotification.action.play")) {
                        togglePlayback();
                    } else if (intent.getAction().equals("com.example.customnotification.action.next")) {
                        playNext();
                    } else if (intent.getAction().equals("com.example.customnotification.action.stopforeground")) {
                        stopForeground(true);
                        notificationManager.cancelAll();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // START_STICKY
        return Service.START_STICKY;
    }

}
