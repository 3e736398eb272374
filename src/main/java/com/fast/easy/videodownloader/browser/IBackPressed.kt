/*
 * Declares a hook for handling a back press.
 */
package com.fast.easy.videodownloader.browser

interface IBackPressed {
    fun onBackPressed()
}
