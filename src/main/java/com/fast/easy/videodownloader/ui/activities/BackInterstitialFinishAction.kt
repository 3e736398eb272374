/*
 * Closes the held VideoPlayerActivity through finish() whenever it is invoked.
 */
package com.fast.easy.videodownloader.ui.activities

internal class BackInterstitialFinishAction(val activity: VideoPlayerActivity) :
    Function0<Unit> {
    override fun invoke() {
        activity.finish()
    }

}
