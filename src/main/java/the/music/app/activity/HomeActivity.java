/*
 * Runs the main screen, which holds a four-page ViewPager driven by a bottom tab bar, a mini
 * player panel tied to PlayerService, a banner ad slot and an optional notice overlay. onCreate
 * requests storage and audio permissions, builds the pager, starts and binds the service, binds
 * the player views, then sets up ads and the notice. Playback state reaches the screen two ways:
 * through the ServiceConnection once binding completes, and through PlayerUpdateReceiver for the
 * broadcast actions registered in onResume. Both paths write into the panel views and into pages 1
 * and 2 of the adapter. The bound service sits in a public static field that the controls and
 * playTrack read directly.
 */
package the.music.app.activity;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chibde.visualizer.CircleBarVisualizer;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import the.music.app.R;
import the.music.app.service.AnalyticsApplication;
import the.music.app.service.PlayerService;

import unnamed.Constants;
import unnamed.FragmentTabAdapter;
import unnamed.Helpers;
import unnamed.Music;
import unnamed.Notice;
import unnamed.SearchFragment;
import unnamed.SearchFragment2;
import unnamed.WebFragment;
import unnamed.WebViewFragment;

public class HomeActivity extends FragmentActivity {

    /**
     * Tag for the notice log lines in showNotice.
     */
    private String logTag = HomeActivity.class.getSimpleName();

    private ViewPager viewPager;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Being static, it is not tied
     * to this activity instance. The play button and playTrack use it without a check, so they
     * rely on binding having completed.
     */
    public static PlayerService playerService;

    private PlayerUpdateReceiver playerReceiver;
    private FragmentTabAdapter pagerAdapter;
    private Lifecycle lifecycle;

    private ViewGroup playerPanel;
    private ImageView playButton;
    private TextView titleView;
    private View loadingView;
    private SeekBar seekBar;
    private AdView adView;
    /**
     * Guards the one-time visualizer hookup, panel reveal and page notification. It is reset on
     * configuration change because the views are inflated anew and need the same setup again.
     */
    private boolean visualizerReady;

    /**
     * Analytics tracker taken from the application object. It is assigned at the end of onCreate
     * and first used when the page changes.
     */
    private Tracker tracker;
    // StartApp ads
    private StartAppAd startAppAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // The return values are ignored here. The visualizer code checks RECORD_AUDIO again before
        // attaching, and hasStoragePermission rechecks storage on demand.
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 966);
        requestPermission(Manifest.permission.RECORD_AUDIO, 967);

        // onServiceConnected is delivered later through the main thread. By that time bindViews
        // has set the panel fields it writes to, and this call has built the pages it fetches.
        setupPager();
        startAndBindService();
        bindViews();
        setupAds();

        // Runs after setContentView because it fills an overlay inside the layout. The tracker
        // assigned below is first used by onPageSelected, which fires only on later page changes.
        showNotice();

        // Tracker
        tracker = ((AnalyticsApplication) getApplication()).getTracker();
    }

    /**
     * Builds the adapter, the page listener and the tab bar. It is also called from
     * onConfigurationChanged after the layout is inflated again, so every lookup here targets the
     * fresh views.
     */
    private void setupPager() {

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), lifecycle);
        // Page indexes follow insertion order: 0 WebViewFragment, 1 SearchFragment2, 2
        // SearchFragment, 3 WebFragment. onPageSelected, the tab listeners, onBackPressed and
        // every getItem cast rely on this order.
        pagerAdapter.addPage(new WebViewFragment(), 2131165313); // 0
        pagerAdapter.addPage(new SearchFragment2(), 2131165323);// 1
        pagerAdapter.addPage(new SearchFragment(), 2131165313);   // 2
        pagerAdapter.addPage(new WebFragment(), 2131165313); // 3
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.clear();
        // Set before the page-change listener is attached, so this first selection sends no
        // screen-view hit. The home tab is highlighted directly at the end of this method instead.
        viewPager.setCurrentItem(0);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Background con Fondo menu bar cuando estas en la misma seccion
                findViewById(R.id.tab_home).setBackgroundColor(
                        getResources().getColor(R.color.main_back_menu_bar));
                findViewById(R.id.tab_buscar).setBackgroundColor(
                        getResources().getColor(R.color.main_back_menu_bar));
                findViewById(R.id.tab_file).setBackgroundColor(
                        getResources().getColor(R.color.main_back_menu_bar));
                findViewById(R.id.tab_web).setBackgroundColor(
                        getResources().getColor(R.color.main_back_menu_bar));

                // Only pages 1 and 2 do work beyond tracking and highlighting. Each is fetched
                // from the adapter and updated on every selection, not just the first.
                if (position == 1) {
                    SearchFragment2 fragment = (SearchFragment2) pagerAdapter.getItem(1);
                    fragment.syncStates();

                    tracker.setScreenName("Pantalla de Busqueda");
                    tracker.send(new HitBuilders.ScreenViewBuilder().build());

                    findViewById(R.id.tab_buscar).setBackgroundColor(
                            getResources().getColor(R.color.colorAccentNew));

                } else if (position == 2) {
                    SearchFragment fragment = (SearchFragment) pagerAdapter.getItem(2);
                    fragment.refreshList();
                    Helpers.hideKeyboard(getActivity());

                    tracker.setScreenName("Pantalla de Archivos locales");
                    tracker.send(new
                            HitBuilders.ScreenViewBuilder().build());

                    findViewById(R.id.tab_file).setBackgroundColor(
                            getResources().getColor(R.color.colorAccentNew));

                } else if ( position == 0 ) {

                    tracker.setScreenName("Pantalla de Inicio");
                    tracker.send(new
                            HitBuilders.ScreenViewBuilder().build());

                    findViewById(R.id.tab_home).setBackgroundColor(
                            getResources().getColor(R.color.colorAccentNew));

                } else if ( position == 3 ) {

                    tracker.setScreenName("Pantalla de Pagina Web");
                    tracker.send(new
                            HitBuilders.ScreenViewBuilder().build());

                    findViewById(R.id.tab_web).setBackgroundColor(
                            getResources().getColor(R.color.colorAccentNew));

                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });



        // Each tab click only changes the pager item. Highlighting and tracking happen in
        // onPageSelected.
        findViewById(R.id.tab_buscar).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });


        findViewById(R.id.tab_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
            }
        });

        // The share tab does not change the page. It opens a chooser with the app name as subject
        // and the two store links on separate lines, and any exception from starting it is only
        // logged.
        findViewById(R.id.tab_compartir).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    sendIntent.putExtra(Intent.EXTRA_TEXT
                            , getString(R.string.play_store_link) + "\n" +
                                    getString(R.string.play_store_link_alter));
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_compartir)));
                }
                catch ( Exception e) {
                    e.printStackTrace();
                }

            }
        });

        findViewById(R.id.tab_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });

        findViewById(R.id.tab_web).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(3);
            }
        });

        // Initial highlight for page 0, because the listener above was attached after
        // setCurrentItem(0) and did not run for it.
        findViewById(R.id.tab_home).setBackgroundColor(
                getResources().getColor(R.color.colorAccentNew));

    }

    /**
     * Lets the anonymous listeners pass this activity where an Activity is needed, since inside
     * them "this" refers to the listener.
     */
    private Activity getActivity() {
        return this;
    }

    /**
     * Looks up the player panel views and wires its controls. It is called from onCreate and again
     * after each configuration change, and the panel starts hidden until a bind callback or a
     * loading broadcast reveals it.
     */
    private void bindViews() {
        loadingView = findViewById(R.id.loading);
        playButton = (ImageView) findViewById(R.id.playb);
        playerPanel = (ViewGroup) findViewById(R.id.player);
        titleView = (TextView) findViewById(R.id.song_title);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        playerPanel.setVisibility(View.GONE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the service is bound. The panel holding this button is only made visible
                // by the bind callback or the loading broadcast.
                playerService.togglePlayback();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Seeks once, when the user lets go, not on every progress step. Progress is in the
            // same units as the MediaPlayer duration, which the position broadcast sets as the
            // bar's max.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (playerService != null) {
                    playerService.seekTo(seekBar.getProgress());
                }
            }
        });
    }

    /**
     * Does nothing unless the saved config enables ads. The saved typeAds then picks one banner: 1
     * for the Facebook view, 2 for a StartApp banner, 0 for AdMob, and any other value adds none.
     * The StartApp SDK and its StartAppAd are set up for every ad type, so the lifecycle and back
     * handlers forward to it whenever ads are on.
     */
    private void setupAds() {

        if ( Helpers.loadConfig(getApplicationContext()).showPubli ) {

            final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.admob_container);
            StartAppSDK.init(this, Constants.appId,
                    Helpers.loadConfig(this).showReturnAd );

            // Enabled Start App to show ads
            startAppAd = new StartAppAd(this);
            StartAppAd.disableSplash();

            Log.i("respuesta_AD","returnAd " + Helpers.loadConfig(this).showReturnAd);
            Log.i("respuesta_AD","typeAD " + Helpers.loadConfig(this).typeAds) ;

            if (Helpers.loadConfig(this).typeAds==1 ) { // FacebookAd

                adView = new AdView(this, Constants.adKeyA, AdSize.BANNER_HEIGHT_50);
                adContainer.addView(adView);
                adView.loadAd();
                adView.setAdListener(
                        new AbstractAdListener() {
                            @Override
                            public void onAdLoaded(Ad ad) {
                                super.onAdLoaded(ad);
                                // The Facebook and AdMob listeners both reveal the container and
                                // then notify pages 1 and 2 through notifyFragmentsAdsLoaded. The
                                // StartApp branch does neither.
                                findViewById(R.id.admob_container).setVisibility(View.VISIBLE);
                                notifyFragmentsAdsLoaded();
                            }
                        }
                );

                Log.i("respuesta_AD","typeAD FB") ;

            } else if ( Helpers.loadConfig(this).typeAds==2 ) { // StartApp

                Banner startAppBanner = new Banner(this);
                RelativeLayout.LayoutParams bannerParameters =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Centers the StartApp banner at the bottom of the ad container.
                bannerParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
                bannerParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adContainer.addView(startAppBanner, bannerParameters);

                Log.i("respuesta_AD","typeAD StartApp") ;

            } else if ( Helpers.loadConfig(this).typeAds==0 ) { // AdMob

                MobileAds.initialize(this, Constants.admobAppId );
                com.google.android.gms.ads.AdView admobView = new com.google.android.gms.ads.AdView(this);
                admobView.setAdSize( com.google.android.gms.ads.AdSize.BANNER );
                admobView.setAdUnitId( Constants.bannerAdUnit );

                adContainer.addView(admobView, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));

                admobView.setAdListener( new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        findViewById(R.id.admob_container).setVisibility(View.VISIBLE);
                        notifyFragmentsAdsLoaded();
                    }
                });

                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                admobView.loadAd(adRequest);

                Log.i("respuesta_AD","typeAD Admob") ;

            }

        }

    }

    /**
     * Shows the saved notice while its shown count is below its limit. The count is incremented
     * and saved before display, so each launch uses up one showing. For example, times 3 and
     * timesCount 2 shows it once more and stores 3, after which it stays hidden. A null or
     * exhausted notice leaves the overlay as laid out.
     */
    private void showNotice() {

        final Notice notice = Helpers.loadNotice(this);
        if (notice == null) {
            Log.i(logTag, "notice is null");
        } else {
            Log.i(logTag, "notice id=" + notice.id + " times=" + notice.times + " timesCount=" + notice.timesCount);
        }


        if (notice != null && notice.times > notice.timesCount) {
            notice.timesCount++;

            Helpers.saveNotice(this, notice);

            findViewById(R.id.omment_dialog).setVisibility(View.VISIBLE);
            // Picasso loads the background asynchronously, so the text and buttons below are
            // filled in without waiting for the image.
            Picasso.with(this).load(notice.background).into((ImageView) findViewById(R.id.comment_back));
            TextView msg = (TextView) findViewById(R.id.comment_text);
            Button externBtn = (Button) findViewById(R.id.comment_send);
            Button skipBtn = (Button) findViewById(R.id.comment_later);

            msg.setText(notice.messageText);
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, and
            // nothing here catches it. Every color field of a notice must therefore be a valid
            // color string such as #RRGGBB.
            msg.setTextColor(Color.parseColor(notice.messageColor));

            externBtn.setText(notice.btnExternText);
            externBtn.setTextColor(Color.parseColor(notice.btnExternTextColor));
            externBtn.setBackgroundColor(Color.parseColor(notice.btnExternColor));

            // With skipping disabled, the overlay has no button that hides it. The external button
            // opens its link but leaves the overlay shown.
            if (notice.btnSkipEnable) {
                skipBtn.setText(notice.btnSkipText);
                skipBtn.setTextColor(Color.parseColor(notice.btnSkipTextColor));
                skipBtn.setBackgroundColor(Color.parseColor(notice.btnSkipColor));
            } else {
                skipBtn.setEnabled(false);
                skipBtn.setVisibility(View.INVISIBLE);
            }

            externBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(notice.btnExternLink));
                    startActivity(i);
                }
            });

            skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.omment_dialog).setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * This runs only for changes the manifest declares in configChanges. The layout is inflated
     * again, the pager rebuilt and the player panel bound and set up anew for either orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ||
                newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_home);
            setupPager();
            bindViews();
            // Cleared so the replayed callback below reattaches the visualizer and reveals the
            // panel on the new views.
            visualizerReady = false;
            // Replays the bind callback by hand with the binder the service returns. The system
            // does not call onServiceConnected again for a connection that is still bound, and the
            // callback ignores its ComponentName argument.
            if (playerService != null) serviceConnection.onServiceConnected(null, playerService.onBind(null));
        }
    }

    /**
     * Returns true only if storage permission is already held or the device predates runtime
     * permissions. When it returns false, a request dialog has just been started and the caller
     * must check again later.
     */
    public boolean hasStoragePermission() {
        return requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                966);
    }

    // request permission for sdk 23
    private boolean requestPermission(String permission, int code) {
        boolean granted = false;
        // Below API 23, permissions are granted at install, so the result is true without asking.
        // On API 23 and above, a missing permission starts the system request under the given
        // code, and the answer arrives later in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int perm = ContextCompat.checkSelfPermission(this, permission);
            if (perm == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, code);
            }
        } else {
            granted = true;
        }

        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 966:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
        }
    }

    /**
     * Entry point for pages to start a track. It requires the service to be bound, since the
     * static field is used directly.
     */
    public void playTrack(Music music) {
        playerService.play(music);
    }

    /**
     * Kept so onDestroy can pass the same intent to stopService.
     */
    private Intent serviceIntent;

    /**
     * Starting the service before binding makes it a started service, so it outlives the unbind in
     * onDestroy. A service that is only bound with BIND_AUTO_CREATE is destroyed once its last
     * client unbinds.
     */
    private void startAndBindService() {
        startService(new Intent(this, PlayerService.class));
        try {
            serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One receiver instance handles all five plain action strings, so the service's broadcasts
        // must use exactly these names.
        if (playerReceiver == null)
            playerReceiver = new PlayerUpdateReceiver();
        registerReceiver(playerReceiver, new IntentFilter("MODE_LOADING"));
        registerReceiver(playerReceiver, new IntentFilter("PLAYING"));
        registerReceiver(playerReceiver, new IntentFilter("PAUSED"));
        registerReceiver(playerReceiver, new IntentFilter("ERROR"));
        registerReceiver(playerReceiver, new IntentFilter("MODE_CURRENT_POSITION"));

        // startAppAd exists only when the config enables ads, hence the null checks in each
        // forwarded lifecycle call.
        if (startAppAd!=null) {
            startAppAd.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (startAppAd != null) {
            startAppAd.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is stopped only when it holds no MediaPlayer. Otherwise it keeps running as
        // a started service after this activity unbinds.
        if (playerService != null && playerService.getMediaPlayer() == null) {
            playerService.stopSelf();
            playerService.stopService(serviceIntent);
        }
        unbindService(serviceConnection);

        // Release is skipped when the view holds no Visualizer.
        CircleBarVisualizer visualizer = (CircleBarVisualizer) findViewById(R.id.visualizer);
        if (visualizer.getVisualizer() != null)
            visualizer.getVisualizer().release();
        unregisterReceiver(playerReceiver);

        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Tells pages 1 and 2 that a banner loaded. Any exception from the casts or the page calls is
     * logged and ignored, so an ad callback does not crash the activity.
     */
    private void notifyFragmentsAdsLoaded() {
        try {
            ((SearchFragment2) pagerAdapter.getItem(1)).showConnectionError();
            ((SearchFragment) pagerAdapter.getItem(2)).showRetry();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the first playback state after binding or after a configuration change, from both
     * the service callback and the loading broadcast.
     */
    private void notifyFragmentsPlaying() {
        try {
            ((SearchFragment2) pagerAdapter.getItem(1)).showNoResults();
            ((SearchFragment) pagerAdapter.getItem(2)).showLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles both real bind callbacks and the manual replay from onConfigurationChanged. It
     * always stores the service, but updates the UI only if a MediaPlayer exists. The first such
     * call per set of views attaches the visualizer, reveals the panel and notifies the pages.
     * Every such call then shows the current title and play icon and marks the song in pages 1 and
     * 2.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            playerService = ((PlayerService.LocalBinder) binder).getService();
            if (playerService.getMediaPlayer() != null) {
                if (!visualizerReady) {
                    try {
                        CircleBarVisualizer visualizer = (CircleBarVisualizer) findViewById(R.id.visualizer);
                        visualizer.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                        // Android's audio Visualizer needs RECORD_AUDIO. Without it the color is
                        // still set and the panel still appears, but no player is attached.
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            visualizer.setPlayer(playerService.getMediaPlayer());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    playerPanel.setVisibility(View.VISIBLE);
                    visualizerReady = true;
                    notifyFragmentsPlaying();
                }
                titleView.setText(playerService.currentSong.title);
                loadingView.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setImageResource(R.drawable.ic_play_button_icon);
                ((SearchFragment2) pagerAdapter.getItem(1)).markPlaying(playerService.currentSong);
                ((SearchFragment) pagerAdapter.getItem(2)).setPlayingTrack(playerService.currentSong);
            }
        }

        // The system calls this when the service's process dies, not on unbindService. Clearing
        // the field makes the seek listener skip seeks.
        public void onServiceDisconnected(ComponentName arg0) {
            playerService = null;
        }
    };

    /**
     * On page 1, back returns to page 0 instead of leaving. From any other page, the activity
     * handles back as usual and then forwards the event to StartApp when ads are on.
     */
    @Override
    public void onBackPressed() {

        if ( viewPager.getCurrentItem() == 1 ) {
            viewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();

            if (startAppAd != null) {
                startAppAd.onBackPressed();
            }
        }
    }

    /**
     * Maps service broadcasts to the player panel. The position action sets the seek bar, loading
     * shows the spinner and disables seeking, playing and paused swap the button icon, and error
     * shows the error icon.
     */
    class PlayerUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Assumes a bound service with a MediaPlayer. The max is taken from the duration on
            // every update, so a new track's length is picked up without a separate event.
            if (intent.getAction().equals("MODE_CURRENT_POSITION")) {
                seekBar.setMax(playerService.getMediaPlayer().getDuration());
                seekBar.setProgress(playerService.getMediaPlayer().getCurrentPosition());
            } else {

                // The first loading broadcast after binding or rotation does the same one-time
                // setup as onServiceConnected. This reveals the panel even if the service had no
                // player when the bind callback ran.
                if ( intent.getAction () == "MODE_LOADING" ) {

                    if (!visualizerReady) {
                        try {
                            CircleBarVisualizer visualizer = (CircleBarVisualizer) findViewById(R.id.visualizer);
                            visualizer.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                visualizer.setPlayer(playerService.getMediaPlayer());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        playerPanel.setVisibility(View.VISIBLE);
                        visualizerReady = true;
                        notifyFragmentsPlaying();
                    }

                    // The title is replaced only when a song with a title exists; otherwise the
                    // previous title stays.
                    if ( playerService != null && playerService.currentSong != null
                            && playerService.currentSong.title != null ) {
                        titleView.setText(playerService.currentSong.title);
                    }
                    loadingView.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    ((SearchFragment2) pagerAdapter.getItem(1)).markPlaying(playerService.currentSong);
                    ((SearchFragment) pagerAdapter.getItem(2)).setPlayingTrack(playerService.currentSong);
                    // Seeking is disabled and reset to 0 while loading, and PLAYING enables it
                    // again. PAUSED and ERROR leave its enabled state unchanged.
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);

                }
                if ( intent.getAction () == "PLAYING" ) {
                    loadingView.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setImageResource(R.drawable.ic_play_button_icon);
                    seekBar.setEnabled(true);
                }

                if ( intent.getAction () == "PAUSED" ) {
                    loadingView.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
                }

                if ( intent.getAction () == "ERROR" ) {
                    loadingView.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setImageResource(R.drawable.ic_error_outline_black_24dp);
                }
                Log.i("respuesta","PlayerUpdateReceiver " + intent.getAction());
            }
        }
    }

}
