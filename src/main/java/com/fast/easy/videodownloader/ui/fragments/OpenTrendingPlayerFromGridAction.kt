/*
 * Zero-argument action capturing a trending item and activity; invoking it calls
 * openTrendingPlayer with them, exactly like the list variant.
 */
package com.fast.easy.videodownloader.ui.fragments

import androidx.fragment.app.FragmentActivity
import com.fast.easy.videodownloader.data.trending.TrendingModel
import com.fast.easy.videodownloader.data.trending.openTrendingPlayer

internal class OpenTrendingPlayerFromGridAction(private val item: TrendingModel, private val activity: FragmentActivity) : Function0<Unit> {
    override fun invoke() {
        openTrendingPlayer(item, activity)
    }

}
