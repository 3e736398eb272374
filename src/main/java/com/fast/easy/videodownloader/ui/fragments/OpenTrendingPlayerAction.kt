/*
 * Zero-argument action that captures a trending item and an activity, and opens the trending
 * player for that item when invoked.
 */
package com.fast.easy.videodownloader.ui.fragments

import androidx.fragment.app.FragmentActivity
import com.fast.easy.videodownloader.data.trending.TrendingModel
import com.fast.easy.videodownloader.data.trending.openTrendingPlayer

internal class OpenTrendingPlayerAction(private val item: TrendingModel, private val activity: FragmentActivity) : Function0<Unit> {
    override fun invoke() {
        openTrendingPlayer(item, activity)
    }

}
