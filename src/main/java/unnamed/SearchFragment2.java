/*
 * Runs the search screen. It lists the top list or query results in a DownloadListAdapter,
 * downloads chosen tracks to the music folder, and shows download and playing state on each row. A
 * search calls getListYT, filters rows by duration, and then syncStates marks rows already on
 * disk. A download asks getUrl for a file URL, then gives it to AndroidNetworking with a client
 * whose interceptor wraps the body in ProgressResponseBody, which calls onDownloadProgress. Stored
 * Config decides the search box, the click unlocker and the ad on every second download.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.Callback;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import the.music.app.activity.HomeActivity;
import the.music.app.service.AnalyticsApplication;

public class SearchFragment2 extends Fragment implements DownloadProgressListener {

    private EditText searchBox;
    private ListView listView;
    private ArrayList<Music> musicList;
    private View searchButton;
    private View progressView;
    private DownloadListAdapter adapter;
    /**
     * Stops loadTopList from reloading while the top list is already shown. search() clears it.
     */
    private boolean showingTopList;
    private View topListButton;
    private ArrayList<Music> downloads;
    /**
     * Counts downloads started while ads are enabled. showInterstitialAd resets it to 0 at 2.
     */
    private int adCounter;
    /**
     * The last query that was sent. A repeat of it, ignoring case, is not sent again, so setting
     * this to "" forces the next search through.
     */
    private String lastQuery;
    private Tracker tracker;
    private View unlockView;
    private View unlockButton;
    private TextView clicksText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = ((AnalyticsApplication) getActivity().getApplication()).getTracker();
        AndroidNetworking.initialize(getActivity().getApplicationContext());
        // Keeps this instance, with its fields, across configuration changes. The views are still
        // rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs a non-empty query on return, clearing lastQuery first so the duplicate check in
        // search() lets it through.
        if (!searchBox.getText().toString().equals("")) {
            lastQuery = "";
            search();
        }
    }

    private void initViews(View view) {
        // New lists on every view creation. The rows are refilled by the top-list or search load
        // further down.
        musicList = new ArrayList<>();
        downloads = new ArrayList<>();
        searchBox = (EditText) view.findViewById(R.id.search_box);
        progressView = view.findViewById(R.id.progress_layout);
        searchButton = view.findViewById(R.id.button_search);
        listView = (ListView) view.findViewById(R.id.list_view);
        topListButton = view.findViewById(R.id.button_top_list);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    search();
                    handled = true;
                }
                return handled;
            }
        });
        topListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadTopList();
            }
        });
        // The overlay takes the taps so rows under it cannot be used while a request runs.
        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //no hacer nada
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });
        adapter = new DownloadListAdapter(getActivity(), musicList, new DownloadListAdapter.OnDownloadActionListener() {
            @Override
            public void onDownload(Music music) {
                // Only idle rows start a download. Taps on rows that are downloading, failed (2)
                // or on disk are ignored.
                if (music.stateDownloading == 0) {
                    startDownload(music);
                }
            }

            @Override
            public void onPlay(Music music) {
                ((HomeActivity) getActivity()).playTrack(music);
                Helpers.sessionFlag = 1;
            }
        });
        listView.setAdapter(adapter);

        // An empty box loads the top list. Otherwise lastQuery is cleared so the text already in
        // the box is searched again.
        if (searchBox.getText().toString().equals("")) loadTopList();
        else {
            lastQuery = "";
            search();
        }

        View parent = (View) searchBox.getParent();
        parent.setVisibility(Helpers.loadConfig(getActivity()).showBoxSearch ? View.VISIBLE : View.GONE);

        // Must run before the block below, which reads unlockView.
        initClicksUnlock(view);
        // With the unlocker on, the search box stays hidden until the saved count reaches
        // clicksToUnlock. With the threshold at 50, a count of 49 shows the unlock panel and hides
        // the box, and a count of 50 does the reverse. This overrides the showBoxSearch visibility
        // set just above.
        if (Helpers.loadConfig(getActivity()).showBoxClicks) {
            int countClicks = Helpers.getClicks(getActivity());
            if (Constants.clicksToUnlock <= countClicks) {
                unlockView.setVisibility(View.GONE);
                View parentUnlocker = (View) searchBox.getParent();
                parentUnlocker.setVisibility(View.VISIBLE);
            } else {
                View parentUnlocker = (View) searchBox.getParent();
                parentUnlocker.setVisibility(View.GONE);
            }
        } else {
            unlockView.setVisibility(View.GONE);
        }
    }

    private void search() {
        final String query = searchBox.getText().toString();
        // Empty text, or text equal to the last query ignoring case (for example "Rock" after
        // "rock"), does not reach the server. Instead the box is focused and the keyboard is
        // requested.
        if (query.equals("") || query.equalsIgnoreCase(lastQuery)) {
            searchBox.requestFocus();
            try {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchBox, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // The spinner is shown before the call and hidden in both callbacks.
        progressView.setVisibility(View.VISIBLE);
        Helpers.hideKeyboard(getActivity());
        showingTopList = false;
        lastQuery = query;
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Servidor")
                .setAction("Busqueda")
                .setLabel(query)
                .build());
        // The query is encoded with Uri.encode before it is appended, so spaces or ampersands
        // cannot break the parameter.
        ApiClient.getMusicApi().getListYT(Constants.searchUrl + Uri.encode(query)).enqueue(new Callback<SearchResult>() {
            @Override
            public void onResponse(Call<SearchResult> call, retrofit2.Response<SearchResult> response) {
                // A status other than 200 leaves the previous rows in place and only hides the
                // spinner.
                if (response.code() == 200) {
                    musicList.clear();
                    ArrayList<Music> listMusic = new ArrayList<>();
                    for (Music music : response.body().video) {
                        // Keeps only m:ss durations of ten minutes or less. "9:59" and "10:30"
                        // pass; "11:00" and "1:02:03" (three parts) are dropped.
                        String[] duration = music.duration.split(":");
                        if (duration.length == 2) {
                            if (Integer.parseInt(duration[0]) <= 10) {
                                // encrypted_id becomes the id used by getUrl, by the saved file
                                // name and by every findById lookup.
                                music.id = music.encrypted_id;
                                // Strips slashes, underscores and @. Without underscores, a title
                                // cannot break the "__" separators in the saved file name.
                                music.title = music.title.replace("/", "");
                                music.title = music.title.replace("_", "");
                                music.title = music.title.replace("@", "");
                                listMusic.add(music);
                            }
                        }
                    }
                    musicList.addAll(listMusic);
                    // Runs before caching, so the Helpers cache also gets the on-disk states.
                    syncStates();
                    adapter.notifyDataSetChanged();
                    Helpers.setMusicCache(musicList);
                }
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<SearchResult> call, Throwable t) {
                t.printStackTrace();
                progressView.setVisibility(View.GONE);
            }
        });
    }

    private void loadTopList() {
        // Ignored while the top list is already showing.
        if (!showingTopList) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Servidor")
                    .setAction("Busqueda")
                    .setLabel("Top List")
                    .build());
            showingTopList = true;
            // With the box emptied, onResume will not start a search on top of the top list.
            searchBox.setText("");
            musicList.clear();
            adapter.notifyDataSetChanged();
            progressView.setVisibility(View.VISIBLE);
            ApiClient.getWebApi().getTop().enqueue(new Callback<ArrayList<Music>>() {
                @Override
                public void onResponse(Call<ArrayList<Music>> call, retrofit2.Response<ArrayList<Music>> response) {
                    if (response.code() == 200 && response.body() != null) {
                        musicList.addAll(response.body());
                        syncStates();
                        adapter.notifyDataSetChanged();
                    }
                    progressView.setVisibility(View.GONE);
                    searchBox.setFocusable(true);
                    searchBox.setFocusableInTouchMode(true);
                    // Caches whatever musicList now holds, including an empty list after a status
                    // other than 200.
                    Helpers.setMusicCache(musicList);
                }

                @Override
                public void onFailure(Call<ArrayList<Music>> call, Throwable t) {
                    t.printStackTrace();
                    progressView.setVisibility(View.GONE);
                    searchBox.setFocusable(true);
                    searchBox.setFocusableInTouchMode(true);
                }
            });
        }
    }

    /**
     * Matches list rows to files on disk by exact title, not by id. An idle row whose title
     * matches a file becomes state 3 with that file's path. A state-3 row with no matching file
     * goes back to 0. Rows in states 1 and 2 are left alone. The folder is scanned again on every
     * call.
     */
    public void syncStates() {
        if (musicList != null) {
            ArrayList<Music> downloaded = Helpers.getDownloadedMusic();
            for (Music music : musicList) {
                if (music.stateDownloading == 0) {
                    for (Music dm : downloaded) {
                        if (music.title.equals(dm.title)) {
                            music.stateDownloading = 3;
                            music.url = dm.url;
                        }
                    }
                } else if (music.stateDownloading == 3) {
                    boolean find = false;
                    for (Music dm : downloaded) {
                        if (music.title.equals(dm.title)) {
                            music.url = dm.url;
                            find = true;
                        }
                    }
                    if (!find) music.stateDownloading = 0;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void startDownload(final Music music) {
        // Without storage permission nothing happens, and the row stays idle.
        if (((HomeActivity) getActivity()).hasStoragePermission()) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Servidor")
                    .setAction("Descarga")
                    .setLabel(music.title)
                    .build());
            // State 1 is set before the URL request, so a second tap on the row is ignored.
            music.stateDownloading = 1;
            adapter.notifyDataSetChanged();
            downloads.add(music);
            // Called on every started download. showInterstitialAd itself shows an ad only on
            // every second call.
            showInterstitialAd();
            ApiClient.getMusicApi().getUrl(music.id).enqueue(new Callback<ArrayList<String>>() {
                @Override
                public void onResponse(Call<ArrayList<String>> call, retrofit2.Response<ArrayList<String>> response) {
                    if (response.code() == 200) {
                        ArrayList<String> list = response.body();
                        // Only the first URL returned is used. An empty or missing list marks the
                        // row failed (2).
                        if (list != null && list.size() > 0) {
                            downloadFile(list.get(0), music);
                        } else {
                            setStateById(music.id, 2);
                        }
                    } else {
                        setStateById(music.id, 2);
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<String>> call, Throwable t) {
                    setStateById(music.id, 2);
                    t.printStackTrace();
                }
            });
        }
    }

    private void downloadFile(String url, final Music music) {
        // A new Dispatcher and OkHttpClient for each download, so downloads share neither a
        // request queue nor a connection pool.
        Dispatcher dispatcher = new Dispatcher();
        // The file name is title__id__mm-ss.m4a. For example, title Song, id abc and 3:45 become
        // "Song__abc__3-45.m4a", which Helpers.getDownloadedMusic parses back.
        String[] duration = music.duration.split(":");
        AndroidNetworking.download(
                url,
                Constants.downloadDir,
                toFileName(music.title + "__" + music.id + "__" + duration[0] + "-" + duration[1] + ".m4a")
        ).setTag("downloadTest").setOkHttpClient(new OkHttpClient.Builder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .body(new ProgressResponseBody(originalResponse.body(), downloadListener(), music))
                        .build();
            }
        }).connectTimeout(15L, TimeUnit.MINUTES)
                .readTimeout(15L, TimeUnit.MINUTES)
                .retryOnConnectionFailure(true)
                .writeTimeout(30L, TimeUnit.MINUTES)
                .dispatcher(dispatcher)
                .build()).setPriority(Priority.IMMEDIATE).build().setDownloadProgressListener(new com.androidnetworking.interfaces.DownloadProgressListener() {
            @Override
            public void onProgress(long bytesDownloaded, long totalBytes) {
            }
        }).startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                // Completion sets state 3, then setStateById rescans the folder through
                // syncStates.
                setStateById(music.id, 3);
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                setStateById(music.id, 2);
            }
        });
    }

    private static String toFileName(String name) {
        // Removes both slash kinds, so the title cannot turn into subfolders of downloadDir.
        return name.replace("/", "").replace("\\", "");
    }

    private DownloadProgressListener downloadListener() {
        // The fragment itself receives progress from ProgressResponseBody.
        return this;
    }

    /**
     * The track is looked up by id in the current list, and progress for unlisted tracks is
     * dropped. Reads happen on the network thread, so the lookup, the update and the refresh are
     * posted via runOnUiThread, where the list is cleared and refilled.
     */
    @Override
    public void onDownloadProgress(final int percent, final Music music) {
        // Skipped when the adapter is not set yet. Each update forces state 1; rows move to 3 or 2
        // only through setStateById.
        if (adapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Music m = Helpers.findById(music.id, musicList);
                    if (m != null) {
                        m.downloadPercentaje = percent;
                        m.stateDownloading = 1;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Every row with this id changes. syncStates then reconciles with disk, so a row set to 3
     * drops back to 0 if no file with its title is found, while a failed row stays at 2.
     */
    private void setStateById(String id, int state) {
        for (Music m : musicList) {
            if (id.equals(m.id)) m.stateDownloading = state;
        }
        syncStates();
        adapter.notifyDataSetChanged();
    }

    public void showNoResults() {
        getView().findViewById(R.id.no_results).setVisibility(View.VISIBLE);
    }

    public void showConnectionError() {
        getView().findViewById(R.id.search_connection_error).setVisibility(View.VISIBLE);
    }

    /**
     * With showPubli on, the first call raises the counter to 1 and returns; the second raises it
     * to 2, resets it and picks the ad. typeAds 1 loads a com.facebook.ads interstitial, 2 calls
     * StartAppAd, and 0 loads an AdMob interstitial. Any other value shows nothing but still
     * resets the counter.
     */
    private void showInterstitialAd() {
        if (Helpers.loadConfig(getContext()).showPubli) {
            adCounter++;
            if (adCounter >= 2) {
                adCounter = 0;
                if (Helpers.loadConfig(getContext()).typeAds == 1) {
                    final InterstitialAd interstitial = new InterstitialAd(getActivity(), Constants.adKeyB);
                    interstitial.setAdListener(new AbstractAdListener() {
                        @Override
                        public void onError(Ad ad, AdError adError) {

                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            super.onAdLoaded(ad);
                            // Shown only once loaded; load errors are dropped.
                            interstitial.show();
                        }
                    });
                    interstitial.loadAd();
                } else if (Helpers.loadConfig(getContext()).typeAds == 2) {
                    StartAppAd.showAd(getActivity());
                } else if (Helpers.loadConfig(getContext()).typeAds == 0) {
                    final com.google.android.gms.ads.InterstitialAd interstitialAd = new com.google.android.gms.ads.InterstitialAd(getActivity());
                    interstitialAd.setAdUnitId(Constants.interstitialAdUnit);
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            interstitialAd.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears statePlaying on every row, then sets 3 on the row with the track's id. A track not in
     * the list leaves every row at 0.
     */
    public void markPlaying(Music music) {
        if (musicList != null) {
            for (Music m : musicList) {
                m.statePlaying = 0;
            }
            Music m = Helpers.findById(music.id, musicList);
            if (m != null) m.statePlaying = 3;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each tap reads, increments and saves the stored count, so progress survives restarts. Once
     * the count reaches clicksToUnlock, the panel hides and the search box shows; later taps keep
     * counting.
     */
    private void initClicksUnlock(View view) {
        unlockView = view.findViewById(R.id.unlock_search);
        unlockButton = view.findViewById(R.id.unlock_search_button);
        clicksText = (TextView) view.findViewById(R.id.unlock_clicks_text);
        clicksText.setText("" + Helpers.getClicks(getActivity()));
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int countClicks = Helpers.getClicks(getActivity());
                countClicks++;
                clicksText.setText(countClicks + "");
                Helpers.saveClicks(getActivity(), countClicks);
                if (Constants.clicksToUnlock <= countClicks) {
                    unlockView.setVisibility(View.GONE);
                    View parent = (View) searchBox.getParent();
                    parent.setVisibility(View.VISIBLE);
                }
            }
        });
    }

}
