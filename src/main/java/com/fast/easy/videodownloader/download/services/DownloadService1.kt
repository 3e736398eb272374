/*
 * Runs video downloads as a foreground service: each start command carries a DownloadQueue item,
 * which is fetched on a background coroutine into the target directory while a single notification
 * shows its progress. onStartCommand sets up the notification manager and channel, goes
 * foreground, then hands the intent to onHandleIntent, which picks a download path from the item's
 * site flags. The fragment path fetches numbered fragments one by one and keeps a count file so it
 * can resume; the single-stream path resumes by appending to the existing file after an HTTP Range
 * request. Both paths poll the repository's download status for pause and cancel, and each ending
 * goes through an end handler that updates the repository, drops the URL from downloading and
 * replaces the notification.
 */
package com.fast.easy.videodownloader.download.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.data.database.CompletedDownloads
import com.fast.easy.videodownloader.data.database.DatabaseRepository
import com.fast.easy.videodownloader.data.database.DownloadQueue
import com.fast.easy.videodownloader.ui.activities.MainActivity
import com.fast.easy.videodownloader.utils.currentDownloadItem
import com.fast.easy.videodownloader.utils.downloadFlowTag
import com.fast.easy.videodownloader.utils.getFormattedPercentage
import com.fast.easy.videodownloader.utils.notificationChannelId
import com.fast.easy.videodownloader.utils.notificationId
import com.fast.easy.videodownloader.utils.prepareTargetDirectory
import com.fast.easy.videodownloader.utils.showCommonLog
import com.fast.easy.videodownloader.utils.showLogMessage
import com.fast.easy.videodownloader.utils.showToast
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.ReadableByteChannel
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject

/**
 * Each start command runs in its own coroutine, so several downloads can run at once; they share
 * downloading, the repository and the one notification id.
 */
open class DownloadService1 : Service() {

    /**
     * Set by createNotificationChannel, which onStartCommand calls first; every notify call relies
     * on that order, since reading a lateinit property before it is set throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var manager: NotificationManager
    /**
     * The download URLs this service is fetching. Every end handler removes its own item, and both
     * download loops check only their own, so the end of one download stops no other.
     */
    val downloading: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /**
     * Resolved lazily by Koin on first use. It stores each download's progress and status, and the
     * status it returns is what the download loops read to pause or cancel.
     */
    val databaseRepository: DatabaseRepository by inject()

    /**
     * The notification is shown through startForeground before the download starts.
     * START_NOT_STICKY means the system does not recreate the service after killing it, so an
     * interrupted download waits for a new start command.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showLog("Service onStartCommand")
        createNotificationChannel()
        startForeground(notificationId, getFirstNotification(intent))
        onHandleIntent(intent)
        return START_NOT_STICKY
    }

    /**
     * The first notification always reads 0%. From Android O it needs the channel id and is titled
     * with the item's name, or the app name when the intent has no item; below O the title is
     * always the app name.
     */
    private fun getFirstNotification(intent: Intent?): Notification {
        // Opens MainActivity when tapped; FLAG_IMMUTABLE is passed from Android S on, where a
        // PendingIntent must declare its mutability.
        val downloadingPending: PendingIntent = PendingIntent.getActivity(
            this, 0, getLibraryIntent(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        )
        val currentDownloadingItem =
            intent?.getParcelableExtra<DownloadQueue>(currentDownloadItem)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //just constructing the notification
            NotificationCompat.Builder(this, notificationChannelId)
                .setContentTitle(currentDownloadingItem?.name ?: getString(R.string.app_name))
                .setContentText("Downloading 0%")
                .setSmallIcon(R.drawable.app_icon).setContentIntent(downloadingPending).build()
        } else {
            //just constructing the notification
            NotificationCompat.Builder(this).setContentTitle(
                getString(R.string.app_name)
            ).setContentText("Downloading 0%").setSmallIcon(R.drawable.app_icon).setPriority(
                NotificationCompat.PRIORITY_DEFAULT
            ).setContentIntent(downloadingPending).setAutoCancel(false).build()
        }
    }

    /**
     * Called once per fragment on the fragment path and once per 1024-byte pass on the stream
     * path. It first saves progress for the URL from the file on disk, then replaces the
     * notification under notificationId with the file's length as a percentage of the item's size.
     */
    fun showProgressNotification(
        title: String,
        downloadedFile: File,
        finalItem: DownloadQueue
    ) {
        databaseRepository.updateProgress(finalItem.downloadUrl, downloadedFile)
        val downloadingPending: PendingIntent = PendingIntent.getActivity(
            this, 0, getLibraryIntent(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        )
        // Measures bytes already on disk, not bytes received, so a fragment still held in memory
        // is not counted until it has been appended.
        val downloadedPercentage = getFormattedPercentage(downloadedFile.length(), finalItem.size)
        // Both branches post under the same notificationId, so each call replaces the previous
        // notification instead of adding one. The vibration pattern holds a single 0, a zero delay
        // with no vibration after it.
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //just constructing the notification
            NotificationCompat.Builder(this, notificationChannelId)
                .setContentTitle(title)
                .setContentText("Downloading $downloadedPercentage%")
                .setSmallIcon(R.drawable.app_icon).setContentIntent(downloadingPending)
                .setVibrate(LongArray(1) { 0 }).build()
        } else {
            //just constructing the notification
            NotificationCompat.Builder(this).setContentTitle(
                getString(R.string.app_name)
            ).setSmallIcon(R.drawable.app_icon).setContentText(
                "Downloading $downloadedPercentage%"
            ).setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(downloadingPending)
                .setVibrate(LongArray(1) { 0 }).setAutoCancel(false).build()
        }
        manager.notify(notificationId, notification)
    }

    /**
     * Shows how a download ended, with its own message. It also uses notificationId, so it
     * replaces whatever was shown last for any download.
     */
    private fun showOtherNotification(title: String, message: String) {
        val completedPending: PendingIntent = PendingIntent.getActivity(
            this, 0, getLibraryIntent(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        )
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //just constructing the notification
            NotificationCompat.Builder(this, notificationChannelId)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.app_icon).setContentIntent(completedPending).build()
        } else {
            //just constructing the notification
            NotificationCompat.Builder(this).setContentTitle(
                title
            ).setContentText(message).setSmallIcon(R.drawable.app_icon).setPriority(
                NotificationCompat.PRIORITY_DEFAULT
            ).setContentIntent(completedPending).setAutoCancel(false).build()
        }
        manager.notify(notificationId, notification)
    }

    /**
     * The service is only started, never bound; returning null refuses binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Also assigns manager, so it must run before any notification is posted. Channels exist only
     * from Android O, and creating one again with the same id makes no second channel. Low
     * importance means the channel makes no sound.
     */
    private fun createNotificationChannel() {
        manager = ContextCompat.getSystemService(this, NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                notificationChannelId, "Foreground Service Channel", NotificationManager.IMPORTANCE_LOW
            )
            manager.createNotificationChannel(serviceChannel)
        }
    }

    @Suppress(
        "BlockingMethodInNonBlockingContext", "ConstantConditionIf"
    )
    /**
     * With a null intent it only logs. Otherwise it returns at once and does the work in a new
     * coroutine on Dispatchers.Default. That scope is not stored anywhere, so only the cancel
     * calls inside the loops reach it.
     */
    private fun onHandleIntent(intent: Intent?) {
        showLog("Service onHandleIntent")
        // Added on each start, so a new command can run after an earlier download stopped.
        intent?.getParcelableExtra<DownloadQueue>(currentDownloadItem)?.let { downloading.add(it.downloadUrl) }
        if (intent != null) {
            CoroutineScope(Dispatchers.Default).launch {
                val downloadItem = intent.getParcelableExtra<DownloadQueue>(currentDownloadItem)
                val targetDirectory = prepareTargetDirectory() ?: let {
                    showLog("Target Directory is null")
                    return@launch
                }
                val currentDownloadingItem = downloadItem ?: let {
                    showLog("Download Item is null")
                    return@launch
                }
                showCommonLog(
                    "url ${currentDownloadingItem.downloadUrl}\n" + " name ${currentDownloadingItem.name}\n" + " quality ${currentDownloadingItem.quality}\n" + " size ${currentDownloadingItem.size}\n" + " website ${currentDownloadingItem.website}\n",
                    33
                )
                //just makes the target folder if it does not exist
                val success =
                    targetDirectory.exists() || targetDirectory.mkdir() || targetDirectory.createNewFile()
                // success is true when the folder already exists, when mkdir makes it, or, failing
                // both, when createNewFile makes a plain file of that name; both download branches
                // check it before fetching. isDailyMotionVideo selects the fragment path.
                if (currentDownloadingItem.isDailyMotionVideo) {
                    if (!success) {
                        // Made if condition because directory is not created so it can not start Downloading..
                        showDownloadFailed(1, "Directory not exists", currentDownloadingItem)
                        return@launch
                    }
                    showLog("Directory Exists")
                    // Kept in the cache directory under the video file's name. It holds one long:
                    // the number of fragments already appended. This lets a later start resume at
                    // the right fragment.
                    val progressFile = getProgressFile(currentDownloadingItem)
                    val videoFile = getVideoFile(currentDownloadingItem, targetDirectory)
                    var currentCount = 0L
                    if (progressFile.exists()) {
                        showLog("Progress file exists")
                        // The count file holds just one 8-byte long, written with writeLong by the
                        // loop below, so readLong gives the number of fragments already appended.
                        val fin = DataInputStream(FileInputStream(progressFile))
                        // An empty file is left by a run stopped before its first fragment: 0.
                        if (progressFile.length() > 0) currentCount = fin.readLong()
                        fin.close()
                    } else {
                        // create progress and video file
                        if (!videoFile.exists()) {
                            val result = videoFile.createNewFile()
                            if (!result) {
                                showDownloadFailed(
                                    2, "Unable to create video file", currentDownloadingItem
                                )
                            }
                        }
                        // A failed create is reported as a failure but does not return here. The
                        // check below then skips the loop when either file is missing.
                        val result = progressFile.createNewFile()
                        if (!result) {
                            showDownloadFailed(
                                3, "Unable to create progress file", currentDownloadingItem
                            )
                        }
                    }
                    if (progressFile.exists() && videoFile.exists()) {
                        showLog("Both files exists")
                        // Runs until a pause, cancel, finish or failure handler removes the item
                        // from downloading.
                        mainOfDailyMotionVideo@ while (currentDownloadingItem.downloadUrl in downloading) {
                            // Refreshed at the start of each fragment, so the percentage follows
                            // the video file as fragments are appended.
                            showProgressNotification(
                                currentDownloadingItem.name, videoFile, currentDownloadingItem
                            )
                            // The whole fragment is collected in memory before it is written, so a
                            // fragment cut off part way never reaches the video file and the count
                            // does not move.
                            val currentDownload = getNextChunk(currentCount, currentDownloadingItem)
                            val chunkBytes = ByteArrayOutputStream()
                            try {
                                // openConnection makes a connection object without connecting;
                                // getInputStream below sends the request. The null branch restarts
                                // the outer loop with the same count.
                                val ucon = URL(currentDownload).openConnection()
                                if (ucon == null) {
                                    showLog("Ucon is null")
                                    continue@mainOfDailyMotionVideo
                                } else {
                                    showLog("Ucon is not null")
                                    val inp = ucon.getInputStream()
                                    val inc = Channels.newChannel(inp)
                                    val outc = Channels.newChannel(chunkBytes)
                                    while (true) {
                                        // cancel only marks this coroutine's job as cancelled and
                                        // does not throw here, so the loop still goes on to the
                                        // status checks; the cancellation takes effect at a later
                                        // suspension point.
                                        if (currentDownloadingItem.downloadUrl !in downloading) {
                                            showLog("Asked to stop ,returning ")
                                            cancel("Stop Downloading")
                                        }
                                        // The repository's status is read before every 1 KB read,
                                        // so a pause or cancel set elsewhere takes effect within
                                        // one buffer. On this path a missing progress row counts
                                        // as cancelled, which deletes the files.
                                        val databaseItem =
                                            databaseRepository.getProgressItem(currentDownloadingItem.downloadUrl)
                                        val downloadStatus =
                                            databaseItem?.downloadStatus ?: "statusCancelled"
                                        // A pause keeps the video file and the count, so the next
                                        // start asks for the fragment after the stored count; the
                                        // partly read fragment is dropped and fetched again.
                                        if (downloadStatus == "statusPause") {
                                            showDownloadPaused(
                                                1,
                                                currentDownloadingItem.name,
                                                currentDownloadingItem
                                            )
                                            // This leaves only the read loop. The outer loop then
                                            // ends because showDownloadPaused removed the item
                                            // from downloading.
                                            break
                                        }
                                        // Deletes the video and count files and drops the fragment
                                        // held in memory. The outer loop then ends because the
                                        // handler removed the URL from downloading.
                                        if (downloadStatus == "statusCancelled") {
                                            showDownloadCancelled(
                                                1,
                                                currentDownloadingItem.name,
                                                currentDownloadingItem,
                                                videoFile
                                            )
                                            break
                                        }
                                        showLog("Going Ahead")
                                        // A fresh 1024-byte direct buffer is used for each read. A
                                        // read may fill less than that, and flip limits the write
                                        // to the bytes actually read.
                                        val buffer = ByteBuffer.allocateDirect(1024)
                                        // At the end of the stream the complete fragment is
                                        // appended to the video file, then the count file is
                                        // overwritten with the new count. Example: with
                                        // currentCount 4, fragment 5 is appended and 5 is stored,
                                        // so a restart asks for fragment 6.
                                        if (inc.read(buffer) == -1) {
                                            val fos = FileOutputStream(videoFile, true)
                                            fos.write(chunkBytes.toByteArray())
                                            fos.close()
                                            // increase progress file
                                            val outs = FileOutputStream(progressFile, false)
                                            val fout = DataOutputStream(outs)
                                            fout.writeLong(++currentCount)
                                            fout.close()
                                            outs.close()
                                            break
                                        } else {
                                            buffer.flip()
                                            outc.write(buffer)
                                        }
                                    }
                                    // These closes also run after a pause or cancel break, which
                                    // ends that fragment's connection.
                                    inc.close()
                                    inp.close()
                                    chunkBytes.close()
                                    showLog("Worked Fine")
                                }
                            } catch (ex: FileNotFoundException) {
                                // For an HTTP URL, getInputStream throws FileNotFoundException on
                                // an error response such as 404. So the first fragment number the
                                // server does not have is taken as the end: the download is
                                // recorded as complete and its count file is deleted.
                                showDownloadFinished(
                                    3,
                                    "Next file missing , so download complete",
                                    currentDownloadingItem,
                                    videoFile
                                )
                            } catch (ex: Exception) {
                                // Any other error fails the whole download and removes the item
                                // from downloading, which ends the outer loop.
                                showDownloadFailed(4, ex.toString(), currentDownloadingItem)
                            }
                        }
                    }
                } else if (currentDownloadingItem.isFacebookVideo || currentDownloadingItem.isTwitterVideo || currentDownloadingItem.isVimeoVideo || currentDownloadingItem.isInstagramVideo || currentDownloadingItem.isLikeeVideo || currentDownloadingItem.isChingariVideo) {
                    // The single-stream path fetches the item's URL as one file in one request.
                    // openConnection sends nothing, so opening the connection before success is
                    // checked makes no request.
                    try {
                        val url = URL(currentDownloadingItem.downloadUrl)
                        val uc: URLConnection = url.openConnection()
                        if (!success) {
                            // Made if condition because directory is not created so it can not start Downloading..
                            showDownloadFailed(5, "Directory not exists", currentDownloadingItem)
                            return@launch
                        }
                        showLog("file name ")
                        val file: File = getVideoFile(currentDownloadingItem, targetDirectory)
                        showLog("file name ${file.absolutePath}")
                        var os: FileOutputStream? = null
                        // An existing file means a resume, so the request asks for bytes from its
                        // current length on. Example: a 3000-byte file sends "Range: bytes=3000-".
                        if (file.exists()) {
                            uc.setRequestProperty("Range", "bytes=" + file.length() + "-")
                            uc.setRequestProperty(
                                "User-Agent", "Mozilla/5.0 ( compatible ) "
                            )
                            uc.setRequestProperty("Accept", "*/*")
                            uc.connect()
                            // A server that ignores the Range header sends the whole video again,
                            // which then replaces the file instead of following it.
                            os = FileOutputStream(file.absolutePath, uc.getHeaderField("Content-Range") != null)
                            showLog("Fb video file exists")
                        } else {
                            showLog("Fb video file not exists , Creating ...")
                            // A new file is connected with no Range or extra headers and opened
                            // for appending while empty. If createNewFile fails, os stays null and
                            // the download fails below with code 6.
                            val created = file.createNewFile()
                            if (created) {
                                showLog("File created ")
                                os = FileOutputStream(file.absolutePath, true)
                            } else {
                                showLog("File not created ")
                                os = null
                            }
                            uc.connect()
                        }
                        if (os != null && file.exists()) {
                            showLog("Fb both files exists ")
                            // The response body is read as a channel, so transferFrom can write it
                            // straight into the file channel.
                            val inp: InputStream = uc.getInputStream()
                            val inc: ReadableByteChannel = Channels.newChannel(inp)
                            val outc: FileChannel = os.getChannel()

                            // Ends when the bytes on disk reach the item's size, or when the
                            // stream ends first.
                            while (file.length() < currentDownloadingItem.size) {
                                // As on the fragment path, cancel only marks the job; the loop
                                // continues to the status checks.
                                if (currentDownloadingItem.downloadUrl !in downloading) {
                                    cancel("Stop Downloading")
                                }
                                showLog("Downloading fb video ...")
                                // Unlike the fragment path, a missing progress row counts as in
                                // progress here, so the loop keeps going. After the loop the same
                                // case counts as cancelled, and the download is not recorded as
                                // finished.
                                val databaseItem =
                                    databaseRepository.getProgressItem(currentDownloadingItem.downloadUrl)
                                val downloadStatus =
                                    databaseItem?.downloadStatus ?: "statusProgress"
                                // The paused handler leaves the repository status and the partial
                                // file as they are, so a later start resumes through the Range
                                // request above.
                                if (downloadStatus == "statusPause") {
                                    showDownloadPaused(
                                        1,
                                        "Downloading paused ${currentDownloadingItem.name}",
                                        currentDownloadingItem
                                    )
                                    break
                                }
                                if (downloadStatus == "statusCancelled") {
                                    showDownloadCancelled(
                                        1, currentDownloadingItem.name, currentDownloadingItem, file
                                    )
                                    break
                                }
                                showProgressNotification(
                                    currentDownloadingItem.name, file, currentDownloadingItem
                                )
                                // Moves at most 1024 bytes per pass to the end of the file, so pause
                                // and cancel status and the notification are checked that often.
                                if (outc.transferFrom(inc, outc.size(), 1024) == 0L) break
                            }
                            // Closed in this order however the loop ended: the network channel and
                            // stream first, then the file stream and its channel.
                            inc.close()
                            inp.close()
                            os.flush()
                            os.close()
                            outc.close()
                            // Only a status still at statusProgress marks a normal end. A pause
                            // leaves statusPause, and a missing row counts as cancelled, so
                            // neither is recorded as finished.
                            val databaseItem =
                                databaseRepository.getProgressItem(currentDownloadingItem.downloadUrl)
                            val downloadStatus =
                                databaseItem?.downloadStatus ?: "statusCancelled"
                            if (downloadStatus == "statusProgress") {
                                showDownloadFinished(
                                    4, "File Download Complete", currentDownloadingItem, file
                                )
                            }
                        } else {
                            // Reached when os is null or the file is gone; the message reports
                            // both conditions.
                            showDownloadFailed(
                                6,
                                "OutputStream exists ${os != null} or file exists ${file.exists()}",
                                currentDownloadingItem
                            )
                        }
                    } catch (ex: Exception) {
                        // The exception is matched by its full string, so only a ProtocolException
                        // with exactly that message counts as a lost connection. In that case the
                        // partial file stays on disk and the notification reads failed.
                        if (ex.toString() == "java.net.ProtocolException: unexpected end of stream") {
                            try {
                                val file = getVideoFile(currentDownloadingItem, targetDirectory)
                                removeProgressIfInternetGone(
                                    6,
                                    "Internet GOne No more stream found in download link",
                                    currentDownloadingItem,
                                    file
                                )
                            } catch (ex: Exception) {
                                showDownloadFailed(8, ex.toString(), currentDownloadingItem)
                            }
                        } else {
                            showDownloadFailed(7, ex.toString(), currentDownloadingItem)
                        }
                    }
                } else {
                    // Items with none of the site flags set are only logged; nothing is downloaded
                    // and no end handler runs.
                    showLog("Downloading from this website yet not implemented ${currentDownloadingItem.website}")
                }
            }
        } else {
            showLog("Service intent is null")
        }
    }


    /**
     * The name keeps only letters, digits and spaces, then the quality and content type are added.
     * Example: name "My: Clip!", quality "720p" and contentType "mp4" give "My Clip 720p.mp4". Two
     * items with the same cleaned name, quality and type share one file.
     */
    fun getVideoFile(finalItem: DownloadQueue, targetDirectory: File): File {
        var fileName = finalItem.name
        try {
            fileName = fileName.filter { it.isLetterOrDigit() || it == ' ' }
        } catch (ex: Exception) {
        }
        return File(targetDirectory, "$fileName ${finalItem.quality}.${finalItem.contentType}")
    }

    /** The fragment count file: the video file's name plus ".dat", in the cache directory. */
    fun getProgressFile(finalItem: DownloadQueue) =
        File(cacheDir, "${getVideoFile(finalItem, cacheDir).name}.dat")

    /**
     * Replaces every "FRAGMENT" in the URL with the 1-based fragment number. For example, a
     * currentCount of 2 gives "frag(3)".
     */
    fun getNextChunk(currentCount: Long, finalItem: DownloadQueue): String {
        val currentChunk = "frag(${currentCount + 1})"
        return Regex("FRAGMENT").replace(finalItem.downloadUrl, currentChunk)
    }

    /**
     * The end handlers follow roughly the same steps: clear the repository's in-progress entry
     * (pause does not), remove the URL from downloading so the loops stop, post the end
     * notification a second later, and leave the foreground state. The toast is switched to
     * Dispatchers.Main because this is called from the Default-dispatcher coroutine.
     * stopForeground(false) keeps the notification on screen.
     */
    suspend fun showDownloadFailed(from: Int, reason: String, finalItem: DownloadQueue) {
        databaseRepository.cancelInProgress(finalItem.downloadUrl)
        withContext(Dispatchers.Main) {
            showToast(this@DownloadService1, R.string.downloading_failed)
        }
        showLog("Download failed because $reason from $from name")
        downloading.remove(finalItem.downloadUrl)
        // Posted through the main looper after 1000 ms. It reuses notificationId, so it replaces
        // the notification shown last.
        Handler(Looper.getMainLooper()).postDelayed({
            showOtherNotification(finalItem.name, getString(R.string.downloading_failed))
        }, 1000)
        stopForeground(false)
    }

    /**
     * Keeps the repository entry, the video file and the count file, so everything needed to
     * resume stays in place.
     */
    suspend fun showDownloadPaused(from: Int, reason: String, finalItem: DownloadQueue) {
        withContext(Dispatchers.Main) {
            showToast(this@DownloadService1, R.string.downloading_paused)
        }
        showLog("Download paused because $reason from $from name")
        downloading.remove(finalItem.downloadUrl)
        Handler(Looper.getMainLooper()).postDelayed({
            showOtherNotification(finalItem.name, getString(R.string.downloading_paused))
        }, 1000)
        stopForeground(false)
    }

    /**
     * Used when the stream broke off mid-transfer. It works like the failed handler but shows no
     * toast and keeps the partial file. stopForeground(true) removes the current notification, and
     * the failed notification is posted a second later.
     */
    suspend fun removeProgressIfInternetGone(
        from: Int, reason: String, finalItem: DownloadQueue, downloadedFile: File
    ) {
        showLog("Download Remove internet gone because $reason from $from")
        databaseRepository.cancelInProgress(finalItem.downloadUrl)
        downloading.remove(finalItem.downloadUrl)
        Handler(Looper.getMainLooper()).postDelayed({
            showOtherNotification(finalItem.name, getString(R.string.downloading_failed))
        }, 1000)
        stopForeground(true)
    }

    /**
     * The completed row is inserted before the in-progress entry is cleared. The URL is removed
     * from downloading last, which ends the fragment loop.
     */
    suspend fun showDownloadFinished(
        from: Int, reason: String, finalItem: DownloadQueue, downloadedFile: File
    ) {
        showLog("Download finished because $reason from $from")
        withContext(Dispatchers.Main) {
        }
        val completedDownloads = CompletedDownloads(
            0,
            finalItem.downloadUrl,
            finalItem.name,
            finalItem.contentType,
            finalItem.size,
            finalItem.website,
            finalItem.quality,
            downloadedFile.absolutePath
        )
        // The fragment count is only kept to resume, so a finished download drops it.
        getProgressFile(finalItem).delete()
        databaseRepository.insertItemInCompleted(completedDownloads)
        databaseRepository.cancelInProgress(finalItem.downloadUrl)
        downloading.remove(finalItem.downloadUrl)
        Handler(Looper.getMainLooper()).postDelayed({
            showOtherNotification(finalItem.name, getString(R.string.downloading_finished))
        }, 1000)
        stopForeground(false)
    }

    /**
     * Deletes the downloaded video file and its fragment count file. A failed delete is ignored.
     */
    fun showDownloadCancelled(
        from: Int, reason: String, finalItem: DownloadQueue, downloadedFile: File
    ) {
        // This handler is not a suspend function, since it shows no toast and switches no
        // dispatcher. Here stopForeground runs before the delayed notification is posted.
        showLog("Download cancelled because $reason from $from")
        try {
            downloadedFile.delete()
            getProgressFile(finalItem).delete()
        } catch (ex: Exception) {
        }
        databaseRepository.cancelInProgress(finalItem.downloadUrl)
        downloading.remove(finalItem.downloadUrl)
        stopForeground(false)
        Handler(Looper.getMainLooper()).postDelayed({
            showOtherNotification(finalItem.name, getString(R.string.downloading_cancelled))
        }, 1000)
    }

    /**
     * Every message of the download flow is logged under downloadFlowTag.
     */
    fun showLog(message: String) {
        showLogMessage(downloadFlowTag, message)
    }

    /**
     * Only logs. The download coroutines have their own scopes and are not cancelled here.
     */
    override fun onDestroy() {
        super.onDestroy()
        showLog("Service destroyed")
    }

    /**
     * Called when the user removes the app's task; it also only logs.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        showLog("Service destroyed")
    }

    /**
     * The target of every notification's PendingIntent. All of them use request code 0 with this
     * same intent.
     */
    private fun getLibraryIntent(): Intent {
        return Intent(this, MainActivity::class.java)
    }
}
