/*
 * Keeps the shown dialog in a static field; every progress, message or confirm dialog goes through
 * show, which dismisses the previous one first. Toasts bypass that field, so they never close a
 * dialog. BaseActivity.onDestroy calls closeMessage so a dialog does not outlive its screen.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.mivitra.driverplus.R;

/**
 * The app's progress, message and confirm dialogs and toasts. One dialog shows at a time: a new one
 * closes the one before.
 */
public class DialogUtils {
    private static Dialog dialog;

    public static AlertDialog.Builder getBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static void showProgress(Context context) {
        ProgressDialog progress = new ProgressDialog(context);
        // Not cancelable, so only closeMessage or a newer dialog removes the spinner.
        progress.setCancelable(false);
        show(progress);
    }

    public static void closeMessage() {
        // The field is null after a close, so calling this twice does nothing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public static void showMessage(Context context, int message) {
        showMessage(context, context.getString(message));
    }

    public static void showMessage(Context context, String message) {
        show(getBuilder(context).setMessage(message).setPositiveButton(R.string.ok, null).create());
    }

    public static void showMessageConfirm(Context context, int message, Runnable onConfirm) {
        showMessageConfirm(context, context.getString(message), R.string.cancel, R.string.ok, onConfirm);
    }

    public static void showMessageConfirm(Context context, String message, int negative, int positive,
                                          Runnable onPositive) {
        // The negative button has no listener, so it only closes the dialog; onPositive runs only
        // on the positive button.
        show(getBuilder(context).setMessage(message).setNegativeButton(negative, null)
                .setPositiveButton(positive, (d, which) -> onPositive.run()).create());
    }

    public static void showToast(Context context, int message, boolean longDuration) {
        showToast(context, context.getString(message), longDuration);
    }

    public static void showToast(Context context, String message, boolean longDuration) {
        Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    private static void show(Dialog next) {
        // Closing before assigning keeps at most one dialog referenced; for example, a message
        // shown over a spinner replaces the spinner.
        closeMessage();
        dialog = next;
        dialog.show();
    }
}
