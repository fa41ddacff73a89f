/*
 * Declares the Retrofit calls the app makes: two fixed JSON resources, a search and a stream-URL
 * lookup keyed by query parameters, and two calls whose full URL the caller supplies.
 */
package the.music.app.service;

import android.support.annotation.Keep;

import java.util.ArrayList;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import unnamed.Config;
import unnamed.Music;
import unnamed.SearchResult;

public interface ApiService {

    @GET(value = "configuraciones.json") @Keep
    Call<Config> getConfig();

    @GET(value = "lista-de-entradita.json") @Keep
    Call<ArrayList<Music>> getTop();

    @GET(value = "@dude_search?moreVideos=20") @Keep
    Call<ArrayList<Music>> getList(@Query(value = "q") String search);

    @GET(value = "@dude_download?&format=mp4&streams=audiostreams") @Keep
    Call<ArrayList<String>> getUrl(@Query(value = "vidID") String vidID);

    @GET @Keep Call<SearchResult> getListYT(@Url String url);

    @GET @Keep @Streaming Call<ResponseBody> downloadUrlSync(@Url String url);

}
