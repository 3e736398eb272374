package com.fast.easy.videodownloader.browser

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.data.database.DownloadQueue
import com.fast.easy.videodownloader.data.models.SiteModel
import com.fast.easy.videodownloader.data.trending.TrendingVideoModel
import com.fast.easy.videodownloader.utils.defaultThenMain
import com.fast.easy.videodownloader.utils.detectFromWebTag
import com.fast.easy.videodownloader.utils.formatDuration
import com.fast.easy.videodownloader.utils.showLogMessage
import com.fast.easy.videodownloader.utils.simpleVolleyGet
import com.fast.easy.videodownloader.utils.typeMp4
import org.json.JSONObject
import java.net.URL

/**
 * Follows the window's pages (progress bar, address, history) and puts the videos found on them
 * into the download queue, which is cleared whenever a new page starts.
 */
class BrowserWebViewClient(
    private val progressView: ProgressBar,
    private val databaseViewModel: DatabaseViewModel,
    private val context: Context,
    selectedSite: SiteModel,
    private val window: DownloaderBrowserWindow,
    private val trendingItem: TrendingVideoModel?
) : WebViewClient() {

    private var site = selectedSite
    private var pageUrl = ""
    private val detected = HashSet<String>()

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        progressView.visibility = View.VISIBLE
        url ?: return
        if (url != pageUrl) {
            detected.clear()
            databaseViewModel.clearDownloadQueue()
        }
        pageUrl = url
        window.updateUrl(url)
        site = window.selectedSite
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        progressView.visibility = View.GONE
        url?.let { databaseViewModel.insertHistory(it) }
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        url ?: return
        val name = trendingItem?.title ?: view?.title ?: site.title
        when (site.title) {
            facebookTitle, facebookwatchTitle, twitterTitle, instagramTitle, likeeTitle, chingariTitle ->
                if (url.contains(".mp4")) {
                    // Ranged pieces of one Facebook video share the same file without these.
                    val videoUrl = url.replace(Regex("&bytestart=\\d+&byteend=\\d+"), "")
                    if (detected.add(videoUrl)) addVideo(videoUrl, videoUrl, name, getQuality(videoUrl))
                }
            vimeoTitle -> Regex("vimeo\\.com/(?:video/)?(\\d+)").find(url)?.groupValues?.get(1)?.let {
                if (detected.add(it)) addVimeoVideos(it)
            }
            dailymotionTitle -> if (url.contains("frag(")) {
                // One row per video: DownloadService fetches frag(1), frag(2), ... in turn.
                val videoUrl = url.replace(Regex("frag\\(\\d+\\)"), "FRAGMENT")
                if (detected.add(videoUrl)) addVideo(videoUrl, url, name, getQuality(url))
            }
        }
    }

    private fun getQuality(url: String) =
        Regex("(\\d{3,4})x(\\d{3,4})").find(url)?.let { "${it.groupValues[2]}p" }
            ?: if (Regex("hd|720|1080", RegexOption.IGNORE_CASE).containsMatchIn(url)) "HD" else "SD"

    private fun addVimeoVideos(id: String) {
        simpleVolleyGet(context, vimeoBaseUrl + id + vimeoConfig) { isSuccess, response ->
            if (!isSuccess || response == null) return@simpleVolleyGet
            try {
                val config = JSONObject(response)
                val video = config.getJSONObject("video")
                val files = config.getJSONObject("request").getJSONObject("files").getJSONArray("progressive")
                for (i in 0 until files.length()) {
                    val file = files.getJSONObject(i)
                    addVideo(
                        file.getString("url"), file.getString("url"), video.optString("title", site.title),
                        file.optString("quality", "SD"), video.optJSONObject("thumbs")?.optString("640") ?: "",
                        formatDuration(video.optLong("duration"))
                    )
                }
            } catch (e: Exception) {
                showLogMessage(detectFromWebTag, "Vimeo config parse fail $e")
            }
        }
    }

    /**
     * Queues the video once its size (Content-Length of sizeUrl) is known; no size, no row.
     */
    private fun addVideo(
        downloadUrl: String,
        sizeUrl: String,
        name: String,
        quality: String,
        thumbnail: String = trendingItem?.thumbnailUrl ?: "",
        duration: String = ""
    ) {
        val page = pageUrl
        val website = site.url
        defaultThenMain({
            try {
                URL(sizeUrl).openConnection().contentLengthLong
            } catch (e: Exception) {
                0L
            }
        }, { size ->
            showLogMessage(detectFromWebTag, "video $downloadUrl size $size")
            if (size != null && size > 0) {
                databaseViewModel.addItemInQueue(
                    DownloadQueue(0, downloadUrl, page, name, typeMp4, size, website, quality, thumbnail, duration)
                )
            }
        })
    }
}
