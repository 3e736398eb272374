/*
 * Supplies five pages to a FragmentPagerAdapter in which only the page in view is resumed. Page 0
 * returns one HomeFragment kept for the adapter's life, and the other pages get a new fragment
 * each time getItem is called.
 */
package com.fast.easy.videodownloader.ui.adaptors

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.fast.easy.videodownloader.ui.fragments.DownloadsFragment
import com.fast.easy.videodownloader.ui.fragments.HomeFragment
import com.fast.easy.videodownloader.ui.fragments.PlayerFragment
import com.fast.easy.videodownloader.ui.fragments.ProgressFragment
import com.fast.easy.videodownloader.ui.fragments.TrendingFragment

@Suppress("DEPRECATION")
class MainPagerAdaptorKt(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private var homeFragment = HomeFragment()

    override fun getCount(): Int {
        return 5
    }

    /**
     * Any position from 4 up falls through to PlayerFragment.
     */
    override fun getItem(pos: Int): Fragment = when (pos) {
        0 -> homeFragment
        1 -> TrendingFragment()
        2 -> ProgressFragment()
        3 -> DownloadsFragment()
        else -> PlayerFragment()
    }

}
