/*
 * Wraps a loaded ad with its id and load time, and reports it valid only while it is under one
 * hour old and has not been marked as in use.
 */
package com.fast.easy.videodownloader.ads.base

open class MaxAd(
    val adId: String,
    private val loadedTime: Long = System.currentTimeMillis()
) {
    private var using: Boolean = false

    fun isValid(): Boolean {
        return (System.currentTimeMillis() - loadedTime < 60 * 60 * 1000 /* 1 hour */ && !using)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getRaw(): T = this as T

    open fun using() {
        using = true
    }

    fun isUsing(): Boolean = using

    open fun destroy() {

    }
}
