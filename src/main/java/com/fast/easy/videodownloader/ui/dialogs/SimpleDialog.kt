/*
 * Non-cancelable confirmation dialog showing a heading with optional Yes and No labels. No runs
 * the negative action or, if none is set, dismisses. Yes only runs the action given to
 * setPositiveAction.
 */
package com.fast.easy.videodownloader.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import com.fast.easy.videodownloader.databinding.SimpleDialogBinding

class SimpleDialog(context: Context, private val heading:String, private val pText:String?=null, private val nText:String?=null) : Dialog(context) {

    private lateinit var simpleDialogBinding : SimpleDialogBinding
    private var positiveAction : (()->Unit)? = null
    private var negativeAction : (()->Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initDialog()
    }

    private fun initDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        simpleDialogBinding = SimpleDialogBinding.inflate(
            layoutInflater
        )
        setContentView(simpleDialogBinding.root)
        window!!.decorView.setBackgroundColor(Color.TRANSPARENT)
        window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Back press and outside taps cannot close it; only the buttons or a caller's dismiss can.
        setCancelable(false)
        simpleDialogBinding.apply {
            tvHeading.text = heading
            pText?.let { btnYes.text = pText }
            nText?.let { btnNo.text = nText }
            btnNo.setOnClickListener { negativeAction?.invoke() ?: this@SimpleDialog.dismiss() }
            // Yes does not dismiss on its own, so the positive action must close the dialog if
            // needed. With no action set, the tap does nothing.
            btnYes.setOnClickListener { positiveAction?.invoke() }
        }
    }

    override fun dismiss() {
        // Only dismisses when showing, and swallows any exception from doing so.
        try {
            if(this.isShowing){
                super.dismiss()
            }
        }catch (e:Exception){

        }
    }

    fun setPositiveAction(action:()->Unit){
        this.positiveAction = action
    }

}
