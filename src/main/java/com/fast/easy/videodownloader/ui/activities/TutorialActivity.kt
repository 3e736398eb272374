/*
 * Runs the tutorial as a ViewPager of image pages, one TutorialFragment for each entry in images.
 * One button steps forward and ends the tutorial. A page-change listener relabels it Done on the
 * last page, and done decides where to go from fromActivity in the shared preferences.
 */
package com.fast.easy.videodownloader.ui.activities

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.databinding.ActivityTutorialBinding
import com.fast.easy.videodownloader.ui.fragments.TutorialFragment

/**
 * Pages the tutorial images; the button reads Next, and Done on the last page. Done returns to
 * Settings when opened from there, otherwise to the main screen.
 */
class TutorialActivity : Base() {

    private lateinit var binding: ActivityTutorialBinding
    private val images = listOf(R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3)

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTutorialBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.viewPager.adapter =
            object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount() = images.size
                override fun getItem(position: Int) = TutorialFragment(images[position])
            }
        binding.viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // With three images, position 2 shows Done and positions 0 and 1 show Next.
                binding.btnNext.setText(if (position == images.size - 1) R.string.done else R.string.next)
            }
        })
        binding.btnNext.setOnClickListener {
            val page = binding.viewPager.currentItem
            // Before the last page a click only moves on one page; on the last page it calls done.
            if (page < images.size - 1) binding.viewPager.currentItem = page + 1 else done()
        }
    }

    private fun done() {
        // If Settings opened the tutorial, finishing alone goes back to it. Otherwise MainActivity
        // is brought up, and the flags reuse an existing instance on the stack instead of stacking
        // a new one.
        if (sharedPreferences.fromActivity != SettingsActivity::class.java.simpleName) {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
        finish()
    }
}
