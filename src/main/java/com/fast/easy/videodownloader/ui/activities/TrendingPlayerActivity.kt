/*
 * Shows one trending video by hosting a browser-window fragment built from the TrendingVideoModel
 * passed in the intent under the key "trendingPlayerItem". doInit sets the layout first and then
 * reads the model. When the model is present, it puts the fragment into the trending container. A
 * back press closes the activity.
 */
package com.fast.easy.videodownloader.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.browser.DownloaderBrowserWindow
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.data.trending.TrendingVideoModel
import com.fast.easy.videodownloader.databinding.ActivityTrendingVideoPlayerBinding
import org.koin.androidx.viewmodel.ext.android.viewModel

class TrendingPlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTrendingVideoPlayerBinding

    private var trendingVideoModel : TrendingVideoModel? = null

    val databaseViewModel : DatabaseViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        doInit()
        loadBackInterstatial()
        adRequest()

    }
    private fun doInit() {
        binding = ActivityTrendingVideoPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Get the TrendingVideoModel from the intent
        trendingVideoModel = intent.getParcelableExtra(INTENT_TAG)

        // If the extra is missing, no fragment is added and the container stays empty.
        trendingVideoModel?.let { model ->

            // Start the DownloaderBrowserWindow fragment in the TrendingPlayerActivity's layout. It
            // replaces the window that a recreated activity restores, which lost its video.
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.layout_trending,
                    DownloaderBrowserWindow({}, {}, model),
                    INTENT_TAG
                )
                .commit()
        }
    }
    private fun adRequest() {}



    fun loadBackInterstatial(){}

    /**
     * super is not called, so the default back handling never runs and one press closes the
     * activity.
     */
    override fun onBackPressed() {
        finish()

    }

    private companion object {
        /**
         * Also used as the fragment's tag, so the same string names both the intent extra and the
         * hosted fragment.
         */
        const val INTENT_TAG = "trendingPlayerItem"
    }

    /**
     * Turns finishing this activity into a no-argument function value; the two declarations below
     * are function values that do nothing.
     */
    private class FinishActivityAction(private val activity: TrendingPlayerActivity) : () -> Unit {
        override fun invoke() {
            activity.finish()
        }
    }
    private class NoOpUnitAction(
        @Suppress("UNUSED_PARAMETER") private val activity: TrendingPlayerActivity
    ) : (Unit) -> Unit {
        override fun invoke(unit: Unit) {}
    }

    private object NoOpAction : () -> Unit {
        override fun invoke() {}
    }
}
