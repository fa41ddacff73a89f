package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ResourceColors extends ContextCompat {

    public static int checkPermission(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }
}
