package com.fast.easy.videodownloader.ui.activities

/**
 * Does the same as Base.playVideoAfterAd: updates the counter, then runs onResult.
 */
private class BasePlayVideoAfterAd1(private val base: Base, private val onResult: () -> Unit) : () -> Unit {
    override fun invoke() {
        base.sharedPreferences.updateHomeOptionsAdValue()
        onResult()
    }
}
