/*
 * Checks the app's first two screens: the splash shows a progress bar until its delay has passed,
 * then a Start button that launches MainActivity. On MainActivity, both the five-item option strip
 * and the view model's selectTab move the ViewPager to the chosen page, and back returns it to
 * page 0.
 */
package com.fast.easy.videodownloader

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.fast.easy.videodownloader.ui.activities.MainActivity
import com.fast.easy.videodownloader.ui.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun splashShowsStartAfterItsDelayAndStartOpensMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, splash.binding.progressBar.visibility)
        assertEquals(View.GONE, splash.binding.splashStartButton.visibility)
        // The later checks rely on ten seconds outlasting the splash delay; a longer delay would
        // leave the button hidden and fail them.
        idle(10_000)
        assertEquals(View.GONE, splash.binding.progressBar.visibility)
        assertEquals(View.VISIBLE, splash.binding.splashStartButton.visibility)
        splash.binding.splashStartButton.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun stripAndSelectTabSwitchPagesAndBackReturnsHome() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        val strip = main.findViewById<RecyclerView>(R.id.rv_home_options)
        assertEquals(5, strip.adapter?.itemCount)
        strip.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        idle(1000)
        assertEquals(3, pager.currentItem)
        // The pager is on page 3 here, so back is checked to bring it home to page 0.
        @Suppress("DEPRECATION") main.onBackPressed()
        assertEquals(0, pager.currentItem)
        main.homeOptionsViewModel.selectTab(2)
        idle(1000)
        assertEquals(2, pager.currentItem)
    }
}
