/*
 * Lets a listener react when an ad is shown or hidden.
 */
package com.fast.easy.videodownloader.ads.base

interface IntAdStateCallback {
    fun onHide()
    fun onShow()
}
