package com.fast.easy.videodownloader.download

/**
 * Implemented by the host activity: opens a download's source page in a browser tab.
 */
interface LinkClickListener {
    fun onLinkOpened(url: String)
}
