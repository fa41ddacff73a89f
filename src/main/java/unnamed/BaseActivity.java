package unnamed;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class BaseActivity extends FragmentActivity {

    public FragmentManager getFragmentManagerCompat() {
        return getSupportFragmentManager();
    }
}
