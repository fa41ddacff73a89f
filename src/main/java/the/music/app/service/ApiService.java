package the.music.app.service;

import android.support.annotation.Keep;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import unnamed.Call;
import unnamed.Config;
import unnamed.Endpoint;
import unnamed.Marker;
import unnamed.Music;
import unnamed.Query;
import unnamed.SearchResult;
import unnamed.UrlParam;

public interface ApiService {

    @Endpoint(value = "configuraciones.json") @Keep
    Call<Config> getConfig();

    @Endpoint(value = "lista-de-entradita.json") @Keep
    Call<ArrayList<Music>> getTop();

    @Endpoint(value = "@dude_search?moreVideos=20") @Keep
    Call<ArrayList<Music>> getList(@Query(value = "q") String search);

    /**
     * The caller plays only the first URL in the returned list.
     */
    @Endpoint(value = "@dude_download?&format=mp4&streams=audiostreams") @Keep
    Call<ArrayList<String>> getUrl(@Query(value = "vidID") String vidID);

    @Endpoint @Keep Call<SearchResult> getListYT(@UrlParam String url);

    @Endpoint @Keep @Marker Call<ResponseBody> downloadUrlSync(@UrlParam String url);

}
