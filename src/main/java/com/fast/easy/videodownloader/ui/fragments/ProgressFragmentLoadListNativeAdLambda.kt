package com.fast.easy.videodownloader.ui.fragments

import kotlin.jvm.internal.Lambda

/**
 * Arity 1 passed to Lambda matches Function1. The call takes Unit and returns Unit.
 */
internal class ProgressFragmentLoadListNativeAdLambda(private val fragment: ProgressFragment) :
    Lambda<Unit>(1), Function1<Unit, Unit> {
    override fun invoke(unit: Unit) {
    }
}
