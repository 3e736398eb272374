/*
 * Keeps one cached native ad and one cached interstitial ad in process-wide state, along with the
 * loader that produced each, and decides per request whether to reuse, wait on, or start a load.
 * Loads go through loadNative and loadInter, whose wrapper callbacks store a loaded ad in the
 * cache and drop the loader on failure so the next request builds a new one. Show calls take the
 * cached ad only while it is valid, then empty the cache, and callers like createIntAdCallback and
 * setLayoutNativeVisibility call loadAllAd to refill it. It also initializes the ad SDK and
 * provides logging, lifecycle and dialog helpers.
 */
package com.fast.easy.videodownloader.ads

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinSdk
import com.facebook.ads.AdSettings
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.ads.base.AdCallback
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.ref.SoftReference

object AdUtils {
    private const val TAG = "AdUtils"
    /**
     * The latest native loader. The failure callback sets it back to null, which forces a fresh
     * loader on the next request.
     */
    private var nativeLoader: NativeLoader? = null
    /**
     * Set by NativeAdLoadCallback.onLoaded. It is cleared once shown or once found invalid.
     */
    private var nativeAdCache: MaxNativeAd? = null
    private var interLoader: InterAdLoader? = null
    private var interAdCache: MaxInterAd? = null

    /**
     * The test-device settings apply only when TEST_AD is true. The mediation provider is set
     * before initializeSdk, so it is in place when initialization starts.
     */
    fun initAd(context: Context) {
        if (TEST_AD) {
            val deviceIds = ArrayList<String>()
            deviceIds.add("00000000-0000-0000-0000-000000000001")
            deviceIds.add("00000000-0000-0000-0000-000000000002")
            AppLovinSdk.getInstance(context).settings.testDeviceAdvertisingIds = deviceIds
            AdSettings.addTestDevices(deviceIds)
            AppLovinSdk.getInstance(context).settings.isCreativeDebuggerEnabled = true
            AppLovinSdk.getInstance(context).settings.setVerboseLogging(true)
        }

        AppLovinSdk.getInstance(context).mediationProvider = "max"
        AppLovinSdk.getInstance(context).initializeSdk {
            adLog("AppLovinSdk: SdkInitialized !!")
        }
    }

    /**
     * AD_LOG is false as written, so every adLog variant returns without printing.
     */
    fun Any.adLog(text: String) {
        if (AD_LOG) {
            Log.d(TAG, text)
        }
    }

    /**
     * Gives Java callers a distinct static name, because the extension above compiles to the same
     * JVM signature (Object, String).
     */
    @JvmName("adLogOf") fun adLog(any: Any, text: String) = any.adLog(text)

    fun Any.adLog(text: String, error: Throwable?) {
        if (AD_LOG) {
            if (error == null) {
                Log.d(TAG, text)
            } else {
                Log.d(TAG, text, error)
            }
        }
    }

    // Stack trace of the current call, as text
    val Any.stackTraceText: String
        get() {
            // A fresh Throwable is created here, so the printed trace begins at this getter and
            // shows its caller chain.
            val sw = ByteArrayOutputStream()
            val pw = PrintStream(sw)
            Throwable().printStackTrace(pw)
            return sw.toString("utf-8")
        }

    /**
     * There are three cases. While a load is running and nothing is cached, the new callback is
     * handed to the running loader. If a valid ad is cached, it is delivered at once through
     * onLoaded. In every other case, such as no loader yet, a failed loader that was cleared, or a
     * cached ad that is no longer valid, a new NativeLoader is started and kept.
     */
    fun loadNative(context: Context, adLoadCallback: AdCallback<MaxNativeAd>? = null) {
        if (nativeLoader != null) {
            if (nativeAdCache == null && nativeLoader!!.isLoading()) {
                nativeLoader!!.adLog("[skip load]: [native ad] is loading")
                nativeLoader!!.setCallback(createNativeAdLoadCallback(adLoadCallback))
                return
            }
            if (nativeAdCache != null && nativeAdCache!!.isValid()) {
                nativeLoader!!.adLog("[skip load]: [native ad] is cached")
                val cb = createNativeAdLoadCallback(adLoadCallback)
                nativeLoader!!.setCallback(cb)
                cb.onLoaded(nativeAdCache!!)
                return
            }
        }

        val loader = NativeLoader(NATIVE_AD, context)
        loader.setCallback(createNativeAdLoadCallback(adLoadCallback))
        loader.load()
        nativeLoader = loader
    }

    /**
     * Returns the MaxNativeAd stored as a tag under NATIVE_AD_TAG_KEY, or null when the tag is
     * missing or of another type.
     */
    fun optAdItem(viewGroup: ViewGroup): MaxNativeAd? {
        val tag = viewGroup.getTag(NATIVE_AD_TAG_KEY)
        return if (tag is MaxNativeAd) tag else null
    }

    /**
     * Follows the same decision as loadNative, except that both skip paths call onStart
     * themselves, so callers such as createIntAdCallback react even when no new load begins.
     */
    private fun loadInter(activity: Activity, adLoadCallback: AdCallback<MaxInterAd>? = null) {
        if (interLoader != null) {
            if (interLoader!!.isLoading() && interAdCache == null) {
                interLoader!!.adLog("[skip load]: [inter ad] is loading")
                val cb = createInterAdLoadCallback(adLoadCallback)
                cb.onStart()
                interLoader!!.setCallback(cb)
                return
            }
            if (interAdCache != null && interAdCache!!.isValid()) {
                interLoader!!.adLog("[skip load]: [inter ad] is cached")
                val cb = createInterAdLoadCallback(adLoadCallback)
                cb.onStart()
                interLoader!!.setCallback(cb)
                cb.onLoaded(interAdCache!!)
                return
            }
        }
        // The activity is held through a SoftReference, so the loader does not strongly keep it
        // alive.
        val loader = InterAdLoader(INTER_AD, SoftReference(activity))
        loader.setCallback(createInterAdLoadCallback(adLoadCallback))
        loader.load()
        interLoader = loader
    }

    /**
     * The caller's callback is held softly. If it has been reclaimed, get() returns null and every
     * forwarded event is silently dropped.
     */
    private fun createNativeAdLoadCallback(adLoadCallback: AdCallback<MaxNativeAd>?): NativeAdLoadCallback {
        return NativeAdLoadCallback(SoftReference(adLoadCallback))
    }

    private fun createInterAdLoadCallback(adLoadCallback: AdCallback<MaxInterAd>?): InterAdLoadCallback {
        return InterAdLoadCallback(SoftReference(adLoadCallback))
    }

    /**
     * Forwards events to the caller's callback and also maintains the shared cache: a load fills
     * nativeAdCache, and a failure clears nativeLoader.
     */
    class NativeAdLoadCallback(private val adLoadCallback: SoftReference<AdCallback<MaxNativeAd>?>?) : AdCallback<MaxNativeAd> {

        override fun onStart() {
            adLoadCallback?.get()?.onStart()
        }

        override fun onLoaded(ad: MaxNativeAd) {
            nativeAdCache = ad
            adLoadCallback?.get()?.onLoaded(ad)
        }

        override fun onFail(adId: String, error: String) {
            nativeLoader = null
            adLoadCallback?.get()?.onFail(adId, error)
        }

        override fun onShow(adId: String) {
            adLoadCallback?.get()?.onShow(adId)
        }

        override fun onHide(adId: String) {
            adLoadCallback?.get()?.onHide(adId)
        }

        override fun onClick(adId: String) {
            adLoadCallback?.get()?.onClick(adId)
        }
    }

    /**
     * The reference is a var so that onHide can drop it. After the ad is hidden, later events
     * reach no one.
     */
    class InterAdLoadCallback(private var adLoadCallback: SoftReference<AdCallback<MaxInterAd>?>?) : AdCallback<MaxInterAd> {

        override fun onStart() {
            adLoadCallback?.get()?.onStart()
        }

        override fun onLoaded(ad: MaxInterAd) {
            interAdCache = ad
            adLoadCallback?.get()?.onLoaded(ad)
        }

        override fun onFail(adId: String, error: String) {
            interLoader = null
            adLoadCallback?.get()?.onFail(adId, error)
        }

        override fun onShow(adId: String) {
            adLoadCallback?.get()?.onShow(adId)
        }

        override fun onHide(adId: String) {
            adLoadCallback?.get()?.onHide(adId)
            adLoadCallback = null
        }

        override fun onClick(adId: String) {
            adLoadCallback?.get()?.onClick(adId)
        }
    }

    /**
     * An invalid cached interstitial is destroyed and cleared. A valid one stays cached and is
     * returned.
     */
    private fun getInter(): MaxInterAd? {
        return if (interAdCache?.isValid() == true) {
            interAdCache
        } else {
            interAdCache?.destroy()
            interAdCache = null
            null
        }
    }

    private fun getNative(): MaxNativeAd? {
        return if (nativeAdCache?.isValid() == true) {
            nativeAdCache
        } else {
            // An invalid ad is destroyed only when isUsing() is false. If the cache is empty, the
            // comparison is null == false, so nothing is destroyed. Either way, the cache is
            // cleared.
            if(nativeAdCache?.isUsing() == false){
                nativeAdCache?.destroy()
            }
            nativeAdCache = null
            null
        }
    }

    /**
     * If a valid ad is cached, the caller's callback is attached to the current loader, the ad is
     * shown, the cache is emptied, and the method returns true. Otherwise it starts or joins a
     * load and returns false, and the caller learns of progress through the callback.
     */
    fun showInterAdIfCached(activity: FragmentActivity, adLoadCallback: AdCallback<MaxInterAd>): Boolean {
        val inter = getInter()
        return if (inter?.isValid() == true) {
            interLoader?.setCallback(createInterAdLoadCallback(adLoadCallback))
            inter.show(activity)
            interAdCache = null
            true
        } else {
            loadInter(activity, adLoadCallback)
            false
        }
    }

    /**
     * The ad leaves the cache once shown, so each cached native ad is placed into at most one
     * container.
     */
    fun showNativeAdIfCached(viewGroup: ViewGroup): Boolean {
        adLog("call->showNativeAdIfCached")
        val native = getNative()
        return if (native?.isValid() == true) {
            native.show(viewGroup)
            nativeAdCache = null
            true
        } else {
            false
        }
    }

    /**
     * Returns true only in STARTED or RESUMED.
     */
    fun Lifecycle.isAlive(): Boolean {
        return currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    fun ComponentActivity.isAlive(): Boolean {
        return lifecycle.isAlive()
    }

    fun loadAllAd(activity: Activity) {
        loadInter(activity)
        // The native ad loads with the application context, so that loader holds no reference to
        // the activity.
        loadNative(activity.application)
    }

    fun createProcessingDialog(activity: FragmentActivity): AlertDialog {
        // The dialog cannot be cancelled by back press or by touching outside it, so it stays up
        // until code dismisses it.
        val dialog = ProgressDialog(activity, R.style.Base_ThemeOverlay_AppCompat_Dialog)
        dialog.setTitle("Processing ...")
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    fun createLoadingDialog(activity: FragmentActivity): AdLoadingDialog {
        return AdLoadingDialog(activity)
    }

    /**
     * Runs one flow. onStart shows a loading dialog once, and onLoaded or onFail dismisses it. The
     * dismiss listener then shows the cached ad if one loaded, or runs action directly if not.
     * After a shown ad is hidden, action runs, so action happens exactly once per path. onShow
     * starts preloading the next ads.
     */
    fun createIntAdCallback(activity: FragmentActivity,   action: (FragmentActivity) -> Unit): AdCallback<MaxInterAd> {
        return object : AdCallback<MaxInterAd> {
            private var started = false
            private var loaded = false
            private val loadingDialog = createLoadingDialog(activity)

            override fun onStart() {
                if (!started) {
                    started = true
                    loadingDialog.setDismissListener {
                        // Nothing runs if the activity has dropped below STARTED by the time the
                        // dialog closes.
                        if (activity.isAlive()) {
                            if (loaded) {
                                // Reset before showing, so that a second dismiss cannot show the
                                // ad again.
                                loaded = false
                                showInterAdIfCached(activity, this)
                            } else {
                                action(activity)
                            }
                        }
                    }
                    loadingDialog.show()
                }
            }

            override fun onLoaded(ad: MaxInterAd) {
                loaded = true
                if (activity.isAlive() && loadingDialog.isShowing()) {
                    loadingDialog.dismiss()
                }
            }

            override fun onFail(adId: String, error: String) {
                loaded = false
                loadingDialog.dismiss()
            }

            override fun onShow(adId: String) {
                loaded = false
                loadAllAd(activity)
            }

            override fun onHide(adId: String) {
                action(activity)
            }

            override fun onClick(adId: String) {

            }

        }
    }
    /**
     * Checks direct children only. A MaxNativeAdView nested deeper is not found.
     */
    fun ViewGroup.isExistMaxNativeAd(): Boolean {
        for (i in 0 until childCount) {
            if (getChildAt(i) is MaxNativeAdView) {
                return true
            }
        }
        return false
    }

    @JvmName("isExistMaxNativeAdIn") fun isExistMaxNativeAd(viewGroup: ViewGroup) = viewGroup.isExistMaxNativeAd()

    /**
     * When made visible with no ad view present, it places the cached native ad and, only if one
     * was shown, preloads the next ads. When hidden, it destroys any ad tagged on the card.
     */
    fun setLayoutNativeVisibility(layoutNative: CardView, visibility: Int) {
        adLog("DownloadsFragment-> setLayoutNativeVisibility -> layoutNative: " +
                "$layoutNative,, layoutNative.getChildCount() : ${layoutNative.childCount}," +
                ", visibility(p2) : $visibility")

        layoutNative.visibility = visibility

        if (visibility == View.VISIBLE) {
            if (!layoutNative.isExistMaxNativeAd()) {
                if (showNativeAdIfCached(layoutNative)) {
                    // The card's context must be an Activity; otherwise this cast throws
                    // ClassCastException.
                    loadAllAd(layoutNative.context as Activity)
                }
            }
        } else {
            val maxNativeAd = layoutNative.getTag(AdUtils.NATIVE_AD_TAG_KEY)
            if (maxNativeAd is MaxNativeAd) {
                maxNativeAd.destroy()
            }
        }
    }
    /**
     * When true, initAd registers test devices and turns on SDK debugging.
     */
    const val TEST_AD = false
    private const val AD_LOG = false
    /**
     * View tag keys must be resource ids, which is why a resource id is used as the key.
     */
    const val NATIVE_AD_TAG_KEY = R.drawable.`$unmute_to_mute__4`
    private const val NATIVE_AD = "YOUR_NATIVE_AD_UNIT_ID"
    private const val INTER_AD = "YOUR_INTER_AD_UNIT_ID"
}
