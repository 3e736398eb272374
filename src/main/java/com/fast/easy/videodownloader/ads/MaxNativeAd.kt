/*
 * Pairs a loaded native ad view with its SDK ad and the loader that produced it. show() puts the
 * view into a container, replacing an earlier native ad view, and tags the container with this
 * wrapper under NATIVE_AD_TAG_KEY. destroy() releases the SDK ad and loader, detaches the view and
 * clears that tag.
 */
package com.fast.easy.videodownloader.ads

import android.view.ViewGroup
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.fast.easy.videodownloader.ads.base.MaxAd

class MaxNativeAd(adId : String, val adView: MaxNativeAdView, private val maxAd: com.applovin.mediation.MaxAd, private val adLoader: MaxNativeAdLoader) : MaxAd(adId) {

    fun show(viewGroup: ViewGroup) {
        // A view that already has a parent is left in place, so a second show call does nothing.
        if (adView.parent == null) {
            using()
            val childCount = viewGroup.childCount
            // Removes the first earlier native ad view found, so the new view replaces it.
            for (i in 0 .. childCount) {
                val child = viewGroup.getChildAt(i)
                if (child is MaxNativeAdView) {
                    viewGroup.removeViewAt(i)
                    break
                }
            }
            viewGroup.addView(adView)

            viewGroup.setTag(AdUtils.NATIVE_AD_TAG_KEY, this)
        }
    }

    override fun destroy() {
        AdUtils.adLog(this, "destroy $adId,,$this")
        adLoader.destroy(maxAd)
        adLoader.destroy()
        val parent = adView.parent
        if (parent != null && parent is ViewGroup) {
            try {
                parent.removeView(adView)
            } catch (e: Throwable) {
                with(AdUtils) { this@MaxNativeAd.adLog("fuck error:????", e) }
            }
            // Clears the tag set in show, so the container no longer points at a destroyed ad.
            parent.setTag(AdUtils.NATIVE_AD_TAG_KEY, null)
        }
    }

    override fun using() {
        AdUtils.adLog(this, "using native ad: $adView")
        super.using()
    }
}
