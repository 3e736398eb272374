/*
 * Receives ad lifecycle events: load failure or success, start, show, hide and click.
 */
package com.fast.easy.videodownloader.ads.base

interface AdCallback<T> {
    fun onFail(adId: String, error: String)
    fun onLoaded(ad: T)
    fun onStart()
    fun onShow(adId: String)
    fun onHide(adId: String)
    fun onClick(adId: String)
}
