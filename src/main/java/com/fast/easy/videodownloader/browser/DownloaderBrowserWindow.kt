/*
 * Shows one browser tab and loads a URL into its page WebView. On view creation it may register
 * itself through the addTab callback, then sets up the page and attaches a BrowserWebViewClient
 * and a progress-only chrome client. When built with a TrendingVideoModel, that item's mainUrl
 * overrides currentUrl, the reported site is always Dailymotion, and a second WebView plays the
 * item in an embedded iframe. updateUrl stores a new address and passes it to updateTabs, while
 * loadNewUrl only navigates the page.
 */
package com.fast.easy.videodownloader.browser

import android.net.Uri
import android.os.Bundle
import android.view.View
import com.fast.easy.videodownloader.data.trending.TrendingVideoModel
import com.fast.easy.videodownloader.utils.detectFromWebTag
import com.fast.easy.videodownloader.utils.showLogMessage

class DownloaderBrowserWindow : DownloaderBrowser {

    /**
     * Starts at the Google home page. The fragment tag and updateUrl replace it, but getCurrentUrl
     * ignores it while a trending item is set.
     */
    internal var currentUrl = googleWebsite
    private var addTab: ((DownloaderBrowserWindow) -> Unit)? = null
    private var updateTabs: ((String) -> Unit)? = null
    private var trendingItem: TrendingVideoModel? = null

    /**
     * Leaves both callbacks and the trending item null, so addTab and updateUrl only change
     * currentUrl here.
     */
    constructor()

    constructor(
        addTab: (DownloaderBrowserWindow) -> Unit,
        updateTabs: (String) -> Unit,
        trendingItem: TrendingVideoModel? = null
    ) : this() {
        this.addTab = addTab
        this.updateTabs = updateTabs
        this.trendingItem = trendingItem
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.apply {
            // A non-null tag is taken as the starting URL: it becomes currentUrl before anything
            // loads, and this window is then passed to the addTab callback.
            tag?.let {
                addTab(it)
            }
            applyWebSettings()
            trendingItem?.let {
                applyTrendingSettings(it)
            }
            page.webViewClient =
                BrowserWebViewClient(
                    progress,
                    databaseViewModel,
                    requireContext(),
                    selectedSite,
                    this@DownloaderBrowserWindow,
                    trendingItem
                )
            page.webChromeClient = BrowserWebChromeClient(progress)
            applyFeatures()
            // Loads the trending item's mainUrl when one is set, and currentUrl otherwise.
            page.loadUrl(getCurrentUrl())
        }
    }

    /**
     * A trending window always reports Dailymotion, whatever URL it shows. Otherwise the site is
     * guessed from the current URL, so a vimeo.com address gives the Vimeo model.
     */
    override val selectedSite get() = getPlatformDailymotion().takeIf {
        trendingItem != null
    } ?: getCurrentUrl().getProbableWebsite()


    fun getCurrentUrl(): String {
        return (trendingItem?.mainUrl ?: currentUrl).also {
            showLogMessage(detectFromWebTag, "getCurrentUrl -> $it")
        }
    }

    private fun addTab(currentUrl: String) {
        this.currentUrl = currentUrl
        addTab?.invoke(this)
    }

    /**
     * Stores the address and hands it to updateTabs, but does not navigate.
     */
    fun updateUrl(currentUrl: String) {
        showLogMessage(detectFromWebTag, "Update URL is ->$currentUrl")
        this.currentUrl = currentUrl
        updateTabs?.invoke(this.currentUrl)
    }

    /**
     * Navigates the page WebView without touching currentUrl, which changes only through updateUrl
     * or the tag.
     */
    fun loadNewUrl(currentUrl: String) {
        showLogMessage(detectFromWebTag, "Load new url is ->$currentUrl")
        binding.page.loadUrl(currentUrl)
    }

    /**
     * Makes the second WebView visible and loads inline HTML whose full-size iframe embeds the
     * item's Dailymotion video. The id is URI-encoded, and the query asks for autoplay with the
     * logo and sharing turned off.
     */
    fun applyTrendingSettings(item: TrendingVideoModel) {
        binding.trendingPage.apply {
            visibility = View.VISIBLE
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                allowUniversalAccessFromFileURLs = true
            }
            isVerticalScrollBarEnabled = true
            // Sends a desktop browser user agent for this WebView only.
            settings.userAgentString =
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.121 Safari/537.36"

            loadData(
                "<iframe class=\"youtube-player\" style=\"width:100%;height:100%;position:absolute;left:0px;top:0px;overflow:hidden\"\n" +
                        "    frameborder=\"0\" id=\"ytplayer\" type=\"text/html\" src=\"http://www.dailymotion.com/embed/video/" + Uri.encode(item.id) + "?" +
                        "fs=0&" +
                        "autoplay=1&" +
                        "ui-logo=0&" +
                        "sharing-enable=0&" +
                        "ui-highlight=fff\">\n" +
                        "</iframe>\n",
                "text/html", "UTF-8"
            )
        }
    }
}
