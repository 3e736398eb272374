/*
 * Exercises the download path end to end under Robolectric. A browser window turns page loads into
 * download queue rows, the queue dialog starts a numbered DownloadService, and the service fetches
 * from WebServices into the app's external files folder. The progress and downloads pages then
 * show, pause, resume, cancel, play, share and delete the results. Every served file holds the
 * same 20,000 bytes, so each finished file is compared with bytes. Rows are written straight into
 * the Koin DatabaseRepository. Services are started directly with start(), or by replaying the
 * start the app requested through nextDownload() and run(), and since transfers run on other
 * threads, tests poll with await.
 */
package com.fast.easy.videodownloader

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.app.Notification
import android.net.Uri
import android.text.format.Formatter
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.fast.easy.videodownloader.data.trending.TrendingModel
import com.fast.easy.videodownloader.data.videoplayer.ItemModel
import com.fast.easy.videodownloader.ui.activities.TrendingPlayerActivity
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fast.easy.videodownloader.browser.DownloaderBrowserWindow
import com.fast.easy.videodownloader.data.database.CompletedDownloads
import com.fast.easy.videodownloader.data.database.DatabaseRepository
import com.fast.easy.videodownloader.data.database.DownloadQueue
import com.fast.easy.videodownloader.data.database.ProgressDownloads
import com.fast.easy.videodownloader.download.services.DownloadService1
import com.fast.easy.videodownloader.download.services.DownloadService2
import com.fast.easy.videodownloader.download.services.DownloadService3
import com.fast.easy.videodownloader.main.App
import com.fast.easy.videodownloader.stub.WebServices
import com.fast.easy.videodownloader.ui.activities.MainActivity
import com.fast.easy.videodownloader.ui.activities.VideoPlayerActivity
import com.fast.easy.videodownloader.utils.MySharedPreferences
import com.fast.easy.videodownloader.utils.loadingDialog
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File

class DownloadTest : AppTest() {

    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var services: WebServices
    /**
     * Byte i is 7·i mod 256, so data resumed from the wrong offset does not match: byte 5,000 is
     * 35,000 mod 256 = 184, while byte 0 is 0.
     */
    private val bytes = ByteArray(20_000) { (it * 7).toByte() }
    /**
     * Both getters look up the current instance on each use, since Koin is restarted for every
     * test.
     */
    private val repo get() = GlobalContext.get().get<DatabaseRepository>()
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun serve() {
        // missing.mp4 is not written, so requests for it fail.
        listOf("clip_720p.mp4", "4711_720p.mp4", "4711_360p.mp4", "x7dm.mp4").forEach { File(tmp.root, it).writeBytes(bytes) }
        services = WebServices(tmp.root)
    }

    @After
    fun stop() = services.close()

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Returns the window that became current; throws when none did.
     */
    private fun open(main: MainActivity, url: String): DownloaderBrowserWindow {
        main.getHomeFragment().launchWebPage(url, true)
        idle()
        return main.browserTabsAdaptor.currentWindow!!
    }

    /** Starts the page and loads the resources in the window, as the WebView engine would. */
    private fun detect(window: DownloaderBrowserWindow, page: String, count: Int, vararg resources: String): List<DownloadQueue> {
        // The engine does not run under Robolectric, so the client's callbacks are called
        // directly. The function waits until at least count rows exist, then idles 500 ms so rows
        // that arrive later also land. It returns the whole queue, not only the new rows.
        val client = shadowOf(window.binding.page).webViewClient
        client.onPageStarted(window.binding.page, page, null)
        resources.forEach { client.onLoadResource(window.binding.page, it) }
        waitFor { repo.getDownloadQueue().size >= count }
        idle(500)
        return repo.getDownloadQueue()
    }

    /**
     * Size equals the served length; the thumbnail and duration are left blank.
     */
    private fun item(url: String, website: String = "https://m.facebook.com/", name: String = "Clip") =
        DownloadQueue(0, url, "https://m.facebook.com/page", name, "mp4", bytes.size.toLong(), website, "HD", "", "")

    /**
     * service is the slot number stored as currentService, and status defaults to a running
     * download.
     */
    private fun progressRow(item: DownloadQueue, service: Int, status: String = "statusProgress") =
        repo.addItemInProgress(ProgressDownloads(0, service, item.downloadUrl, item.pageUrl, item.name, "mp4", item.size, 0, item.website, item.quality, "", "", "", status))

    /**
     * Mirrors the file name that completed rows expect. Characters other than letters, digits and
     * spaces are dropped, then the quality is appended: "Clip 0" in HD becomes "Clip 0 HD.mp4",
     * and a name with slashes loses them.
     */
    private fun target(item: DownloadQueue) = File(app.getExternalFilesDir(null), "${item.name.filter { it.isLetterOrDigit() || it == ' ' }} ${item.quality}.mp4")

    private fun run(intent: Intent) {
        // Builds the service named in the intent and delivers the intent once with start id 1;
        // asSubclass throws if the class is not a Service.
        val service = Class.forName(intent.component!!.className).asSubclass(android.app.Service::class.java)
        Robolectric.buildService(service, intent).create().startCommand(0, 1)
    }

    private fun start(service: Class<out android.app.Service>, item: DownloadQueue) =
        run(Intent(app, service).putExtra("currentDownloadItem", item))

    /** The next start of a download service, past others such as Firebase's. */
    private fun nextDownload() = generateSequence { shadowOf(app).nextStartedService }.first { "DownloadService" in it.component!!.className }

    /**
     * The queue dialog shows the short form, the progress and downloads pages the long one.
     */
    private fun size(n: Long, short: Boolean = false) =
        if (short) Formatter.formatShortFileSize(app, n) else Formatter.formatFileSize(app, n)

    /** Downloads run a while under Robolectric: waits up to four times waitFor's time. */
    private fun await(condition: () -> Boolean) = repeat(4) { waitFor(condition) }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Only the rows laid out as child views, not the adapter's count.
     */
    private fun rows(rv: RecyclerView): List<View> = (0 until rv.childCount).map { rv.getChildAt(it) }

    @Test
    fun pageIsFollowedAndItsVideoQueuedThenListedInQueueDialog() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val window = open(main, "https://m.facebook.com/")
        val page = window.binding.page
        val client = shadowOf(page).webViewClient
        client.onPageStarted(page, "https://m.facebook.com/watch/1", null)
        assertEquals(View.VISIBLE, window.binding.progress.visibility)
        assertEquals("https://m.facebook.com/watch/1", main.findViewById<EditText>(R.id.ed_search_header).text.toString())
        assertEquals("https://m.facebook.com/watch/1", window.getCurrentUrl())
        window.binding.ivDownload.performClick()
        assertEquals(app.getString(R.string.no_video_detected), toast())
        // bytestart and byteend are removed from the stored URL, while oh=1 stays.
        client.onLoadResource(page, "https://video.fbcdn.net/v/clip_720p.mp4?oh=1&bytestart=0&byteend=999")
        client.onPageFinished(page, "https://m.facebook.com/watch/1")
        assertEquals(View.GONE, window.binding.progress.visibility)
        waitFor { repo.getDownloadQueue().isNotEmpty() }
        idle(1000)
        val row = repo.getDownloadQueue().single()
        // id and name are taken from the row itself, so only the other fields are checked.
        assertEquals(DownloadQueue(row.id, "https://video.fbcdn.net/v/clip_720p.mp4?oh=1", "https://m.facebook.com/watch/1",
            row.name, "mp4", 20_000, "https://m.facebook.com/", "HD", "", ""), row)
        assertEquals(R.drawable.ic_download_active, shadowOf(window.binding.ivDownload.drawable).createdFromResId)
        window.binding.ivDownload.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val line = rows(dialog.findViewById(R.id.rv_links)).single()
        assertEquals("HD", line.findViewById<TextView>(R.id.tv_pixels).text)
        assertEquals(size(20_000, short = true), line.findViewById<TextView>(R.id.tv_size).text)
        // The loading dialog that the queue dialog prepares goes with its activity.
        controller.pause().stop().destroy()
        assertNull(loadingDialog)
    }

    /** Opens the queue dialog of the window and taps Download, as a user would. */
    private fun download(window: DownloaderBrowserWindow): String? {
        idle(1000)
        window.binding.ivDownload.performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_download).performClick()
        idle()
        return toast()
    }

    @Test
    fun downloadStoresProgressRowStartsFreeServiceAndShowsProgressPage() {
        val main = main()
        val window = open(main, "https://vimeo.com/watch")
        // The row at index 1 of the queue is the one picked at dialog position 1 below.
        val row = detect(window, "https://vimeo.com/4711", 2, "https://player.vimeo.com/video/4711")[1]
        window.binding.ivDownload.performClick()
        idle()
        rows(ShadowDialog.getLatestDialog().findViewById(R.id.rv_links))[1].performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_download).performClick()
        idle(1000)
        val progress = repo.getProgressItem(row.downloadUrl)!!
        assertEquals(1 to "statusProgress", progress.currentService to progress.downloadStatus)
        val started = shadowOf(app).nextStartedService
        assertEquals(DownloadService1::class.java.name, started.component?.className)
        assertEquals(row, started.getParcelableExtra<DownloadQueue>("currentDownloadItem"))
        assertEquals(2, main.findViewById<ViewPager>(R.id.view_pager).currentItem)
    }

    @Test
    fun downloadRefusesItemsDownloadingOrDownloadedAFourthAndNoWifi() {
        val main = main()
        val window = open(main, "https://m.facebook.com/")
        val row = detect(window, "https://m.facebook.com/watch/1", 1, "https://video.fbcdn.net/v/clip_720p.mp4").single()
        // A progress row for the URL blocks it whichever slot it holds.
        progressRow(row, 2)
        assertEquals(app.getString(R.string.item_already_downloading), download(window))
        repo.cancelInProgress(row.downloadUrl)
        repo.insertItemInCompleted(CompletedDownloads(0, row.downloadUrl, row.name, "mp4", row.size, row.website, "HD", "/x"))
        assertEquals(app.getString(R.string.item_already_downloaded), download(window))
        repo.deleteFromCompleted(row.downloadUrl)
        (1..3).forEach { progressRow(item("https://video.fbcdn.net/v/$it.mp4"), it) }
        assertEquals(app.getString(R.string.maximum_downloads_reached), download(window))
        (1..3).forEach { repo.cancelInProgress("https://video.fbcdn.net/v/$it.mp4") }
        MySharedPreferences(app).setDownloadWithWifi(true)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The active network reports only cellular transport while the preference asks for Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        })
        assertTrue(download(window)!!.contains("Wi-Fi"))
        assertEquals("statusPause", repo.getProgressItem(row.downloadUrl)!!.downloadStatus)
        // None of the four refused attempts started a service, since nothing consumed a start
        // before this check.
        assertEquals(null, shadowOf(app).nextStartedService)
        assertEquals(0, main.findViewById<ViewPager>(R.id.view_pager).currentItem)
    }

    @Test
    fun servicesFetchIntoAppFolderRecordCompletedAndNotify() {
        listOf(DownloadService1::class.java, DownloadService2::class.java, DownloadService3::class.java).forEachIndexed { i, service ->
            val item = item("https://video.fbcdn.net/v/clip_720p.mp4?n=$i", name = "Clip $i")
            progressRow(item, i + 1)
            // Built directly, rather than through start(), so its NotificationManager can be read.
            val controller = Robolectric.buildService(service, Intent(app, service).putExtra("currentDownloadItem", item)).create()
            controller.startCommand(0, 1)
            val notes = shadowOf(controller.get().getSystemService(NotificationManager::class.java))
            await { notes.getNotification(333).extras.getString(Notification.EXTRA_TEXT) == app.getString(R.string.downloading_finished) }
            assertArrayEquals(bytes, target(item).readBytes())
            assertEquals(null, repo.getProgressItem(item.downloadUrl))
            // first() is the row just finished, as each pass compares it with its own item.
            val done = repo.getCompletedDownloads().first()
            assertEquals(CompletedDownloads(done.id, item.downloadUrl, item.name, "mp4", 20_000, item.website, "HD", target(item).absolutePath), done)
        }
        val missing = item("https://video.fbcdn.net/v/missing.mp4", name = "Gone")
        progressRow(missing, 1)
        start(DownloadService1::class.java, missing)
        await { toast() == app.getString(R.string.downloading_failed) }
        assertEquals(null, repo.getProgressItem(missing.downloadUrl))
        assertFalse(repo.isItemInCompleted(missing.downloadUrl))
    }

    @Test
    fun singleStreamKeepsTheServedBytesWhenItEndsShortOrRangeIsIgnored() {
        listOf(DownloadService1::class.java, DownloadService3::class.java).forEach { service ->
            // The stored size is larger than the video the server sends.
            val long = item("https://video.fbcdn.net/v/clip_720p.mp4?long=${service.simpleName}", name = "Long ${service.simpleName}").copy(size = 25_000)
            progressRow(long, 1)
            start(service, long)
            await { repo.isItemInCompleted(long.downloadUrl) }
            assertTrue(repo.isItemInCompleted(long.downloadUrl))
            assertArrayEquals(bytes, target(long).readBytes())
        }
        services.ranges = false
        listOf(DownloadService1::class.java, DownloadService3::class.java).forEach { service ->
            val resumed = item("https://video.fbcdn.net/v/clip_720p.mp4?whole=${service.simpleName}", name = "Whole ${service.simpleName}")
            progressRow(resumed, 1)
            target(resumed).apply { parentFile!!.mkdirs(); writeBytes(bytes.copyOf(5_000)) }
            start(service, resumed)
            await { repo.isItemInCompleted(resumed.downloadUrl) }
            assertTrue(repo.isItemInCompleted(resumed.downloadUrl))
            assertArrayEquals(bytes, target(resumed).readBytes())
        }
    }

    @Test
    fun downloadStartedOnTheSlotAFailedOneJustFreedFinishes() {
        val service = Robolectric.buildService(DownloadService1::class.java).create().get()
        val gone = item("https://video.fbcdn.net/v/missing.mp4", name = "Gone")
        progressRow(gone, 1)
        service.onStartCommand(Intent(app, DownloadService1::class.java).putExtra("currentDownloadItem", gone), 0, 1)
        // The failed download frees its slot, then waits for the main thread to show its toast.
        repeat(400) { if (repo.getProgressItem(gone.downloadUrl) != null) Thread.sleep(50) }
        val next = item("https://video.fbcdn.net/v/clip_720p.mp4", name = "Next")
        progressRow(next, 1)
        service.onStartCommand(Intent(app, DownloadService1::class.java).putExtra("currentDownloadItem", next), 0, 2)
        await { repo.isItemInCompleted(next.downloadUrl) }
        assertTrue(repo.isItemInCompleted(next.downloadUrl))
        assertArrayEquals(bytes, target(next).readBytes())
    }

    @Test
    fun progressPagePollsSizesPausesOpensPageAndResumesWithRange() {
        val main = main()
        val item = item("https://video.fbcdn.net/v/clip_720p.mp4")
        progressRow(item, 1)
        target(item).apply { parentFile!!.mkdirs(); writeBytes(bytes.copyOf(5_000)) }
        repo.updateProgress(item.downloadUrl, target(item))
        // Page 2 of the pager is the progress page.
        main.homeOptionsViewModel.selectTab(2)
        idle(1000)
        val rv = main.findViewById<RecyclerView>(R.id.rv_progress)
        fun row() = rows(rv).single()
        assertEquals("${size(5_000)}/${size(20_000)}", row().findViewById<TextView>(R.id.tv_size).text)
        // Keeps the file a true prefix of bytes, so the resumed transfer must start at 10,000.
        target(item).appendBytes(bytes.copyOfRange(5_000, 10_000))
        repo.updateProgress(item.downloadUrl, target(item))
        idle(1000)
        assertEquals("${size(10_000)}/${size(20_000)}", row().findViewById<TextView>(R.id.tv_size).text)
        row().findViewById<View>(R.id.iv_pause).performClick()
        idle(1000)
        assertEquals("statusPause", repo.getProgressItem(item.downloadUrl)!!.downloadStatus)
        assertEquals(R.drawable.ic_download, shadowOf(row().findViewById<ImageView>(R.id.iv_pause).drawable).createdFromResId)
        row().findViewById<View>(R.id.iv_open_link).performClick()
        idle(1000)
        assertEquals(0, main.findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertEquals(item.pageUrl, main.browserTabsAdaptor.currentWindow!!.getCurrentUrl())
        row().findViewById<View>(R.id.iv_pause).performClick()
        assertEquals("statusProgress", repo.getProgressItem(item.downloadUrl)!!.downloadStatus)
        // Resuming requests a service start; replaying it runs the transfer.
        run(nextDownload())
        await { repo.isItemInCompleted(item.downloadUrl) }
        assertArrayEquals(bytes, target(item).readBytes())
    }

    @Test
    fun pauseKeepsButCancelOnProgressPageRemovesRowAndPartialFile() {
        val main = main()
        val item = item("https://video.fbcdn.net/v/clip_720p.mp4")
        progressRow(item, 1, "statusPause")
        target(item).apply { parentFile!!.mkdirs(); writeBytes(bytes.copyOf(5_000)) }
        start(DownloadService1::class.java, item)
        await { toast() == app.getString(R.string.downloading_paused) }
        assertEquals(5_000, target(item).length())
        assertEquals("statusPause", repo.getProgressItem(item.downloadUrl)!!.downloadStatus)
        main.homeOptionsViewModel.selectTab(2)
        idle(1000)
        rows(main.findViewById(R.id.rv_progress)).single().findViewById<View>(R.id.iv_cancel).performClick()
        run(nextDownload())
        await { repo.getProgressItem(item.downloadUrl) == null }
        idle(1000)
        assertFalse(target(item).exists())
        // A row view left attached but hidden does not count.
        assertEquals(0, rows(main.findViewById(R.id.rv_progress)).count { it.visibility == View.VISIBLE })
        // The third slot's service drops a download cancelled while it transfers, too.
        progressRow(item, 3, "statusCancelled")
        target(item).writeBytes(bytes.copyOf(5_000))
        start(DownloadService3::class.java, item)
        await { repo.getProgressItem(item.downloadUrl) == null }
        repeat(10) { Thread.sleep(100); idle(10) }
        assertFalse(target(item).exists())
        assertFalse(repo.isItemInCompleted(item.downloadUrl))
    }

    @Test
    fun downloadsPageListsGridKeptPlaysSharesAndDeletes() {
        val files = (1..3).map { File(app.getExternalFilesDir(null), "Clip $it HD.mp4").apply { writeBytes(bytes) } }
        files.forEachIndexed { i, f ->
            repo.insertItemInCompleted(CompletedDownloads(0, "https://v.net/$i.mp4", "Clip ${i + 1}", "mp4", 20_000, "https://m.facebook.com/", "HD", f.absolutePath))
        }
        var main = main()
        main.homeOptionsViewModel.selectTab(3)
        idle(1000)
        val first = rows(main.findViewById(R.id.rv_completed)).first()
        assertEquals(listOf("Clip 3", "Facebook", size(20_000)), listOf(R.id.tv_title, R.id.tv_category, R.id.tv_detail).map { first.findViewById<TextView>(it).text.toString() })
        first.performClick()
        val play = shadowOf(app).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, play.component?.className)
        assertEquals(files[2].absolutePath, play.getParcelableExtra<ItemModel>("playerItem")!!.path)
        first.findViewById<View>(R.id.iv_share).performClick()
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // Spaces in the file name appear percent-encoded in the URI.
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("Clip%203%20HD.mp4"))
        main.findViewById<View>(R.id.iv_list).performClick()
        idle()
        // A new activity, so the grid choice must be stored outside the first one.
        main = main()
        main.homeOptionsViewModel.selectTab(3)
        idle(1000)
        val grid = main.findViewById<RecyclerView>(R.id.rv_completed_grid)
        assertEquals(View.VISIBLE, grid.visibility)
        // Three videos give four items, with an ad holder at position 2.
        assertEquals(listOf(R.layout.video_item_grid, R.layout.video_item_grid, R.layout.grid_ad_holder, R.layout.video_item_grid),
            (0 until grid.adapter!!.itemCount).map { grid.adapter!!.getItemViewType(it) })
        // The first grid row is Clip 3, whose file is files[2].
        rows(grid).first().findViewById<View>(R.id.iv_delete).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_yes).performClick()
        idle()
        assertFalse(files[2].exists())
        assertEquals(listOf("Clip 2", "Clip 1"), repo.getCompletedDownloads().map { it.name })
    }

    @Test
    fun vimeoDailymotionTrendingAndOtherSitesHaveTheirOwnRules() {
        val main = main()
        val vimeo = detect(open(main, "https://vimeo.com/watch"), "https://vimeo.com/4711", 2, "https://player.vimeo.com/video/4711?autoplay=1")
        assertEquals(listOf("https://vod.vimeocdn.com/4711_360p.mp4" to "360p", "https://vod.vimeocdn.com/4711_720p.mp4" to "720p"),
            vimeo.map { it.downloadUrl to it.quality }.sortedBy { it.second })
        assertEquals(listOf("4711", "https://i.vimeocdn.com/4711.jpg"), listOf(vimeo[0].name, vimeo[0].thumbnailUrl))
        val google = open(main, "https://www.google.com/")
        val dailymotion = open(main, "https://www.dailymotion.com/")
        shadowOf(google.binding.page).webViewClient.onLoadResource(google.binding.page, "https://video.fbcdn.net/v/clip_720p.mp4")
        val fragment = "https://proxy.dmcdn.net/x7dm.mp4/H264-1280x720/frag(%d)/video.ts"
        // Both fragments give one row, with frag(n) replaced by FRAGMENT and the quality read from
        // 1280x720.
        val dm = detect(dailymotion, "https://www.dailymotion.com/video/x7dm", 1, fragment.format(1), fragment.format(2)).single()
        assertEquals(listOf("https://proxy.dmcdn.net/x7dm.mp4/H264-1280x720/FRAGMENT/video.ts", "720p", "16384", "https://www.dailymotion.com/"),
            listOf(dm.downloadUrl, dm.quality, dm.size.toString(), dm.website))
        val trending = TrendingModel("x7dm", "Sea waves", "https://s1.dmcdn.net/x7dm.jpg", "https://www.dailymotion.com/video/x7dm")
        val player = Robolectric.buildActivity(TrendingPlayerActivity::class.java,
            Intent(app, TrendingPlayerActivity::class.java).putExtra("trendingPlayerItem", trending)).setup().get()
        idle()
        // The player hosts the browser window as its only fragment.
        val window = player.supportFragmentManager.fragments.single() as DownloaderBrowserWindow
        val row = detect(window, trending.mainUrl, 1, fragment.format(1)).single()
        assertEquals(listOf("Sea waves", "https://s1.dmcdn.net/x7dm.jpg", "https://www.dailymotion.com/"), listOf(row.name, row.thumbnailUrl, row.website))
    }

    @Test
    fun dailymotionFragmentsAreJoinedUntilThe404AndAgainOnceDeleted() {
        listOf(DownloadService1::class.java, DownloadService3::class.java).forEach { service ->
            val item = item("https://proxy.dmcdn.net/x7dm.mp4/H264-1280x720/FRAGMENT/video.ts?${service.simpleName}", "https://www.dailymotion.com/", service.simpleName)
            repeat(2) {
                target(item).delete(); repo.deleteFromCompleted(item.downloadUrl)
                progressRow(item, 1)
                start(service, item)
                await { repo.getProgressItem(item.downloadUrl) == null }
                assertTrue(repo.isItemInCompleted(item.downloadUrl))
                assertArrayEquals(bytes, target(item).readBytes())
            }
        }
    }

    @Test
    fun dailymotionPausedBeforeItsFirstFragmentResumes() {
        listOf(DownloadService1::class.java, DownloadService3::class.java).forEach { service ->
            val item = item("https://proxy.dmcdn.net/x7dm.mp4/H264-1280x720/FRAGMENT/video.ts?p=${service.simpleName}", "https://www.dailymotion.com/", "Paused ${service.simpleName}")
            progressRow(item, 1, "statusPause")
            // Clears the previous service's paused toast so the wait below sees this one's.
            ShadowToast.reset()
            start(service, item)
            await { toast() == app.getString(R.string.downloading_paused) }
            // Marks the row running again before the second start, which must then complete from
            // the beginning.
            repo.updatePauseStatus(repo.getProgressItem(item.downloadUrl)!!.id, "statusProgress")
            start(service, item)
            await { repo.isItemInCompleted(item.downloadUrl) }
            assertArrayEquals(bytes, target(item).readBytes())
        }
    }

    @Test
    fun dailymotionCancelledOnProgressPageDownloadsAgainFromQueue() {
        val main = main()
        val window = open(main, "https://www.dailymotion.com/video/x7dm")
        // Detection names the row after the page's title, which Robolectric's WebView gives as its address.
        val row = detect(window, "https://www.dailymotion.com/video/x7dm", 1, "https://proxy.dmcdn.net/x7dm.mp4/H264-1280x720/frag(1)/video.ts").single()
        // target() strips these slashes, so the expected file name still matches.
        assertTrue("/" in row.name)
        download(window)
        val first = nextDownload()
        main.homeOptionsViewModel.selectTab(2)
        idle(1000)
        rows(main.findViewById(R.id.rv_progress)).single().findViewById<View>(R.id.iv_cancel).performClick()
        idle(1000)
        run(first) // the cancel is seen during the first fragment
        await { repo.getProgressItem(row.downloadUrl) == null }
        assertFalse(target(row).exists())
        download(window)
        run(nextDownload())
        await { repo.isItemInCompleted(row.downloadUrl) }
        assertArrayEquals(bytes, target(row).readBytes())
    }
}
