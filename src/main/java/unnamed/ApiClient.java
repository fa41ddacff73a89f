/*
 * Builds two Retrofit instances once, in the static initializer, and both use one shared Gson that
 * reads and writes dates in a fixed pattern with no zone. The music instance allows five minutes
 * each to connect, read and write, and retries failed connections. The web instance keeps OkHttp's
 * default client settings. Each getter makes a new ApiService proxy from its instance on every
 * call, so the caller picks the endpoint set by choosing the getter.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import the.music.app.service.ApiService;

public class ApiClient {

    public static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    public static Retrofit retrofitWeb;
    public static Retrofit retrofitMusic;
    private static Dispatcher dispatcher = new Dispatcher();

    static {
        retrofitMusic = new Retrofit.Builder()
                .baseUrl(Constants.baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(new OkHttpClient.Builder().connectTimeout(5L, TimeUnit.MINUTES)
                        .readTimeout(5L, TimeUnit.MINUTES)
                        .retryOnConnectionFailure(true)
                        .writeTimeout(5L, TimeUnit.MINUTES).build())
                .build();
        retrofitWeb = new Retrofit.Builder()
                .baseUrl(Constants.phpBaseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(new OkHttpClient.Builder()
                        .build())
                .build();
    }

    public static ApiService getMusicApi() {
        return retrofitMusic.create(ApiService.class);
    }

    public static ApiService getWebApi() {
        return retrofitWeb.create(ApiService.class);
    }

}
