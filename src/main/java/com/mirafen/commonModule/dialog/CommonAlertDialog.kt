/*
 * Recolors an AppCompat alert dialog's buttons once it is shown: the positive button turns blue,
 * and the negative and neutral buttons turn gray. The subclass does this in its own show, and the
 * nested Builder does the same to the dialog it creates.
 */
package com.mirafen.commonModule.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.widget.Button

import androidx.appcompat.app.AlertDialog

open class CommonAlertDialog : AlertDialog {


    /**
     * The constructors are protected, so instances come only from subclasses.
     */
    protected constructor(context: Context) : super(context)

    protected constructor(context: Context, themeResId: Int) : super(context, themeResId)

    protected constructor(
        context: Context,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(context, cancelable, cancelListener)


    override fun show() {
        // Buttons can be looked up only after show builds the dialog, so the recoloring must
        // follow this call.
        super.show();
        getButton(BUTTON_POSITIVE)?.setTextColor(Color.parseColor("#007dd2"))
        getButton(BUTTON_NEGATIVE)?.setTextColor(Color.parseColor("#999999"))
        getButton(BUTTON_NEUTRAL)?.setTextColor(Color.parseColor("#999999"))
    }

   class Builder : AlertDialog.Builder {
       constructor(context: Context) : super(context)
       constructor(context: Context, themeResId: Int) : super(context, themeResId)

       override fun show(): AlertDialog {
            // create() returns a plain AlertDialog, not a CommonAlertDialog, so the colors are
            // applied here rather than by the subclass's show.
            var dlg=create()
            dlg.show()
           dlg.getButton(BUTTON_POSITIVE)?.setTextColor(Color.parseColor("#007dd2"))
           dlg.getButton(BUTTON_NEGATIVE)?.setTextColor(Color.parseColor("#999999"))
           dlg.getButton(BUTTON_NEUTRAL)?.setTextColor(Color.parseColor("#999999"))
            return dlg
        }
    }

}
