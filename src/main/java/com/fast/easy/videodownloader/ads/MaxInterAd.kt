/*
 * Holds a loaded interstitial and, as an IntAdStateCallback, receives the loader's show and hide
 * events. show() marks the ad used, creates a processing dialog, then asks the SDK to display it;
 * onShow shows that dialog and onHide dismisses it.
 */
package com.fast.easy.videodownloader.ads

import android.app.Dialog
import androidx.fragment.app.FragmentActivity
import com.applovin.mediation.ads.MaxInterstitialAd
import com.fast.easy.videodownloader.ads.base.IntAdStateCallback
import com.fast.easy.videodownloader.ads.base.MaxAd

class MaxInterAd(adId: String, private val interAd: MaxInterstitialAd)
    : MaxAd(adId) , IntAdStateCallback{
    private var mLoadingDialog: Dialog? = null

    fun show(activity: FragmentActivity) {
        using()
        // The dialog is created before showAd so that onShow finds it.
        mLoadingDialog = AdUtils.createProcessingDialog(activity)
        interAd.showAd()
    }

    override fun destroy() {
        interAd.destroy()
    }

    override fun using() {
        AdUtils.adLog(this, "using inter ad: $interAd")
        super.using()
    }

    override fun onShow() {
        mLoadingDialog?.show()
    }

    override fun onHide() {
        mLoadingDialog?.dismiss()
    }
}
