/*
 * Static helpers shared by the screens: a process-wide track cache, a keyboard helper and a
 * network check, and a persisted click counter. Config and Notice are stored and read back as JSON
 * in the default SharedPreferences. A scan of the download folder rebuilds Music entries from file
 * names. The scan parses the same title__id__mm-ss naming that SearchFragment2 writes when it
 * saves a download, so the two sides must change together.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class Helpers {

    /**
     * One shared list. setMusicCache copies into it rather than keeping the caller's list, so
     * later adds or removals on that list do not show here, though the Music objects are shared.
     */
    public static ArrayList<Music> musicCache = new ArrayList<>();
    public static int sessionFlag;

    public static ArrayList<Music> getMusicCache() {
        return musicCache;
    }

    public static void setMusicCache(ArrayList<Music> list) {
        musicCache.clear();
        musicCache.addAll(list);
        Log.i("Helpers", "setListMusicWeb() " + list.size() + " " + musicCache.size());
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns an empty list when the folder did not exist yet (it is created, not scanned) or
     * cannot be listed. Example: "Song__abc__3-45.m4a" loses its extension and splits on "__" into
     * [Song, abc, 3-45], giving title Song, id abc and duration 3:45. The title takes only the
     * text before the first "__", while id and duration are taken from the end.
     */
    public static ArrayList<Music> getDownloadedMusic() {
        ArrayList<Music> list = new ArrayList<>();
        String pathDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constants.folderName;
        File dir = new File(pathDir);
        if (!dir.exists()) {
            dir.mkdir();
        } else {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    Music music = new Music();
                    if (files[i] != null) {
                        String[] split = files[i].getName().replace(".mp3", "").replace(".m4a", "").split("__");
                        if (split.length >= 3) {
                            music.title = split[0];
                            music.id = split[split.length - 2];
                            String[] time = split[split.length - 1].split("-");
                            if (time.length >= 2) {
                                music.duration = time[0] + ":" + time[1];
                            } else {
                                music.duration = split[split.length - 1];
                            }
                        } else {
                            // Names with fewer than three parts keep a null id and duration, so
                            // findById never matches them.
                            music.title = files[i].getName().replace(".mp3", "").replace(".m4a", "");
                        }
                        // State 3 means the track is on disk. syncStates and setStateById use the
                        // same value for finished downloads.
                        music.stateDownloading = 3;
                        music.url = Constants.downloadDir + File.separator + files[i].getName();
                        list.add(music);
                    }
                }
                // Reverses the listFiles order, which Java does not promise to be sorted.
                Collections.reverse(list);
            }
        }
        return list;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static void saveConfig(Context context, Config config) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Gson gson = new Gson();
        editor.putString("config", gson.toJson(config));
        // commit() writes before returning, on the calling thread.
        editor.commit();
    }

    public static Config loadConfig(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        return gson.fromJson(sp.getString("config", ""), Config.class);
    }

    public static void saveNotice(Context context, Notice notice) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Gson gson = new Gson();
        editor.putString("notice", gson.toJson(notice));
        editor.commit();
    }

    public static Notice loadNotice(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        return gson.fromJson(sp.getString("notice", ""), Notice.class);
    }

    public static void saveClicks(Context context, int clicks) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("clicks", clicks);
        editor.commit();
    }

    public static int getClicks(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 0 when no count has been saved yet.
        return sp.getInt("clicks", 0);
    }

    /**
     * Returns the first row whose id equals the given one. Returns null for a null list or when
     * nothing matches; rows with a null id never match.
     */
    public static Music findById(String id, ArrayList<Music> list) {
        if (list != null) {
            for (Music m : list) {
                if (id.equals(m.id)) return m;
            }
        }
        return null;
    }

}
