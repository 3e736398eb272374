/*
 * Dialog with two modes chosen by isExit. The first is an exit confirmation with Yes/No and no
 * rating bar. The second is a rating prompt whose Yes label and large description change with the
 * star count. Both buttons report to the IRateUs callback, passing the isExit and finishApp flags
 * back unchanged, and then close the dialog.
 */
package com.fast.easy.videodownloader.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RatingBar
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.databinding.RateUsDialogBinding

class RateUsDialog(
    context: Context, private val iRateUs: IRateUs, private val isExit: Boolean,
    private val finishApp: Boolean,
) : Dialog(context), View.OnClickListener {

    private lateinit var binding: RateUsDialogBinding
    /**
     * Rating sent on Yes when the bar is never touched. It is also always the value in exit mode,
     * since the bar is hidden there.
     */
    private var mainRating = 4


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initDialog()
        setClickListeners()
    }

    private fun initDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = RateUsDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Transparent decor so only the layout's own background shows.
        window!!.decorView.setBackgroundColor(Color.TRANSPARENT)
        if (isExit) {
            initExitDialog()
        } else {
            initRatingDialog()
        }
    }

    private fun initExitDialog() {
        // Only exit mode widens the window; rating mode keeps the default dialog width.
        window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        binding.apply {
            rateHeading.text = context.resources.getString(R.string.rate_us_dialog_heading_exit)
            dialogYesButton.text = context.resources.getString(R.string.yes)
            dialogNoButton.text = context.resources.getString(R.string.no)
            ratingBarRateUs.visibility = View.GONE
            dialogDescriptionSmall.visibility = View.GONE
            rateHeading.visibility = View.GONE
            exitHeading1.visibility = View.VISIBLE
        }

    }

    private fun initRatingDialog() {
        binding.apply {
            rateHeading.visibility = View.VISIBLE
            exitHeading1.visibility = View.GONE
            dialogDescriptionSmall.visibility = View.VISIBLE
            rateHeading.text = context.resources.getString(R.string.rate_us_dialog_heading_rate)
            dialogNoButton.text = context.resources.getString(R.string.not_now)
            dialogYesButton.text =
                getStringFromResource(R.string.feedbackText)
            ratingBarRateUs.onRatingBarChangeListener =
                RatingBar.OnRatingBarChangeListener { _, rating, _ ->
                    mainRating = rating.toInt()
                    // Only a full 5 switches Yes to the continue label and shows the long
                    // description; any lower value restores the feedback state.
                    if (mainRating == 5) {
                        dialogYesButton.text =
                            getStringFromResource(R.string.continueText)
                        dialogDescriptionLarge.visibility = View.VISIBLE
                    } else {
                        dialogYesButton.text =
                            getStringFromResource(R.string.feedbackText)
                        dialogDescriptionLarge.visibility = View.GONE
                    }
                }
        }

    }

    private fun getStringFromResource(stringId: Int): String {
        return context.resources.getString(stringId)
    }

    private fun setClickListeners() {
        binding.dialogNoButton.setOnClickListener(this)
        binding.dialogYesButton.setOnClickListener(this)

    }

    override fun onClick(view: View?) {
        // Both buttons dismiss after notifying the callback; clicks from any other view are
        // ignored.
        view?.let {
            if (it == binding.dialogNoButton) {
                iRateUs.dialogNoClicked(isExit, finishApp)
                this.dismiss()
            } else if (it == binding.dialogYesButton) {
                iRateUs.dialogYesClicked(mainRating, isExit, finishApp)
                this.dismiss()
            }
        }
    }

    /**
     * Implemented by the host, which decides what Yes and No do in each mode.
     */
    interface IRateUs {
        fun dialogNoClicked(isExit: Boolean, finishApp: Boolean)
        fun dialogYesClicked(rating: Int, isExit: Boolean, finishApp: Boolean)
    }

    override fun dismiss() {
        // Skips super when not showing, so repeated dismiss calls do nothing.
        if (isShowing) {
            super.dismiss()
        }
    }


}
