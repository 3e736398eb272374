/*
 * Unit-to-Unit callback holding a TrendingFragment; invoking it has no effect.
 */
package com.fast.easy.videodownloader.ui.fragments

internal class NativeAdLoadedCallback(private val fragment: TrendingFragment) : Function1<Unit, Unit> {
    override fun invoke(unit: Unit) {
    }

}
