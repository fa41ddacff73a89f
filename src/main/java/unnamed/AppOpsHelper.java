/*
 * Makes app-op calls only on API 23 and up. Below that, the op name comes back null and checkOp
 * returns MODE_IGNORED without asking the system.
 */
package unnamed;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

public final class AppOpsHelper {

    public static String getOpForPermission(final String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? AppOpsManager.permissionToOp(permission) : null;
    }

    public static int checkOp(final Context context, final String op, final String packageName) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? context.getSystemService(AppOpsManager.class).noteProxyOp(op, packageName)
                : AppOpsManager.MODE_IGNORED;
    }

}
