/*
 * Builds the app's standard indeterminate loading dialog without showing it.
 */
package com.priritix.deepspace.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.priritix.deepspace.R;

public class DialogHelper {

    /**
     * A spinner with a loading message. The caller shows it when a request starts and cancels it
     * in the request's callbacks.
     */
    public static Dialog createDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(context.getString(R.string.dialog_loading_message));
        // A tap outside does not close it; the back key still can, because the dialog stays
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
