package com.fast.easy.videodownloader

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fast.easy.videodownloader.browser.DownloaderBrowserWindow
import com.fast.easy.videodownloader.data.database.DatabaseRepository
import com.fast.easy.videodownloader.data.trending.TrendingModel
import com.fast.easy.videodownloader.stub.WebServices
import com.fast.easy.videodownloader.ui.activities.MainActivity
import com.fast.easy.videodownloader.ui.activities.TrendingPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class TrendingTest : AppTest() {

    /**
     * Each test gets a fresh folder, so files written by one test never show up in another test's
     * list.
     */
    @get:Rule
    val media = TemporaryFolder()

    private fun services(vararg ids: String): WebServices {
        ids.forEach { File(media.root, "$it.mp4").writeBytes(ByteArray(20 * 1024) { b -> b.toByte() }) }
        return WebServices(media.root)
    }

    private fun openTrending() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        it.selectRequiredItem(1)
        idle(1000)
    }

    private fun MainActivity.rv(id: Int) = findViewById<RecyclerView>(id)
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView
    /**
     * List rows and grid cells both keep their title in tv_title, so this one helper serves both
     * views.
     */
    private fun View.title() = findViewById<TextView>(R.id.tv_title).text.toString()

    @Test
    fun listsTrendingVideosAsListOrGridWithAdThirdAndKeepsTheChoice() {
        services("a-clip", "b-clip", "c-clip").use {
            val main = openTrending()
            val list = main.rv(R.id.rv_trending)
            val grid = main.rv(R.id.rv_trending_grid)
            // The rows only fill after the answer is delivered, so this polls until all three are
            // bound; idle(100) then lets them lay out before findViewHolderForAdapterPosition is
            // used.
            waitFor { list.adapter!!.itemCount == 3 }
            idle(100)
            assertEquals(listOf("A clip", "B clip", "C clip"), (0..2).map { list.row(it).title() })
            assertEquals(View.GONE, grid.visibility)
            main.findViewById<View>(R.id.iv_list).performClick()
            idle(100)
            assertEquals(View.GONE, list.visibility)
            assertEquals(View.VISIBLE, grid.visibility)
            val cell = R.layout.video_item_grid
            // Grid positions 0, 1 and 3 are video cells and position 2 is an ad, so the third
            // video, "C clip", sits at position 3, as the next line checks.
            assertEquals(listOf(cell, cell, R.layout.grid_ad_holder, cell), (0..3).map { grid.adapter!!.getItemViewType(it) })
            assertEquals("C clip", grid.row(3).title())
            // A second MainActivity opens straight into the grid, which shows the list or grid
            // choice outlasts the activity that made it.
            assertEquals(View.VISIBLE, openTrending().rv(R.id.rv_trending_grid).visibility)
        }
    }

    @Test
    fun bookmarkShareAndPlayInThePlayerThatQueuesThePageVideo() {
        services("a-clip").use {
            val page = "https://www.dailymotion.com/video/a-clip"
            val main = openTrending()
            val list = main.rv(R.id.rv_trending)
            waitFor { list.adapter!!.itemCount == 1 }
            idle(100)
            // In a trending row iv_delete works as the bookmark toggle: after the click the
            // repository holds the page and the icon shows the selected bookmark drawable.
            list.row(0).findViewById<View>(R.id.iv_delete).performClick()
            idle(100)
            assertTrue(GlobalContext.get().get<DatabaseRepository>().isBookmarkExist(page))
            val icon = list.row(0).findViewById<ImageView>(R.id.iv_delete).drawable
            assertEquals(R.drawable.ic_bookmark_selected, shadowOf(icon).createdFromResId)

            list.row(0).findViewById<View>(R.id.iv_share).performClick()
            val chooser = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(page, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

            list.row(0).performClick()
            val play = shadowOf(main).nextStartedActivity
            list.row(0).performClick()
            assertEquals(play.component, shadowOf(main).nextStartedActivity.component)
            assertEquals("A clip", play.getParcelableExtra<TrendingModel>("trendingPlayerItem")!!.title)
            // Turning the phone recreates the player, which keeps one window for the video.
            val player = Robolectric.buildActivity(TrendingPlayerActivity::class.java, play).setup().recreate().get()
            idle(100)
            val window = player.supportFragmentManager.fragments.single() as DownloaderBrowserWindow
            // The player's trendingPage view gets HTML that embeds the Dailymotion player, while
            // the window's page WebView loads the page address itself.
            assertTrue(shadowOf(window.binding.trendingPage).lastLoadData.data.contains("dailymotion.com/embed/video/a-clip"))
            val web = window.binding.page
            assertEquals(page, shadowOf(web).lastLoadedUrl)
            shadowOf(web).webViewClient.apply {
                onPageStarted(web, page, null)
                onLoadResource(web, "https://proxy.dmcdn.net/sec/frag(1)/a-clip.mp4")
            }
            // The entry does not have to exist yet when onLoadResource returns, so the test polls
            // the repository.
            waitFor { window.databaseRepository.getDownloadQueue().isNotEmpty() }
            assertEquals("A clip", window.databaseRepository.getDownloadQueue().single().name)
        }
    }

    @Test
    fun offlineOrServerErrorShowsRetryWhichFetchesAgain() {
        val net = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        net.setDefaultNetworkActive(false)
        // Starting a server and closing it at once leaves the port property pointing at a port
        // with nothing listening, so the next fetch fails with a ConnectException.
        services("a-clip").close()
        val main = openTrending()
        val retry = main.findViewById<View>(R.id.btn_load)
        assertEquals(View.VISIBLE, retry.visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_no_data).visibility)
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        net.setDefaultNetworkActive(true)
        retry.performClick()
        // The second toast comes from the failed request, and its text carries the exception's
        // class name.
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"))
        assertEquals(View.VISIBLE, retry.visibility)
        // services() adds no files, but a-clip.mp4 from the closed server is still in the folder,
        // so this retry lists exactly one video.
        services().use {
            retry.performClick()
            val list = main.rv(R.id.rv_trending)
            waitFor { list.adapter!!.itemCount == 1 }
            assertEquals(View.GONE, retry.visibility)
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layout_rv).visibility)
        }
    }
}
