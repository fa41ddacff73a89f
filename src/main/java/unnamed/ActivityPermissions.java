package unnamed;

import android.support.v4.app.ActivityCompat;

public class ActivityPermissions extends ActivityCompat {
}
