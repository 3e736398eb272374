package com.fast.easy.videodownloader.ui.activities

/**
 * Runs onResult without touching shared preferences.
 */
private class BasePlayVideoAfterAd2(private val onResult: () -> Unit) : () -> Unit {
    override fun invoke() {
        onResult()
    }
}
