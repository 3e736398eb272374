/*
 * Checks how MainActivity reacts to the clipboard: the dialog that offers a copied link, and links
 * copied while a Twitter or Instagram tab is open, which are turned into download queue rows.
 * Before each test WebServices is built over a temporary folder, and it is closed after; file()
 * writes the files it serves there, so each file's length is the size the rows expect. copy() sets
 * the primary clip and idles. start() builds the activity, and resume() pauses and resumes it,
 * which is when a pending link is offered. queue reads through the current tab, so it needs one
 * open.
 */
package com.fast.easy.videodownloader

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.android.volley.CacheDispatcher
import com.android.volley.NetworkDispatcher
import com.fast.easy.videodownloader.browser.instagramWebsite
import com.fast.easy.videodownloader.browser.twitterWebsite
import com.fast.easy.videodownloader.data.database.DownloadQueue
import com.fast.easy.videodownloader.stub.WebServices
import com.fast.easy.videodownloader.ui.activities.MainActivity
import com.fast.easy.videodownloader.utils.formatDuration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

class ClipboardTest : AppTest() {

    @get:Rule
    val media = TemporaryFolder()
    private lateinit var services: WebServices
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    private val tabs get() = main.browserTabsAdaptor
    /**
     * Throws when no tab is open.
     */
    private val queue get() = tabs.currentWindow!!.databaseRepository.getDownloadQueue()

    @Before
    fun serve() { services = WebServices(media.root) }

    @After
    fun close() = services.close()

    private fun copy(text: String) = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)
            as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text)).also { idle() }
    /**
     * The long idle lets startup work and any clipboard check posted by it run.
     */
    private fun start() { controller = Robolectric.buildActivity(MainActivity::class.java).setup(); idle(1000) }
    private fun resume() = controller.pause().resume().also { idle(1000) }
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()
    private fun click(id: Int) = dialog()!!.findViewById<View>(id).performClick().also { idle(1000) }
    /**
     * Only the length matters to the rows; the content is a counting pattern.
     */
    private fun file(name: String, size: Int) = File(media.root, name).writeBytes(ByteArray(size) { it.toByte() })
    private fun openSite(url: String) { main.getHomeFragment().launchWebPage(url); waitFor { tabs.currentWindow != null } }
    /**
     * Expected row with type mp4 and the duration text formatDuration gives for 0.
     */
    private fun row(id: Int, url: String, page: String, name: String, size: Long, site: String, quality: String, thumb: String) =
        DownloadQueue(id, url, page, name, "mp4", size, site, quality, thumb, formatDuration(0))

    @Test
    fun copiedLinkIsOfferedOnceAndDownloadOpensItInANewTabOnHome() {
        copy("some plain words")
        start()
        assertNull(dialog())
        copy("https://vimeo.com/watch")
        resume()
        assertEquals("https://vimeo.com/watch", dialog()!!.findViewById<TextView>(R.id.videoUrl).text.toString())
        click(R.id.btndiscard)
        assertFalse(dialog()!!.isShowing)
        val discarded = dialog()
        resume()
        // No new dialog was made: the latest one is still the discarded dialog.
        assertSame(discarded, dialog())
        assertEquals(0, tabs.itemCount)
        copy("https://www.dailymotion.com/video/x8")
        // Moves the pager off page 0 so the switch back can be seen.
        main.selectRequiredItem(3)
        resume()
        click(R.id.btnDownload)
        waitFor { tabs.itemCount == 1 }
        assertEquals(0, main.findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertEquals("https://www.dailymotion.com/video/x8", tabs.currentWindow!!.getCurrentUrl())
    }

    @Test
    fun tweetLinkQueuesItsVideosOnlyAndAFailingAnswerLeavesTheQueueEmpty() {
        file("1500_360p.mp4", 1000)
        file("1500_720p.mp4", 3000)
        file("1500.jpg", 100)
        start()
        openSite(twitterWebsite)
        val link = "https://twitter.com/someone/status/1500?s=20"
        copy(link)
        waitFor { queue.isNotEmpty() }
        val site = "https://mobile.twitter.com"
        val rows = listOf(
            row(1, "https://video.twimg.com/1500_360p.mp4", link, "1500", 1000, site, "360p", "https://pbs.twimg.com/1500.jpg"),
            row(2, "https://video.twimg.com/1500_720p.mp4", link, "1500", 3000, site, "720p", "https://pbs.twimg.com/1500.jpg")
        )
        assertEquals(rows, queue)
        copy("https://twitter.com/someone/status/404")
        assertEquals(rows, queue) // every other clip change is handled
        copy("https://twitter.com/someone/status/404")
        // Gives the request on another thread time to answer and lets its result reach the main
        // looper.
        repeat(10) { Thread.sleep(100); idle(10) }
        // A failing answer replaces the earlier rows with none.
        assertEquals(emptyList<DownloadQueue>(), queue)
    }

    @Test
    fun instagramPostQueuesItsVideoWithTheServedSizeAndTweetLinksAreIgnoredThere() {
        val threads = volleyThreads()
        file("CxY1_640p.mp4", 5000)
        file("1500_720p.mp4", 3000)
        start()
        openSite(instagramWebsite)
        val link = "https://www.instagram.com/p/CxY1/?igsh=abc"
        copy(link)
        waitFor { queue.isNotEmpty() }
        val rows = listOf(row(1, "https://scontent.cdninstagram.com/CxY1_640p.mp4", link, "Instagram CxY1", 5000,
            "https://www.instagram.com", "640p", "https://scontent.cdninstagram.com/CxY1.jpg"))
        assertEquals(rows, queue)
        // Placeholder clip that the every-other rule consumes, so the link that follows is
        // handled.
        copy("skipped")
        copy("https://twitter.com/someone/status/1500")
        repeat(10) { Thread.sleep(100); idle(10) }
        assertEquals(rows, queue)
        // A login page instead of the post's JSON queues nothing.
        copy("skipped")
        copy("https://www.instagram.com/p/Gone1/")
        repeat(10) { Thread.sleep(100); idle(10) }
        assertEquals(emptyList<DownloadQueue>(), queue)
        // Every request went through the app's one queue: at most one set of dispatcher threads more.
        assertTrue(volleyThreads() - threads <= 5)
    }

    /**
     * Volley's dispatchers are Thread subclasses; a default RequestQueue starts four network
     * dispatchers and one cache dispatcher, which is the five allowed above.
     */
    private fun volleyThreads() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher || it is CacheDispatcher }
}
