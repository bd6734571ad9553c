/*
 * Provides a styled, content-only progress dialog. All static show overloads funnel into the
 * three-argument version, which builds, configures and shows the dialog, then returns it for the
 * caller to dismiss.
 */
package com.brivonor.chat.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brivonor.chat.R;

public class JBProgressDialog extends Dialog {

    public JBProgressDialog(Context context){
        super(context, R.style.jb_progress_dialog_style);
    }

    /**
     * Ignores title and message, and this variant cannot be cancelled, unlike show(Context), which
     * can.
     */
    public static JBProgressDialog show(Context context, CharSequence title, CharSequence message) {
        return show(context, false);
    }

    public static JBProgressDialog show(Context context, boolean cancelable) {
        return show(context, cancelable, null);
    }

    public static JBProgressDialog show(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        JBProgressDialog _dialog = new JBProgressDialog(context);
        _dialog.setCancelable(cancelable);
        // A null listener is accepted, and a cancel then just closes the dialog with no callback.
        _dialog.setOnCancelListener(cancelListener);
        _dialog.setContentView(R.layout.jb_progress_dialog);
        _dialog.show();

        return _dialog;
    }

    public static JBProgressDialog show(Context context){
        return show(context, true, null);
    }
}
