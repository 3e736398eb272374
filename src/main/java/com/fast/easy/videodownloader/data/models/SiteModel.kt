package com.fast.easy.videodownloader.data.models

import com.fast.easy.videodownloader.browser.facebookTitle
import com.fast.easy.videodownloader.browser.instagramTitle
import com.fast.easy.videodownloader.browser.twitterTitle
import com.fast.easy.videodownloader.browser.whatsappTitle

/**
 * A site of the home grid: icon, title and start url (see SiteUtils' platforms).
 */
data class SiteModel(val drawable: Int, val title: String, val url: String) {
    val isFacebookSite get() = title == facebookTitle
    val isInstagramSite get() = title == instagramTitle
    val isTwitterSite get() = title == twitterTitle
    val isWhatsappSite get() = title == whatsappTitle
}
