package unnamed;

import android.app.AlertDialog;
import android.content.Context;

public class AppAlertDialog extends AlertDialog {

    protected AppAlertDialog(Context context) {
        super(context);
    }
}
