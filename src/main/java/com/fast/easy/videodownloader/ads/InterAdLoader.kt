/*
 * Wraps an AppLovin MAX interstitial: load() creates the SDK ad, registers a listener, starts the
 * request and reports each lifecycle event to an optional AdCallback. On success the SDK ad is
 * wrapped in a MaxInterAd, which is cached and also registered as the state callback, so its
 * dialog follows show and hide. The status queries read fields the listener sets: adLoader while a
 * request is pending, adCache while a loaded ad is waiting, and loadFail and showed after those
 * outcomes. Set the callback before load() to receive onStart, since nothing is replayed.
 */
package com.fast.easy.videodownloader.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.fast.easy.videodownloader.ads.base.AdCallback
import com.fast.easy.videodownloader.ads.base.IntAdStateCallback
import java.lang.ref.SoftReference

class InterAdLoader(private val adId: String, private val activity: SoftReference<Activity>) {
    private var adLoader: MaxInterstitialAd? = null
    private var adLoadCallback: AdCallback<MaxInterAd>? = null
    private var adCache: MaxInterAd? = null
    private var adStateCallback: IntAdStateCallback? = null
    private var loadFail = false
    private var showed = false

    fun load() {
        val interAd = MaxInterstitialAd(adId, activity.get())
        adLoader = interAd
        interAd.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd?) {
                adLoader = null
                adCache = MaxInterAd(adId, interAd).apply {
                    // Inside apply, this is the new MaxInterAd, so it gets the onShow/onHide calls
                    // that drive its dialog.
                    adStateCallback = this
                }
                AdUtils.adLog(this, "[inter ad] Loaded: $adId,,$this")
                // adCache was assigned just above, so the assertion holds here.
                adLoadCallback?.onLoaded(adCache!!)
            }

            override fun onAdDisplayed(ad: MaxAd?) {
                adStateCallback?.onShow()
                // Clearing the cache makes isLoaded false, and isShowed then falls back to the
                // showed flag set next.
                adCache = null
                showed = true
                adLoadCallback?.onShow(adId)
                AdUtils.adLog(this, "[inter ad] Show: $adId,,$this")
            }

            override fun onAdHidden(ad: MaxAd?) {
                adStateCallback?.onHide()
                adLoadCallback?.onHide(adId)
                AdUtils.adLog(this, "[inter ad] Hide: $adId,,$this")
            }

            override fun onAdClicked(ad: MaxAd?) {
                adLoadCallback?.onClick(adId)
                AdUtils.adLog(this, "[inter ad] Clicked: $adId")
            }

            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                adLoader = null
                adCache = null
                loadFail = true
                adLoadCallback?.onFail(adId, error.toString())
                AdUtils.adLog(this, "[inter ad] LoadFailed: $adId")
            }

            // A display failure leaves adCache and the flags unchanged, so isLoaded stays true.
            override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
                adLoadCallback?.onFail(adId, error.toString())
                AdUtils.adLog(this, "[inter ad] DisplayFailed: $adId")
            }

        })
        interAd.loadAd()
        AdUtils.adLog(interAd, "start load [inter ad]: $adId")
        adLoadCallback?.onStart()
    }

    fun isShowed() : Boolean {
        // A cached ad answers through its own validity, negated; with none cached, the showed flag
        // decides. A fresh loader gives false; after display adCache is null and showed is true,
        // so it gives true.
        return adCache?.isValid()?.not() ?: showed
    }

    fun isLoadFail() : Boolean {
        return loadFail
    }

    fun isLoaded() : Boolean {
        return adCache != null
    }

    fun isLoading() : Boolean {
        // True only while a request is pending: load() sets adLoader, and both the loaded and the
        // failed paths clear it.
        return !isLoaded() && !isLoadFail() && !isShowed() && (adLoader != null)
    }

    fun setCallback(adLoadCallback: AdCallback<MaxInterAd>?) {
        this.adLoadCallback = adLoadCallback
    }
}
