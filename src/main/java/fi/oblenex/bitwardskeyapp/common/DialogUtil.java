/*
 * Builds modal alert dialogs with the app icon and a single Close button. The dialog is not
 * cancelable, so back or outside taps do not close it, and the callback, when not null, runs only
 * after Close is tapped.
 */
package fi.oblenex.bitwardskeyapp.common;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import fi.securitas.securitasapp.R;

public class DialogUtil {

    public interface DialogCallback {
        void onClosed();
    }

    public static final void showDialogWithCallback(Context context, String title, String message, DialogCallback callback) {
        new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                .setIcon(R.mipmap.app_icon)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onClosed();
                        }
                    }
                }).create().show();
    }

    public static final void showMessageDialog(Context context, String message, DialogCallback callback) {
        // Same dialog, titled with the app_name string from the com.wang.avi resource class.
        showDialogWithCallback(context, context.getString(com.wang.avi.R.string.app_name), message, callback);
    }

}
