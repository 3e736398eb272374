/*
 * Runs the home screen of a video downloader: a grid of site shortcuts, a search box, and a header
 * that turns into a URL box while a browser tab is shown. Two layouts, layoutContent and
 * layoutBrowser, are swapped by showBrowser and showMainContent, and browserVisible reads that
 * pair of visibilities to decide whether typed text loads into the current tab or opens a new
 * DownloaderBrowserWindow fragment. Tabs live in the host MainActivity's SitesTabsAdaptor, and
 * back presses are routed through an IBackPressed object installed on that activity. A native ad
 * goes into layoutNative each time the fragment starts, either from cache or loaded through
 * NativeAdCallback.
 */
package com.fast.easy.videodownloader.ui.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.applovin.sdk.AppLovinSdk
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.ads.AdUtils
import com.fast.easy.videodownloader.ads.MaxNativeAd
import com.fast.easy.videodownloader.ads.base.AdCallback
import com.fast.easy.videodownloader.browser.DownloaderBrowserWindow
import com.fast.easy.videodownloader.browser.IBackPressed
import com.fast.easy.videodownloader.browser.getUrlFromText
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.data.models.SiteModel
import com.fast.easy.videodownloader.databinding.FragmentHomeBinding
import com.fast.easy.videodownloader.ui.activities.Base
import com.fast.easy.videodownloader.ui.activities.MainActivity
import com.fast.easy.videodownloader.ui.activities.SplashActivity
import com.fast.easy.videodownloader.ui.activities.TutorialActivity
import com.fast.easy.videodownloader.ui.activities.WhatsappActivity
import com.fast.easy.videodownloader.ui.adaptors.SiteAdaptor
import com.fast.easy.videodownloader.ui.adaptors.SitesTabsAdaptor
import com.fast.easy.videodownloader.utils.TAG
import com.fast.easy.videodownloader.utils.hideKeyboard
import com.fast.easy.videodownloader.utils.isOnline
import com.fast.easy.videodownloader.utils.showSocialMediaLoginDialog
import com.fast.easy.videodownloader.utils.showToast
import com.fast.easy.videodownloader.utils.startNewActivity
import com.fast.easy.videodownloader.viewmodels.MainActivityViewModel

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class HomeFragment : Fragment() {

    /**
     * Koin's sharedViewModel returns the host activity's instances, so clip links and bookmark
     * data are the same objects the activity and other fragments in that scope use.
     */
    private val mainViewModel: MainActivityViewModel by sharedViewModel()
    private val databaseViewModel: DatabaseViewModel by sharedViewModel()

    /**
     * Lazy means one binding per fragment instance, reused by every onCreateView call, so views
     * and listeners outlive a single view lifecycle.
     */
    val binding: FragmentHomeBinding by lazy {
        FragmentHomeBinding.inflate(layoutInflater)
    }
    var mdialog: Dialog? = null
    /**
     * Observes the fragment's own lifecycle, not viewLifecycleOwner, so ON_START (every return to
     * the foreground) re-runs the native ad check.
     */
    private fun registerLifeEvent() {
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    AdUtils.adLog(this, "homefragment->onDestroy")
                    // Emptying the container on destroy lets the next showNativeAdIfCached pass
                    // its childCount == 0 test.
                    binding.layoutNative.removeAllViews()
                    if (binding.layoutNative.getTag(R.id.layout_native) is MaxNativeAd) {
                    }
                } else if (event == Lifecycle.Event.ON_CREATE) {
                    AdUtils.adLog(this, "homefragment->onCreate")
                } else if (event == Lifecycle.Event.ON_START) {
                    AdUtils.adLog(this, "homefragment->onStart")
                    showNativeAdIfCached()
                }
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return binding.root
    }

    /**
     * Does nothing if an ad is already shown or the lifecycle is no longer alive. If a cached ad
     * was placed, all ads are preloaded for later; otherwise a fresh native ad is requested and
     * NativeAdCallback fills the container when it arrives.
     */
    private fun showNativeAdIfCached() {
        if (binding.layoutNative.childCount == 0 && with(AdUtils) { lifecycle.isAlive() }) {
            if (AdUtils.showNativeAdIfCached(binding.layoutNative)) {
                AdUtils.loadAllAd(binding.layoutNative.context as Activity)
            } else {
                AdUtils.loadNative(binding.layoutNative.context, NativeAdCallback())
            }
        } else {
            AdUtils.adLog(this, "nativeAdContainer has already ads")
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initObserver()
        initClickListeners()
        checkBookmarkChange()
        // Offline uses INVISIBLE rather than GONE, so the ad area keeps its space in the layout.
        binding.ivMenu?.context?.let { context ->
            if (isOnline(context)) {
                binding.layoutNative.visibility = View.VISIBLE
            } else {
                binding.layoutNative.visibility = View.INVISIBLE
            }
        }
        registerLifeEvent()
    }

    fun initObserver() {
        // Every link the activity detects on the clipboard opens in a new tab, and the keyboard is
        // closed first.
        mainViewModel.clipDataFound.observe(viewLifecycleOwner) {
            Log.e(TAG, "initObserver: Pated link -> $it")
            requireActivity().hideKeyboard(binding.edSearch.windowToken)
            launchWebPage(it, true)
        }
    }

    /**
     * Keeps the header icons in step with the URL box. Example: showMainContent sets the header
     * text to "", which fires afterTextChanged with empty text, restoring the like icon and the
     * tutorial button. Non-empty text while browsing refreshes the bookmark icon; non-empty text
     * outside the browser switches back to main content.
     */
    private fun checkBookmarkChange() {
        binding.edSearchHeader?.apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    try {
                        if (s.toString().isEmpty()) {
                            binding.ivRate?.apply {
                                setImageResource(R.drawable.ic_like)
                            }
                            binding.ivTutorial?.visibility = View.VISIBLE
                        } else if (browserVisible()) {
                            checkBookmark()
                        } else {
                            showMainContent()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    @Suppress("DEPRECATION")
    private fun initClickListeners() {
        binding.apply {
            ivMenu.setOnClickListener {
                try {
                    requireActivity().hideKeyboard(binding.ivMenu.windowToken)
                    (requireActivity() as MainActivity).openLeftDrawer()
                } catch (e: Exception) {
                }
            }

            // Sites adaptor click listener
            rvSites.adapter = SiteAdaptor { site: SiteModel, i: Int ->
                if (!mainActivity.getSocialMedia()) {


                    if (site.isFacebookSite || site.isInstagramSite || site.isTwitterSite) {
                        activity?.let {
                            it.showSocialMediaLoginDialog { value: Boolean ->
                                mainActivity?.apply {
                                    setSocialMediaDialog(true)
                                }
                                launchHomeSite(site)
                            }
                        }

                    } else {
                        launchHomeSite(site)
                    }
                } else {
                    launchHomeSite(site)
                }

            }

            ivTabs.setOnClickListener {
                requireActivity().hideKeyboard(binding.ivMenu.windowToken)
                mainActivity.viewAllTabs()
            }

            // The same button has two roles: while browsing it bookmarks the current window's URL
            // and refreshes the icon; on the main content it opens the rate prompt. The test-ad
            // flag also opens the mediation debugger first.
            ivRate.setOnClickListener {
                if (AdUtils.TEST_AD) showApplovinDebugger()
                if (browserVisible()) {
                    getSitesAdaptor()?.currentWindow?.let {
                        databaseViewModel.insertBookmark(requireContext(), it.currentUrl)
                        checkBookmark()
                    } ?: run {
                        showToast(requireContext(), R.string.could_not_add_bookmark)
                    }
                } else {
                    mainActivity.rateUsNow()
                }
            }

            // Marks the tutorial as started from SplashActivity by writing that class's simple
            // name into shared preferences before opening it.
            ivTutorial.setOnClickListener {
                this@HomeFragment.activity?.let { host ->
                    (host as Base).sharedPreferences.fromActivity = (
                        SplashActivity::class.java.simpleName
                    )
                    host.startNewActivity(TutorialActivity::class.java)
                }
            }

            // A tap is ignored unless the box has focus or holds text; a focused but empty box
            // only shows a toast.
            ivSearch.setOnClickListener {
                context?.let { context ->
                    if (edSearch.hasFocus() || edSearch.text.toString().isNotEmpty()) {
                        if (edSearch.text.toString().isEmpty()) {
                            showToast(context, R.string.no_text_found)
                        } else {
                            requireActivity().hideKeyboard(binding.edSearch.windowToken)
                            launchWebPage(edSearch.text.toString(), true)
                        }
                    }
                }
            }

            edSearchHeader.setOnEditorActionListener(
                getEditorActionListenerUrlBox(
                    edSearchHeader
                )
            )
            edSearch.setOnEditorActionListener(getEditorActionListenerSearchBox(edSearch))
        }



        // First listener: selecting tab i hides every window, shows only window i, copies its URL
        // into the header, closes the tab drawer and reinstalls the back handler. Second listener:
        // closing a tab returns to main content only if it was the current one, and the badge
        // always takes the new count.
        getSitesAdaptor()?.setClickListeners(
            { item: DownloaderBrowserWindow, i: Int ->
                showBrowser()
                getSitesAdaptor()?.hideAllWindows()
                getSitesAdaptor()?.showWindow(i)
                binding.edSearchHeader?.apply {
                    setText(item.currentUrl)
                }
                mainActivity.closeRightDrawer()
                recheckOnBackPressed()
            },
            { item: DownloaderBrowserWindow, i: Int ->
                getSitesAdaptor()?.removeTab(requireActivity(), i, item) { wasCurrent, num ->
                    if (wasCurrent) {
                        showMainContent()
                        mainActivity.closeRightDrawer()
                    }
                    updateNumTabs(num)
                }
            }
        )



    }

    /**
     * Header box: loads into the current tab when one is visible, because forceNewTab defaults to
     * false. Returning true consumes every editor action, whatever its id.
     */
    private fun getEditorActionListenerUrlBox(edSearchHeader: EditText) =
        TextView.OnEditorActionListener { v, _, _ ->
            if (v.text.toString().isNotEmpty()) {
                requireActivity().hideKeyboard(edSearchHeader.windowToken)
                launchWebPage(v.text.toString())
            } else {
                showToast(requireContext(), getString(R.string.no_text_found))
            }

            true
        }
    /**
     * Search box: always forces a new tab, unlike the header box above.
     */
    private fun getEditorActionListenerSearchBox(edSearch: EditText) =
        TextView.OnEditorActionListener { v, _, _ ->
            if (v.text.toString().isNotEmpty()) {
                requireActivity().hideKeyboard(edSearch.windowToken)
                launchWebPage(v.text.toString(), true)
            } else {
                showToast(requireContext(), getString(R.string.no_text_found))
            }

            true
        }

    /**
     * Runs call inline when already on the activity's main looper thread, otherwise posts it
     * there; ad callbacks may arrive on other threads.
     */
    fun runOnUi(call: () -> Unit) {
        if (Thread.currentThread() == (binding.layoutNative.context as Activity).mainLooper.thread) {
            call()
        } else {
            (binding.layoutNative.context as Activity).runOnUiThread { call() }
        }
    }

    /**
     * Online, navigation waits for the interstitial callback, so it happens after a cached ad is
     * dismissed or skipped. WhatsApp entries open WhatsappActivity instead of a browser tab. On
     * API 22 and lower the page launch is delayed 500 ms on the main looper.
     */
    internal fun launchHomeSite(site: SiteModel) {
        activity?.let {
            binding.ivMenu.context?.let { context ->

                if (isOnline(context)) {
                    AdUtils.showInterAdIfCached(
                        it, AdUtils.createIntAdCallback(it) { _ ->

                            if (site.isWhatsappSite) {
                                it.startNewActivity(WhatsappActivity::class.java)
                            } else {

                                if (Build.VERSION.SDK_INT > 22) {
                                    launchWebPage(site.url)
                                } else {
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        launchWebPage(site.url)
                                    }, 500)
                                }
                            }

                        }
                    )
                } else {
                    // Offline, navigation is immediate; launchWebPage then only shows the
                    // no-internet toast for web sites.
                    if (site.isWhatsappSite) {
                        it.startNewActivity(WhatsappActivity::class.java)
                    } else {

                        launchWebPage(site.url)

                    }
                }
            }

        }

    }

    /**
     * requireActivity throws when the fragment is detached, and the cast fails if the host is not
     * MainActivity.
     */
    internal val mainActivity: MainActivity
        get() = requireActivity() as MainActivity

    /**
     * getUrlFromText turns the keyword into a URL. While a tab is visible and no new tab is
     * forced, the current window navigates; otherwise a new DownloaderBrowserWindow fragment is
     * added to the activity's layout_browser container. Its addTab callback registers the window
     * in the adaptor, updates the badge and header, and updateTabs refreshes the list and header
     * on each new URL.
     */
    fun launchWebPage(keyword: String, forceNewTab: Boolean = false) {
        val url = keyword.getUrlFromText()

        if (isOnline(requireContext())) {
            if (browserVisible() && !forceNewTab) {
                getSitesAdaptor()?.loadNewUrl(url)
            } else {
                showBrowser()
                getSitesAdaptor()?.hideAllWindows()
                requireActivity().supportFragmentManager.beginTransaction().add(
                    R.id.layout_browser, DownloaderBrowserWindow(
                        addTab = { window ->
                            getSitesAdaptor()?.addWindow(window) { num ->
                                updateNumTabs(num)
                            }
                            binding.edSearchHeader?.apply {
                                setText(window.currentUrl)
                            }
                        }, updateTabs = {
                            getSitesAdaptor()?.notifyDataSetChanged()
                            binding.edSearchHeader?.apply {
                                setText(it)
                            }
                        }
                    ), url
                ).commit()
                // Reinstalled so back presses now walk the new page's history.
                recheckOnBackPressed()
            }
        } else {
            showToast(requireContext(), R.string.no_internet)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showBrowser() {
        binding.apply {
            layoutContent.visibility = View.GONE
            layoutBrowser.visibility = View.VISIBLE
            edSearchHeader.visibility = View.VISIBLE
            tvHeader.visibility = View.GONE
        }
    }

    /**
     * With no current window, icons stay unchanged; otherwise the icon reflects whether the URL is
     * in the database and the tutorial button is hidden.
     */
    private fun checkBookmark() {
        getSitesAdaptor()?.currentWindow?.let {
            if (databaseViewModel.isBookmarkExist(it.currentUrl)) {
                binding.ivRate?.setImageResource(R.drawable.ic_bookmark_selected)
            } else {
                binding.ivRate?.setImageResource(R.drawable.ic_bookmark_unselected)
            }
            binding.ivTutorial?.visibility = View.GONE
        }
    }

    private fun getSitesAdaptor(): SitesTabsAdaptor? {
        return activity?.let {
            return@let (it as MainActivity).browserTabsAdaptor
        }
    }

    /**
     * Browser state is stored only as these two visibilities; both must match, so any other mix
     * counts as not browsing.
     */
    fun browserVisible(): Boolean {
        return binding.layoutContent?.visibility == View.GONE && binding.layoutBrowser?.visibility == View.VISIBLE
    }

    /**
     * Restores the home layout, clears both text boxes and pauses the current window's page, which
     * stays in the adaptor and can be reopened from the tab list.
     */
    @SuppressLint("SetTextI18n")
    internal fun showMainContent() {
        binding.apply {
            layoutContent.visibility = View.VISIBLE
            layoutBrowser.visibility = View.GONE
            edSearchHeader.visibility = View.GONE
            tvHeader.visibility = View.VISIBLE
            edSearchHeader.setText("")
            edSearch.setText("")
            binding.ivRate?.setImageResource(R.drawable.ic_like)
            ivTutorial.visibility = View.VISIBLE
            getSitesAdaptor()?.currentWindow?.binding?.page?.onPause()
        }

    }

    /**
     * The isAdded check keeps calls made while detached from reaching requireActivity inside
     * showMainContent.
     */
    fun goHome() {
        if (isAdded) {
            if (browserVisible()) {
                showMainContent()
            }
        }
    }


    /**
     * Writes the tab count shown on the tabs button.
     */
    fun updateNumTabs(numTabs: Int) {
        binding.tvTabs?.text = numTabs.toString()
    }

    override fun onResume() {
        super.onResume()
        recheckOnBackPressed()
    }

    /**
     * While browsing, a back press first closes any open drawer, then goes back in page history,
     * and when there is none returns to main content. With no current window, or from main
     * content, it sets activity.iBackPressed to null before calling activity.onBackPressed, so it
     * stays out of that call's routing until recheckOnBackPressed runs again (onResume, tab
     * select, new page).
     */
    private fun recheckOnBackPressed() {
        try {
            if (requireActivity() is MainActivity) {
                val activity = (requireActivity() as MainActivity)
                activity.iBackPressed = object : IBackPressed {
                    override fun onBackPressed() {
                        if (browserVisible()) {
                            getSitesAdaptor()?.currentWindow?.let {
                                if (activity.isLeftDrawerOpen() || activity.isRightDrawerOpen()) {
                                    activity.closeLeftDrawer()
                                    activity.closeRightDrawer()
                                } else if (it.binding.page.canGoBack()) {
                                    it.binding.page.goBack()
                                } else {
                                    showMainContent()
                                }
                            } ?: run {
                                activity.iBackPressed = null
                                activity.onBackPressed()
                            }
                        } else {
                            showMainContent()
                            activity.iBackPressed = null
                            activity.onBackPressed()
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Places a cached native ad only; unlike showNativeAdIfCached it neither checks for an
     * existing child nor requests a new ad.
     */
    private fun loadNativeAd() {
        binding.layoutNative?.let {
            AdUtils.showNativeAdIfCached(it)
        }
    }

    private
    /**
     * onLoaded shows the ad on the UI thread only if the container is still empty and the
     * lifecycle is alive, so a late load never stacks a second ad. onShow preloads all ad types
     * for later use.
     */
    inner class NativeAdCallback : AdCallback<MaxNativeAd> {
        override fun onStart() {
        }

        override fun onClick(adId: String) {
        }

        override fun onLoaded(ad: MaxNativeAd) {
            runOnUi {
                AdUtils.adLog(this, "MainActivity:listener:onLoaded,,"+ad.adView)
                if (binding.layoutNative.childCount == 0 && with(AdUtils) {
                        lifecycle.isAlive()
                    }
                ) {
                    ad.show(binding.layoutNative)
                }
            }
        }

        override fun onShow(adId: String) {

            AdUtils.loadAllAd(binding.layoutNative.context as Activity)
        }

        override fun onFail(adId: String, error: String) {
        }

        override fun onHide(adId: String) {
        }
    }

    /**
     * Opens AppLovin's mediation debugger for the activity's SDK instance, reached only through
     * the test-ad flag above.
     */
    private fun showApplovinDebugger() {
        AppLovinSdk.getInstance(mainActivity).showMediationDebugger()
    }

}
