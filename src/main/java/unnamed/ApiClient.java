package unnamed;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import the.music.app.service.ApiService;

/**
 * Both clients are built once when the class loads. retrofitMusic uses baseUrl with 5-minute
 * timeouts, and retrofitWeb uses phpBaseUrl with default timeouts. Both share one date format.
 */
public class ApiClient {

    public static yj gson = new yk().a("yyyy-MM-dd'T'HH:mm:ss").a();
    public static aed retrofitWeb;
    public static aed retrofitMusic;
    private static Dispatcher dispatcher = new Dispatcher();

    static {
        retrofitMusic = new aed.a()
                .a(Constants.baseUrl)
                .a(aeg.a(gson))
                .a(new OkHttpClient.Builder().connectTimeout(5L, TimeUnit.MINUTES)
                        .readTimeout(5L, TimeUnit.MINUTES)
                        .retryOnConnectionFailure(true)
                        .writeTimeout(5L, TimeUnit.MINUTES).build())
                .a();
        retrofitWeb = new aed.a()
                .a(Constants.phpBaseUrl)
                .a(aeg.a(gson))
                .a(new OkHttpClient.Builder()
                        .build())
                .a();
    }

    public static ApiService getMusicApi() {
        return retrofitMusic.a(ApiService.class);
    }

    public static ApiService getWebApi() {
        return retrofitWeb.a(ApiService.class);
    }

}
