/*
 * Fetches the remote Config at launch, saves it, picks a notice, then opens HomeActivity and
 * finishes, so a config is saved before the home screen starts. A successful response saves the
 * body and selects a notice. An HTTP error saves an empty Config and skips selection. A network
 * failure saves Constants.defaultConfig() and selects from it.
 */
package the.music.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import the.music.app.R;

import unnamed.ApiClient;
import unnamed.Config;
import unnamed.Constants;
import unnamed.Helpers;
import unnamed.Notice;

public class StartActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        ApiClient.getWebApi().getConfig().enqueue(new Callback<Config>() {
            @Override
            public void onResponse(Call<Config> call, Response<Config> response) {
                if (response.isSuccessful()) {
                    Helpers.saveConfig(getApplication(), response.body());
                    selectNotice();
                } else {
                    // No notice is selected in this branch, so any notice stored from an earlier
                    // launch stays as it was.
                    Helpers.saveConfig(getApplication(), new Config());
                }
                openHome();
            }

            @Override
            public void onFailure(Call<Config> call, Throwable t) {
                t.printStackTrace();
                // Notice selection then runs against the default config.
                Helpers.saveConfig(getApplication(), Constants.defaultConfig());
                selectNotice();
                openHome();
            }
        });
    }

    /**
     * Picks the notice whose language equals the device's three-letter ISO code (for example
     * "eng"); if several match, the last one wins. It saves the notice only when none is stored
     * yet or its id is higher than the stored one. For example, stored id 4 and chosen id 5
     * replaces it, while chosen id 4 keeps the stored notice and its shown count.
     */
    private void selectNotice() {
        Config cfg = Helpers.loadConfig(this);
        Notice localNotice = Helpers.loadNotice(this);
        Notice noticeNew = null;
        if (cfg.notice != null && !cfg.notice.isEmpty()) {
            for (Notice notice : cfg.notice) {

                if (notice.language.equals(Locale.getDefault().getISO3Language())) {
                    noticeNew = notice;
                }
            }

            if (noticeNew == null) {
                // Falls back to the first notice; an empty list selects none.
                noticeNew = cfg.notice.get(0);
            }

            if (localNotice != null) {
                Log.i("respuesta", "noticiaLocal " + localNotice.id + " noticeNew " + noticeNew.id);
                if (noticeNew.id > localNotice.id) {
                    Helpers.saveNotice(this, noticeNew);
                }
            } else {
                Helpers.saveNotice(this, noticeNew);
            }
        }
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // finish removes this screen from the back stack, so back from the home screen does not
        // return here.
        finish();
    }


}
