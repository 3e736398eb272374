package com.fast.easy.videodownloader.ui.fragments

/**
 * The call takes Unit and returns Unit.
 */
internal class ProgressFragmentLoadListNativeAdLambda(private val fragment: ProgressFragment) :
    Function1<Unit, Unit> {
    override fun invoke(unit: Unit) {
    }
}
