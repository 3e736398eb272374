/*
 * Lets the user edit a homepage address in a dialog prefilled with currentHomepage. The heading
 * and button labels can be replaced, and null keeps the layout's text. The actions are stored
 * through the setters and read only when a button is clicked, so they can be set before or after
 * show. Yes hands the edited text to the positive action and does not close the dialog itself.
 */
package com.fast.easy.videodownloader.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import com.fast.easy.videodownloader.databinding.HomepageDialogBinding

class HomepageDialog(
    context: Context,
    private val currentHomepage: String,
    private val heading: String? = null,
    private val pText: String? = null,
    private val nText: String? = null
) : Dialog(context) {
    private lateinit var homepageDialogBinding: HomepageDialogBinding
    private var negativeAction: (() -> Unit)? = null
    private var positiveAction: ((String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initDialog()
    }

    private fun initDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        homepageDialogBinding = HomepageDialogBinding.inflate(layoutInflater)
        setContentView(homepageDialogBinding.root)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCancelable(false)

        heading?.let {
            homepageDialogBinding.tvHeading.text = it
        }
        // Focus goes to the text field so the user can start editing at once.
        homepageDialogBinding.edHomepage.requestFocus()
        homepageDialogBinding.edHomepage.isFocusable = true
        homepageDialogBinding.edHomepage.setText(currentHomepage)

        pText?.let {
            homepageDialogBinding.btnYes.text = it
        }
        nText?.let {
            homepageDialogBinding.btnNo.text = it
        }
        with(homepageDialogBinding) {
            btnNo.setOnClickListener {
                // The invoke call returns Unit, which is never null, so dismiss runs only when no
                // negative action is set. A negative action that is set must close the dialog
                // itself.
                negativeAction?.invoke() ?: dismiss()
            }
            btnYes.setOnClickListener {
                // If no positive action is set, Yes does nothing and the dialog stays open.
                positiveAction?.invoke(edHomepage.text.toString())
            }
        }
    }


    override fun dismiss() {
        // Exceptions while dismissing are swallowed, so calling dismiss is silently ignored when
        // it fails.
        try {
            if (this.isShowing) {
                super.dismiss()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Passing null clears the action.
     */
    fun setPositiveAction(action: ((String) -> Unit)?) {
        positiveAction = action
    }

    fun setNegativeAction(action: (() -> Unit)?) {
        negativeAction = action
    }
}
