/*
 * Builds a simple two-button message dialog from a fixed layout, set up through chainable setters
 * that each return the same dialog. The constructor sets the layout at once, so every setter can
 * look up its view by id, and each call finds the view again. Left and right buttons accept either
 * a dialog-aware listener or a plain click listener, and either one makes the button visible.
 * Callers chain setters and then show the dialog themselves.
 */
package com.mirafen.commonModule.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView

import com.mirafen.commonModule.R

class CommonDialog : Dialog {


    /**
     * Receives the dialog itself, so the handler can dismiss it without keeping a reference.
     */
    interface OnLeftClickListener {
        fun onClick(dialog: Dialog)
    }

    interface OnRightClickListener {
        fun onClick(dialog: Dialog)
    }

    /**
     * The content view is set before any setter runs; passing a style replaces the default style
     * resource.
     */
    constructor(context: Context,style: Int = R.style.common_dialog) : super(context, style) {
        setContentView(R.layout.common_dialog_common)

    }

    fun title(title: String): CommonDialog {
        this.findViewById<TextView>(R.id.tv_title_dialog_common).text=title
        return this
    }

    /**
     * Takes a View visibility constant such as View.GONE, not a boolean.
     */
    fun titleVisible(visible: Int): CommonDialog {
        this.findViewById<TextView>(R.id.tv_title_dialog_common).visibility=visible
        return this
    }

    fun contentMessage(contentMessage:String): CommonDialog {
        this.findViewById<TextView>(R.id.tv_content_dialog_common).text=contentMessage
        return this
    }

    fun leftButtonVisibility(visibility:Int): CommonDialog {
        this.findViewById<TextView>(R.id.tv_left_dialog_common).visibility=visibility
        return this
    }

    /**
     * The size goes to setTextSize(float), which reads it in scaled pixels.
     */
    fun contentMessageSize(txtSize:Int): CommonDialog {
        this.findViewById<TextView>(R.id.tv_content_dialog_common).setTextSize(txtSize.toFloat())
        return this
    }

    fun leftColorButton(color:Int): CommonDialog {
        this.findViewById<TextView>(R.id.tv_left_dialog_common).setTextColor(color)
        return this
    }

    fun rightColorButton(color:Int): CommonDialog {
        this.findViewById<TextView>(R.id.tv_right_dialog_common).setTextColor(color)
        return this
    }

    fun leftButton(text: CharSequence, leftOnClickListener: OnLeftClickListener?): CommonDialog {
        this.findViewById<TextView>(R.id.tv_left_dialog_common).visibility=View.VISIBLE
        this.findViewById<TextView>(R.id.tv_left_dialog_common).text=text
        // A null listener still installs a handler, so a tap then does nothing and the dialog
        // stays open.
        this.findViewById<TextView>(R.id.tv_left_dialog_common).setOnClickListener {
            leftOnClickListener?.onClick(this)
        }
        return this
    }

    fun rightButton(
        text: CharSequence,
        rightOnClickListener: OnRightClickListener?
    ): CommonDialog {
        this.findViewById<TextView>(R.id.tv_right_dialog_common).visibility=View.VISIBLE
        this.findViewById<TextView>(R.id.tv_right_dialog_common).text=text
        this.findViewById<TextView>(R.id.tv_right_dialog_common).setOnClickListener {
            rightOnClickListener?.onClick(this)
        }
        return this
    }

    /**
     * Unlike the interface overload, this hands the listener straight to the view, so it receives
     * the clicked view, not the dialog.
     */
    fun leftButton(
        text: CharSequence,
        leftOnClickListener: View.OnClickListener
    ): CommonDialog {
        this.findViewById<TextView>(R.id.tv_left_dialog_common).visibility=View.VISIBLE
        this.findViewById<TextView>(R.id.tv_left_dialog_common).text=text
        this.findViewById<TextView>(R.id.tv_left_dialog_common).setOnClickListener(leftOnClickListener)

        return this
    }

    fun rightButton(
        text: CharSequence,
        rightOnClickListener: View.OnClickListener
    ): CommonDialog {
        this.findViewById<TextView>(R.id.tv_right_dialog_common).visibility=View.VISIBLE
        this.findViewById<TextView>(R.id.tv_right_dialog_common).text=text
        this.findViewById<TextView>(R.id.tv_right_dialog_common).setOnClickListener(rightOnClickListener)
        return this
    }

}
