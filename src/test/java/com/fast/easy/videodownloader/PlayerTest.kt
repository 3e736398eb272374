/*
 * Runs the video player tab, the screen with status folders and the full-screen player under
 * Robolectric. Store is registered under MediaStore's authority, so the app's queries, inserts and
 * delete requests all go to an in-memory list. Each test creates its files on external storage
 * with file() or video(), opens a screen, and then checks the result through started intents,
 * toasts, dialogs, adapter counts and the view models' status strings. media() runs before every
 * test, so Store and an empty FileProvider cache are in place. grant() must be called before
 * openPlayer() when the screen should load its list instead of asking for permission.
 */
package com.fast.easy.videodownloader

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.Video.Media
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.fast.easy.videodownloader.data.videoplayer.ItemModel
import com.fast.easy.videodownloader.ui.activities.MainActivity
import com.fast.easy.videodownloader.ui.activities.VideoPlayerActivity
import com.fast.easy.videodownloader.ui.activities.WhatsappActivity
import com.fast.easy.videodownloader.ui.fragments.PlayerFragment
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

class PlayerTest : AppTest() {

    /** MediaStore's video table as the system provider keeps it; delete requests answer a PendingIntent. */
    class Store : ContentProvider() {
        /**
         * Inserted rows, in insert order. A row's position plus one is its _ID, so the first video
         * inserted answers to id 1 from both insert() and query().
         */
        val rows = ArrayList<ContentValues>()
        /**
         * Set by call() from the clip_data extra, which holds the URIs the app asked to delete. It
         * stays null until a delete request arrives.
         */
        var deleteRequest: ClipData? = null
        override fun onCreate() = true
        /**
         * Returns only the projected columns, and always returns every row, because the selection,
         * its arguments and the sort order are ignored. With two videos, _ID comes out as 1 and 2.
         * A null projection makes p!! throw as soon as one row exists.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p)
            .apply { rows.forEachIndexed { i, v -> addRow(p!!.map { if (it == Media._ID) i + 1 else v.get(it) }) } }
        /**
         * Builds the new URI from the list size after the add, so the third insert returns the
         * content URI ending in /3.
         */
        override fun insert(uri: Uri, v: ContentValues?): Uri { rows.add(v!!); return ContentUris.withAppendedId(uri, rows.size.toLong()) }
        /**
         * Answers the delete-request call. It records the clip and hands back an immutable
         * PendingIntent under result; the test later completes the launched intent sender request
         * itself.
         */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            @Suppress("DEPRECATION") deleteRequest = extras!!.getParcelable("clip_data")
            return Bundle().apply { putParcelable("result", PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)) }
        }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var store: Store

    @Before
    fun media() {
        // After this registration, each contentResolver call to the media tables in the test is
        // handled by this Store instance.
        store = Robolectric.setupContentProvider(Store::class.java, MediaStore.AUTHORITY)
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear() // its roots of an earlier test
    }

    /**
     * Grants both storage permissions at once. Tests that skip this call get the permission prompt
     * instead.
     */
    private fun grant() = shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

    /**
     * Creates the parent folders and writes 2048 bytes that count up from 0 and wrap at 256, so
     * copies can be compared against real content. No MediaStore row is added.
     */
    @Suppress("DEPRECATION")
    private fun file(path: String) = File(Environment.getExternalStorageDirectory(), path)
        .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048) { it.toByte() }) }

    /**
     * Does what file() does and also adds a row to Store with the name, absolute path and size.
     * The player list reads these rows, and they get ids 1, 2, 3 in call order.
     */
    private fun video(path: String) = file(path).also {
        @Suppress("DEPRECATION") app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Media.DISPLAY_NAME, it.name); put(Media.DATA, it.path); put(Media.SIZE, it.length())
        })
    }

    /**
     * Builds MainActivity through resume, selects tab 4 and idles, after which PlayerFragment is
     * expected to be attached. The call to first throws if no PlayerFragment is present.
     */
    private fun openPlayer(): Pair<MainActivity, View> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.homeOptionsViewModel.selectTab(4)
        idle(1000)
        return main to main.supportFragmentManager.fragments.first { it is PlayerFragment }.requireView()
    }

    /**
     * Works only for positions that are already laid out. Otherwise
     * findViewHolderForAdapterPosition returns null and the !! fails.
     */
    private fun row(list: View, i: Int) = (list.findViewById<RecyclerView>(R.id.rv_files)).findViewHolderForAdapterPosition(i)!!.itemView
    private fun count(list: View) = list.findViewById<RecyclerView>(R.id.rv_files).adapter!!.itemCount
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun playerListsVideosPlaysSharesAndTogglesGrid() {
        // a.mp4 is inserted first; the assertions below check that it is the row at position 0.
        grant(); val a = video("Movies/a.mp4"); video("Movies/b.mp4")
        val (main, page) = openPlayer()
        waitFor { main.filesViewModel.status.value == "statusSuccess" }
        assertEquals(2, count(page))
        row(page, 0).performClick()
        // Reading nextStartedActivity consumes that intent, so each later read sees only the next
        // start.
        val play = shadowOf(main).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, play.component?.className)
        assertEquals(a.path, play.getParcelableExtra<ItemModel>("playerItem")!!.filePath)
        row(page, 0).findViewById<View>(R.id.iv_share).performClick()
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The shared stream is a content URI, not a plain file path.
        assertEquals("content", share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
        // With the remote click interstitial on, the tap still plays, after the ad step.
        main.databaseViewModel.databaseRepository.remoteConfig.videoPlayerClickInterstatial.value = 1
        row(page, 0).performClick()
        assertEquals(a.path, shadowOf(main).nextStartedActivity.getParcelableExtra<ItemModel>("playerItem")!!.filePath)
        // Switches the list to a grid: the grid RecyclerView becomes visible and rv_files is
        // hidden.
        page.findViewById<View>(R.id.iv_list).performClick()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.rv_files_grid).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.rv_files).visibility)
    }

    @Test
    fun playerDeletesThroughMediaStoreRequestAndBelow11ThroughDialog() {
        // The three rows get ids 1, 2 and 3. The first delete removes a.mp4, which puts b.mp4 at
        // position 0 afterwards.
        grant(); video("Movies/a.mp4"); val b = video("Movies/b.mp4"); video("Movies/c.mp4")
        val (main, page) = openPlayer()
        waitFor { count(page) == 3 }
        row(page, 0).findViewById<View>(R.id.iv_delete).performClick()
        // At the default SDK level the delete goes through a MediaStore request. Store captured
        // its clip, whose first item is the URI for id 1, a.mp4.
        assertEquals(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, 1), store.deleteRequest!!.getItemAt(0).uri)
        // Answers the launched intent sender with RESULT_OK, as if the user had allowed the
        // deletion.
        main.activityResultRegistry.dispatchResult(shadowOf(main).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)
        assertEquals(2, count(page))
        assertEquals("Video deleted successfully", ShadowToast.getTextOfLatestToast())
        idle(1000)
        // Setting the level to 29 takes the branch for Android 10 and below, which asks in a
        // dialog and deletes the file itself. The finally block restores 35 even if a click
        // throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            row(page, 0).findViewById<View>(R.id.iv_delete).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_yes).performClick()
        } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
        // b.mp4 was at position 0 after the first delete, so its file is the one that is gone.
        assertFalse(b.exists())
        assertEquals(1, count(page))
        assertEquals("deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun playerWithoutPermissionAsksThenLeadsToSettingsAndLoadsOneVideo() {
        // No grant() here, so opening the tab triggers the runtime permission request.
        val (main, page) = openPlayer()
        val ask = shadowOf(main).lastRequestedPermission
        assertTrue(READ_EXTERNAL_STORAGE in ask.requestedPermissions)
        // Denies the request by sending RESULT_CANCELED to its request code.
        main.activityResultRegistry.dispatchResult(ask.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals(main.getString(R.string.storage_permission_required), text(page, R.id.tv_no_data))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.btn_allow).visibility)
        // After the denial, a dialog offers to open the app's settings.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.allow_permission_from_settings), text(dialog.window!!.decorView, R.id.tv_heading))
        dialog.findViewById<View>(R.id.btn_yes).performClick()
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        // The permission and a video are set up before the settings result comes back, so the
        // reload it triggers finds exactly one file and reports statusSuccessSize1.
        grant(); video("Movies/a.mp4")
        main.activityResultRegistry.dispatchResult(settings.requestCode, Activity.RESULT_OK, null)
        waitFor { main.filesViewModel.status.value == "statusSuccessSize1" }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.layout_rv).visibility)
        assertEquals(1, count(page))
    }

    @Test
    fun playerWithNoVideosSaysSo() {
        // The permission is granted but Store has no rows, so the query comes back empty and the
        // screen reports statusError.
        grant()
        val (main, page) = openPlayer()
        waitFor { main.filesViewModel.status.value == "statusError" }
        assertEquals(main.getString(R.string.no_videos_found), text(page, R.id.tv_no_data))
        assertEquals(View.GONE, page.findViewById<View>(R.id.layout_rv).visibility)
    }

    @Test
    fun whatsappListsStatusVideosSharesPlaysAndDeletes() {
        // Puts one video in each of the two status folders plus a jpg. The count of 2 below shows
        // that the jpg is left out and both folders are read. These files come from file(), so
        // nothing reaches Store.
        grant(); file("WhatsApp/Media/.Statuses/a.mp4"); file("WhatsApp/Media/.Statuses/c.jpg")
        file("Android/media/com.whatsapp/WhatsApp/Media/.Statuses/b.mp4")
        val wa = Robolectric.buildActivity(WhatsappActivity::class.java).setup().get()
        val page = wa.window.decorView
        waitFor { wa.whatsappViewModel.status.value == "statusSuccess" }
        assertEquals(2, count(page))
        row(page, 0).performClick()
        val item = shadowOf(wa).nextStartedActivity.getParcelableExtra<ItemModel>("playerItem")!!
        // typeWhatsapp is the item type that makes the player show its save button, as checked in
        // the save tests below.
        assertEquals("typeWhatsapp", item.itemType)
        row(page, 0).findViewById<View>(R.id.iv_share).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(wa).nextStartedActivity.action)
        row(page, 0).findViewById<View>(R.id.iv_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_yes).performClick()
        // Uses the path of the played item, because row 0 is still that same file and it is the
        // one deleted.
        assertFalse(File(item.filePath).exists())
        assertEquals(1, count(page))
        // After the delete, the status string reports the single item that is left.
        assertEquals("statusSuccessSize1", wa.whatsappViewModel.status.value)
    }

    /**
     * Starts VideoPlayerActivity through resume with an ItemModel. Its first value is the title
     * shown in tv_title, the second the file path and the third the item type.
     */
    private fun player(path: String, type: String) = Robolectric.buildActivity(VideoPlayerActivity::class.java,
        Intent(app, VideoPlayerActivity::class.java).putExtra("playerItem", ItemModel("a.mp4", path, type))).setup()

    @Test
    fun videoPlayerPlaysWithTitleAndPausesWhenLeft() {
        val path = file("Movies/a.mp4").path
        val c = player(path, "typePlayer")
        val exo = c.get().findViewById<PlayerView>(R.id.video_view).player!!
        assertEquals("a.mp4", text(c.get().window.decorView, R.id.tv_title))
        assertEquals(View.GONE, c.get().findViewById<View>(R.id.iv_download).visibility)
        // The media item's URI is the plain path string, with no scheme added.
        assertEquals(path, exo.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(exo.playWhenReady)
        // Pausing the activity clears playWhenReady rather than leaving playback running.
        c.pause()
        assertFalse(exo.playWhenReady)
        // Closing the player releases it, and its playback thread ends.
        val playback = (exo as ExoPlayer).playbackLooper.thread
        c.stop().destroy()
        waitFor { !playback.isAlive }
        assertFalse(playback.isAlive)
    }

    @Test
    fun whatsappSaveCopiesIntoAppFolderOnceAndOverwrites() {
        val src = file("WhatsApp/Media/.Statuses/a.mp4")
        val a = player(src.path, "typeWhatsapp").get()
        val save = a.findViewById<View>(R.id.iv_download)
        val copy = File(app.getExternalFilesDir(null), "a.mp4")
        assertEquals(View.VISIBLE, save.visibility)
        // The second pass checks overwriting. The first copy has 2048 bytes, the append makes the
        // source 2049 bytes, and the new copy must match it again.
        repeat(2) {
            save.performClick()
            assertEquals(a.getString(R.string.downloading_finished), ShadowToast.getTextOfLatestToast())
            assertTrue(src.readBytes().contentEquals(copy.readBytes()))
            src.appendBytes(byteArrayOf(1))
        }
        val rows = a.databaseViewModel.databaseRepository.getCompletedDownloads()
        // Two saves of the same file leave a single completed-download row, with website Whatsapp
        // and the copy's path.
        assertEquals(listOf("Whatsapp" to copy.path), rows.map { it.website to it.filePath })
    }

    @Test
    fun saveOfMissingSourceSaysCopyFailed() {
        // This path belongs to a file that was created and then deleted, so the copy has no
        // source.
        val a = player(file("gone.mp4").apply { delete() }.path, "typeWhatsapp").get()
        a.findViewById<View>(R.id.iv_download).performClick()
        assertEquals(a.getString(R.string.downloading_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(a.databaseViewModel.databaseRepository.getCompletedDownloads().isEmpty())
    }
}
