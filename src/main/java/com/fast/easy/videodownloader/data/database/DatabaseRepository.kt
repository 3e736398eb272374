package com.fast.easy.videodownloader.data.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.fast.easy.videodownloader.main.App
import com.fast.easy.videodownloader.utils.keyDatabase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File

/**
 * The remote config switches the screens read (1 shows the ad), keyed by their own names.
 */
class RemoteConfigModel(private val config: FirebaseRemoteConfig) {
    val splashNative = MutableLiveData<Int>()
    val splashInterstatial = MutableLiveData<Int>()
    val downloadFragmentNative = MutableLiveData<Int>()
    val progressFragmentNative = MutableLiveData<Int>()
    val trendingFragmentNative = MutableLiveData<Int>()
    val whatsAppScreenNative = MutableLiveData<Int>()
    val videoPlayerNative = MutableLiveData<Int>()
    val videoPlayerClickInterstatial = MutableLiveData<Int>()

    fun load() = mapOf(
        "splashNative" to splashNative, "splashInterstatial" to splashInterstatial,
        "downloadFragmentNative" to downloadFragmentNative, "progressFragmentNative" to progressFragmentNative,
        "trendingFragmentNative" to trendingFragmentNative, "whatsAppScreenNative" to whatsAppScreenNative,
        "videoPlayerNative" to videoPlayerNative, "videoPlayerClickInterstatial" to videoPlayerClickInterstatial
    ).forEach { (key, live) -> live.update(config.getLong(key).toInt()) }
}

/**
 * setValue on the main thread, postValue from the download services' threads.
 */
internal fun <T> MutableLiveData<T>.update(newValue: T) {
    if (Looper.myLooper() == Looper.getMainLooper()) value = newValue else postValue(newValue)
}

/**
 * All tables live in the SQLite database keyDatabase. Each list the screens observe is reloaded
 * after the changes that touch it; the progress list also when ProgressFragment polls it.
 */
class DatabaseRepository(
    firebaseRemoteConfig: FirebaseRemoteConfig,
    firebaseAnalytics: FirebaseAnalytics,
    context: Context,
    app: App
) {
    private val db: SQLiteDatabase = object : SQLiteOpenHelper(context, keyDatabase, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            val common = "downloadUrl TEXT, pageUrl TEXT, name TEXT, contentType TEXT"
            val extra = "website TEXT, quality TEXT"
            db.execSQL("CREATE TABLE $QUEUE (id INTEGER PRIMARY KEY AUTOINCREMENT, $common, size INTEGER, $extra, thumbnailUrl TEXT, duration TEXT, UNIQUE(downloadUrl))")
            db.execSQL("CREATE TABLE $PROGRESS (id INTEGER PRIMARY KEY AUTOINCREMENT, currentService INTEGER, $common, totalSize INTEGER, sizeDownloaded INTEGER, $extra, path TEXT, thumbnailUrl TEXT, duration TEXT, downloadStatus TEXT)")
            db.execSQL("CREATE TABLE $COMPLETED (id INTEGER PRIMARY KEY AUTOINCREMENT, downloadUrl TEXT, name TEXT, contentType TEXT, size INTEGER, $extra, filePath TEXT)")
            db.execSQL("CREATE TABLE $HISTORY (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT)")
            db.execSQL("CREATE TABLE $BOOKMARK (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }.writableDatabase

    val remoteConfig = RemoteConfigModel(firebaseRemoteConfig)
    val downloadQueue = MutableLiveData(getDownloadQueue())
    val progressDownloads = MutableLiveData(getProgressDownloads())
    val completedDownloads = MutableLiveData(getCompletedDownloads())
    val history = MutableLiveData(getHistory())
    val bookmarks = MutableLiveData(getBookmarks())

    init {
        remoteConfig.load()
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener { remoteConfig.load() }
    }

    private fun values(vararg pairs: Pair<String, Any>) = ContentValues().apply {
        pairs.forEach { (key, v) -> if (v is String) put(key, v) else put(key, (v as Number).toLong()) }
    }

    private fun <T> query(table: String, order: String, where: String? = null, args: Array<String>? = null, row: Cursor.() -> T) =
        db.query(table, null, where, args, null, null, order).use { c ->
            ArrayList<T>().also { while (c.moveToNext()) it.add(c.row()) }
        }

    private fun Cursor.s(column: String): String = getString(getColumnIndexOrThrow(column)) ?: ""
    private fun Cursor.l(column: String) = getLong(getColumnIndexOrThrow(column))
    private fun Cursor.i(column: String) = getInt(getColumnIndexOrThrow(column))

    private fun count(table: String, where: String, vararg args: String) =
        DatabaseUtils.queryNumEntries(db, table, where, args)

    // Download queue
    fun getDownloadQueue() = query(QUEUE, "id") {
        DownloadQueue(i("id"), s("downloadUrl"), s("pageUrl"), s("name"), s("contentType"), l("size"),
            s("website"), s("quality"), s("thumbnailUrl"), s("duration"))
    }

    fun refreshDownloadQueue() = downloadQueue.update(getDownloadQueue())

    fun addItemInQueue(item: DownloadQueue) {
        db.insertWithOnConflict(QUEUE, null, values(
            "downloadUrl" to item.downloadUrl, "pageUrl" to item.pageUrl, "name" to item.name,
            "contentType" to item.contentType, "size" to item.size, "website" to item.website,
            "quality" to item.quality, "thumbnailUrl" to item.thumbnailUrl, "duration" to item.duration
        ), SQLiteDatabase.CONFLICT_IGNORE)
        refreshDownloadQueue()
    }

    fun clearDownloadQueue() {
        db.delete(QUEUE, null, null)
        refreshDownloadQueue()
    }

    // In progress
    fun getProgressDownloads(where: String? = null, vararg args: String) = query(PROGRESS, "id", where, arrayOf(*args)) {
        ProgressDownloads(i("id"), i("currentService"), s("downloadUrl"), s("pageUrl"), s("name"),
            s("contentType"), l("totalSize"), l("sizeDownloaded"), s("website"), s("quality"), s("path"),
            s("thumbnailUrl"), s("duration"), s("downloadStatus"))
    }

    fun refreshProgress() = progressDownloads.update(getProgressDownloads())

    fun getProgressItem(downloadUrl: String) = getProgressDownloads("downloadUrl = ?", downloadUrl).firstOrNull()

    fun isItemInProgress(downloadUrl: String) = count(PROGRESS, "downloadUrl = ?", downloadUrl) > 0

    /**
     * The first of the three service slots no progress row holds (paused rows keep theirs), 0 if
     * all are taken.
     */
    fun getFreeService(): Int {
        val used = getProgressDownloads().map { it.currentService }
        return (1..3).firstOrNull { it !in used } ?: 0
    }

    fun addItemInProgress(item: ProgressDownloads) {
        db.insert(PROGRESS, null, values(
            "currentService" to item.currentService, "downloadUrl" to item.downloadUrl,
            "pageUrl" to item.pageUrl, "name" to item.name, "contentType" to item.contentType,
            "totalSize" to item.totalSize, "sizeDownloaded" to item.sizeDownloaded,
            "website" to item.website, "quality" to item.quality, "path" to item.path,
            "thumbnailUrl" to item.thumbnailUrl, "duration" to item.duration,
            "downloadStatus" to item.downloadStatus
        ))
        refreshProgress()
    }

    fun updateProgress(downloadUrl: String, downloadedFile: File) {
        db.update(PROGRESS, values("sizeDownloaded" to downloadedFile.length(), "path" to downloadedFile.absolutePath),
            "downloadUrl = ?", arrayOf(downloadUrl))
    }

    fun updatePauseStatus(id: Int, status: String) {
        db.update(PROGRESS, values("downloadStatus" to status), "id = ?", arrayOf(id.toString()))
        refreshProgress()
    }

    fun cancelInProgress(downloadUrl: String) {
        db.delete(PROGRESS, "downloadUrl = ?", arrayOf(downloadUrl))
        refreshProgress()
    }

    // Completed
    fun getCompletedDownloads() = query(COMPLETED, "id DESC") {
        CompletedDownloads(i("id"), s("downloadUrl"), s("name"), s("contentType"), l("size"),
            s("website"), s("quality"), s("filePath"))
    }

    fun refreshCompleted() = completedDownloads.update(getCompletedDownloads())

    fun isItemInCompleted(downloadUrl: String) = count(COMPLETED, "downloadUrl = ?", downloadUrl) > 0

    fun insertItemInCompleted(item: CompletedDownloads) {
        db.insert(COMPLETED, null, values(
            "downloadUrl" to item.downloadUrl, "name" to item.name, "contentType" to item.contentType,
            "size" to item.size, "website" to item.website, "quality" to item.quality,
            "filePath" to item.filePath
        ))
        refreshCompleted()
    }

    fun deleteFromCompleted(downloadUrl: String) {
        db.delete(COMPLETED, "downloadUrl = ?", arrayOf(downloadUrl))
        refreshCompleted()
    }

    // History and bookmarks, newest first
    fun getHistory() = query(HISTORY, "id DESC") { History(i("id"), s("url")) }

    fun insertHistory(url: String) {
        db.insert(HISTORY, null, values("url" to url))
        history.update(getHistory())
    }

    fun deleteHistory(id: Int?) {
        db.delete(HISTORY, id?.let { "id = ?" }, id?.let { arrayOf(it.toString()) })
        history.update(getHistory())
    }

    fun getBookmarks() = query(BOOKMARK, "id DESC") { Bookmark(i("id"), s("url")) }

    fun isBookmarkExist(url: String) = count(BOOKMARK, "url = ?", url) > 0

    fun insertBookmark(url: String) {
        db.insert(BOOKMARK, null, values("url" to url))
        bookmarks.update(getBookmarks())
    }

    fun deleteBookmark(id: Int?) {
        db.delete(BOOKMARK, id?.let { "id = ?" }, id?.let { arrayOf(it.toString()) })
        bookmarks.update(getBookmarks())
    }

    private companion object {
        const val QUEUE = "download_queue"
        const val PROGRESS = "progress_downloads"
        const val COMPLETED = "completed_downloads"
        const val HISTORY = "history"
        const val BOOKMARK = "bookmarks"
    }
}
