/*
 * Holds a VideoPlayerActivity and ignores both it and its Unit argument when called.
 */
package com.fast.easy.videodownloader.ui.activities

internal class BackInterstitialCallback(private val activity: VideoPlayerActivity) :
    Function1<Unit, Unit> {

    override fun invoke(unit: Unit) {
    }

}
