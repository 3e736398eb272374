/*
 * Loads one AppLovin MAX native ad into a view built from native_ad_layout_main, bound to its
 * title, body, icon, media and call-to-action ids. load() creates that view and a
 * MaxNativeAdLoader, registers a listener, starts the request and calls onStart. The listener
 * wraps a successful result in a MaxNativeAd, caches it and passes it to the callback. Display is
 * detected from the view being attached to a window, not from an SDK event, and detaching reports
 * hide and destroys the cached ad. setCallback replays onLoaded for a loaded, unshown ad, so it
 * can be called after load().
 */
package com.fast.easy.videodownloader.ads

import android.content.Context
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.ads.base.AdCallback

class NativeLoader(private val adId: String, private val context: Context) {
    private var adLoader: MaxNativeAdLoader? = null
    private var adLoadCallback: AdCallback<MaxNativeAd>? = null
    private var adCache: MaxNativeAd? = null
    private var loadFail = false
    private var showed = false

    fun load() {
        val adView: MaxNativeAdView = createAdView(context)
        val adLoader = MaxNativeAdLoader(adId, context)
        this.adLoader = adLoader
        adLoader.setNativeAdListener(object : MaxNativeAdListener() {
            override fun onNativeAdLoaded(adView: MaxNativeAdView?, maxAd: MaxAd?) {
                if (adView != null && maxAd != null) {
                    // The wrapper uses the view the SDK returns, which shadows the one created in
                    // load().
                    adCache = MaxNativeAd(adId, adView, maxAd, adLoader)
                    adCache?.let {
                        adView.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener {
                            // Attachment counts as showing, so showed becomes true when the ad
                            // view reaches a window.
                            override fun onViewAttachedToWindow(v: View) {
                                showed = true
                                adLoadCallback?.onShow(adId)
                                AdUtils.adLog(this, "[native ad] Show: $adId,,$v")
                            }

                            override fun onViewDetachedFromWindow(v: View) {
                                // After detaching, the listener is gone, so attaching the view
                                // again reports no further show or hide.
                                v?.removeOnAttachStateChangeListener(this)
                                adLoadCallback?.onHide(adId)
                                AdUtils.adLog(this, "[native ad] Hide: $adId,,$v")
                                // adCache is not cleared here, so isLoaded stays true and isShowed
                                // then depends on the wrapper's validity.
                                adCache?.destroy()
                            }
                        })
                    }
                } else {
                    // onFail is not called in this branch, so callers see this failure only
                    // through isLoadFail.
                    loadFail = true
                    AdUtils.adLog(this, "[native ad] LoadFailed: $adId,\nerror: adView == null")
                }

                // The request is over on both branches, which ends isLoading.
                this@NativeLoader.adLoader = null
                AdUtils.adLog(this, "[native ad] Loaded: $adId,,$adView")
                adCache?.let {
                    adLoadCallback?.onLoaded(it)
                }
            }

            override fun onNativeAdLoadFailed(id: String?, error: MaxError?) {
                loadFail = true
                this@NativeLoader.adLoader = null

                adLoadCallback?.onFail(adId, error.toString())
                AdUtils.adLog(this, "[native ad] LoadFailed: $adId,\nerror:$error")
            }

            override fun onNativeAdClicked(ad: MaxAd?) {
                adLoadCallback?.onClick(adId)
                AdUtils.adLog(this, "[native ad] Clicked: $adId")
            }
        })
        adLoader.loadAd(adView)

        adLoadCallback?.onStart()
        AdUtils.adLog(adLoader, "start load [native ad]: $adId")
    }

    fun isShowed() : Boolean {
        // After a show, adCache is still set, so the answer comes from the wrapper's validity
        // rather than the showed flag.
        return adCache?.isValid()?.not() ?: showed
    }

    fun isLoadFail() : Boolean {
        return loadFail
    }

    fun isLoaded() : Boolean {
        return adCache != null
    }

    fun isLoading() : Boolean {
        // True only from load() until the listener reports a result, while nothing is cached,
        // failed or shown.
        return !isLoaded() && !isLoadFail() && !isShowed() && (adLoader != null)
    }

    private fun createAdView(context: Context): MaxNativeAdView {
        val binder: MaxNativeAdViewBinder =
            MaxNativeAdViewBinder.Builder(R.layout.native_ad_layout_main)
                .setTitleTextViewId(R.id.title_text_view)
                .setBodyTextViewId(R.id.body_text_view)
                .setIconImageViewId(R.id.icon_image_view)
                .setMediaContentViewGroupId(R.id.media_view_container)
                .setCallToActionButtonId(R.id.cta_button)
                .build()
        return MaxNativeAdView(binder, context)
    }

    fun setCallback(adLoadCallback: AdCallback<MaxNativeAd>?) {
        this.adLoadCallback = adLoadCallback
        // an ad that is already loaded but not yet shown is delivered to the new callback at once
        if (isLoaded() && !isShowed()) {
            this.adLoadCallback?.onLoaded(adCache!!)
        }
    }
}
