/*
 * A dialog with the platform's translucent, title-less theme, so only the content it is given
 * draws over the screen.
 */
package com.brivonor.chat.activity;

import android.app.Dialog;
import android.content.Context;

/**
 * A translucent dialog like CustomDialogChat. FragmentUserList only declares a field of this type.
 */
public class CustomDialog extends Dialog {

 public CustomDialog(Context context) {
     super(context, android.R.style.Theme_Translucent_NoTitleBar);
 }
}
