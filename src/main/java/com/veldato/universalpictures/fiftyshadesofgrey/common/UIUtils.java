package com.veldato.universalpictures.fiftyshadesofgrey.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Static UI helpers: the context for resource lookups, one shared progress dialog, the soft
 * keyboard and a one-button alert.
 */
public class UIUtils {

    private static Context sContext;
    private static ProgressDialog sProgressDialog;
    private static int sProgressCount;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Every show is counted and the dialog stays up until each one has been hidden. A null context
     * is counted but shows nothing; a later show with a context opens the dialog.
     */
    public static void showProgressDialog(Context context) {
        sProgressCount++;
        if (sProgressDialog == null && context != null) {
            sProgressDialog = ProgressDialog.show(context, null, null, true, false);
        }
    }

    /**
     * A hide with nothing shown does nothing.
     */
    public static void hideProgressDialog() {
        if (sProgressCount > 0 && --sProgressCount == 0) {
            forceCloseProgressDialog();
        }
    }

    public static void hideProgressDialogImmediately() {
        forceCloseProgressDialog();
    }

    /**
     * Closes the dialog whatever shows are still pending.
     */
    public static void forceCloseProgressDialog() {
        sProgressCount = 0;
        if (sProgressDialog != null) {
            sProgressDialog.dismiss();
            sProgressDialog = null;
        }
    }

    public static void showVirtualKeyboard(Activity activity, EditText editText) {
        editText.requestFocus();
        ((InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(editText, 0);
    }

    public static void hideVirtualKeyboard(Activity activity) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void showAlertWithOkButton(Context context, String message, String title,
                                             DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).show();
    }
}
