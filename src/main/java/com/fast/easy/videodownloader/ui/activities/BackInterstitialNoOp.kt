/*
 * Stateless singleton zero-argument function; invoking it has no effect.
 */
package com.fast.easy.videodownloader.ui.activities

internal object BackInterstitialNoOp :
    Function0<Unit> {
    override fun invoke() {


    }

}
