/*
 * Mirrors each page-load progress update from a WebView onto the given ProgressBar.
 */
package com.fast.easy.videodownloader.browser

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

class BrowserWebChromeClient(private val progressView: ProgressBar) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progressView.progress = newProgress
    }

}
