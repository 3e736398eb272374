/*
 * Runs video downloads as a started foreground service: each start intent carries a DownloadQueue
 * item, whose URL goes into the shared downloading set before a coroutine on Dispatchers.Default
 * fetches it into the target directory. Items flagged as DailyMotion videos are fetched fragment
 * by fragment, with the count of saved fragments kept in a cache file so a later start can resume.
 * Items from the other listed sites are fetched as one stream, resumed with an HTTP Range request
 * from the bytes already on disk. Both loops read the item's status from DatabaseRepository
 * between small reads and hand off to the pause, cancel, finish, failure or internet-gone
 * handlers, each of which removes the URL from downloading and replaces the single notification.
 * createNotificationChannel must run before anything is posted, because it sets the notification
 * manager.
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
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject

class DownloadService3 : Service() {

    /**
     * Set in createNotificationChannel, which onStartCommand calls before any code path that posts
     * a notification.
     */
    private lateinit var manager: NotificationManager
    /**
     * Resolved lazily through Koin on first use. It holds each item's progress row, whose
     * downloadStatus the loops poll to detect pause and cancel.
     */
    private val databaseRepository: DatabaseRepository by inject()
    /**
     * The download URLs this service is fetching. Every end handler removes its own item, and the
     * loops check only their own, so the end of one download stops no other.
     */
    val downloading: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * Every start, including one for a second download while another runs, posts the foreground
     * notification and launches its own coroutine. START_NOT_STICKY means a killed process does
     * not bring the service back, so data left on disk is used only when a new intent for the same
     * item arrives.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        showLog("Service onStartCommand")
        // This must come first because it assigns manager. showProgressNotification and
        // showOtherNotification call manager.notify, and they would fail on an unset lateinit.
        createNotificationChannel()
        // It uses the same notificationId as every later notify call, so progress and end
        // notifications replace this one and do not stack.
        startForeground(
            notificationId, getFirstNotification(intent)
        )
        onHandleIntent(intent)

        return START_NOT_STICKY
    }

    private fun getFirstNotification(intent: Intent?): Notification {

        // From Android 12, a PendingIntent must state its mutability, so FLAG_IMMUTABLE is passed
        // there. Older versions get no flags. The same choice is repeated in both other
        // notification builders.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this, 0, getLibraryIntent(), PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                this, 0, getLibraryIntent(), 0
            )
        }

        // The title falls back to the app name when the intent or its DownloadQueue extra is null.
        val fileName = intent?.getParcelableExtra<DownloadQueue>(currentDownloadItem)?.name
            ?: getString(R.string.app_name)

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(this, notificationChannelId)
                .setContentTitle(fileName)
                .setContentText("Downloading 0%")
                .setSmallIcon(R.drawable.app_icon)
                .setContentIntent(pendingIntent)
                .build()
        } else {
            // Before Android O no channel exists, so the builder takes none, and the title is the
            // app name, not the file name.
            NotificationCompat.Builder(this).setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.app_icon)
                .setContentText("Downloading 0%")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false).build()
        }
    }

    /**
     * Each call first writes progress to the database, then posts the notification. It runs once
     * per fragment in the DailyMotion loop and once per pass of up to 1024 bytes in the other
     * loop. The percentage is derived from the file's current length on disk against item.size.
     */
    fun showProgressNotification(fileName: String, downloadedFile: File, finalItem: DownloadQueue) {

        databaseRepository.updateProgress(finalItem.downloadUrl, downloadedFile)

        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this, 0, getLibraryIntent(), PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                this, 0, getLibraryIntent(), 0
            )
        }

        val percentage = getFormattedPercentage(downloadedFile.length(), finalItem.size)

        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(this, notificationChannelId)
                .setContentTitle(fileName)
                .setContentText(
                    "Downloading $percentage%"
                ).setSmallIcon(R.drawable.app_icon)
                .setContentIntent(pendingIntent)
                .setVibrate(longArrayOf(0)).build()
        } else {
            NotificationCompat.Builder(this).setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.app_icon)
                .setContentText("Downloading $percentage%")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setVibrate(longArrayOf(0)).setAutoCancel(false).build()
        }

        // The same id as the foreground notification, so this updates it in place.
        manager.notify(notificationId, notification)
    }

    /**
     * Used only by the end handlers, through a delayed post on the main looper, to show a final
     * status text under the shared notificationId.
     */
    private fun showOtherNotification(fileName: String, notificationTitle: String) {

        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this, 0, getLibraryIntent(), PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                this, 0, getLibraryIntent(), 0
            )
        }

        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(this, notificationChannelId)
                .setContentTitle(fileName)
                .setContentText(notificationTitle)
                .setSmallIcon(R.drawable.app_icon)
                .setContentIntent(pendingIntent)
                .build()
        } else {
            NotificationCompat.Builder(this).setContentTitle(fileName)
                .setContentText(notificationTitle)
                .setSmallIcon(R.drawable.app_icon).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false).build()
        }

        manager.notify(notificationId, notification)
    }

    private fun createNotificationChannel() {

        // The !! throws if the system returns no NotificationManager.
        manager =
            ContextCompat.getSystemService(this, NotificationManager::class.java)!!

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the channel's notifications without sound. Creating a channel
            // that already exists with this id is harmless, so calling this on every start is
            // fine.
            val serviceChannel = NotificationChannel(
                notificationChannelId, "Foreground Service Channel", NotificationManager.IMPORTANCE_LOW
            )
            manager.createNotificationChannel(serviceChannel)
        }
    }

    private fun onHandleIntent(intent: Intent?) {

        showLog("Service onHandleIntent")
        // This is added on every start so that a job started after an earlier one ended can enter
        // its loops again.
        intent?.getParcelableExtra<DownloadQueue>(currentDownloadItem)?.let { downloading.add(it.downloadUrl) }

        // With a null intent there is no item, so nothing was added to downloading and no
        // coroutine starts. The foreground notification posted in onStartCommand stays.
        if (intent == null) {
            showLog("Service intent is null")
            return
        }

        // A new scope per start, so concurrent downloads run in separate jobs. Inside, cancel
        // refers to this launch's own scope, not to other downloads.
        CoroutineScope(Dispatchers.Default).launch {

            val item = intent.getParcelableExtra<DownloadQueue>(currentDownloadItem)

            val targetDirectory = prepareTargetDirectory()
            if (targetDirectory == null) {
                showLog("Target Directory is null")
                return@launch
            }

            if (item == null) {
                showLog("Download Item is null")
                return@launch
            }

            showCommonLog(
                "url " + item.downloadUrl + "\n name " + item.name + "\n quality " + item.quality + "\n size " + item.size + "\n website " + item.website + "\n",
                33
            )

            // directoryExists becomes true if the path exists or one of the two creation steps
            // succeeds. Both branches below report "Directory not exists" when it stays false.
            var directoryExists = targetDirectory.exists()
            if (!directoryExists) {
                directoryExists = targetDirectory.mkdir()
            }
            if (!directoryExists) {
                directoryExists = targetDirectory.createNewFile()
            }

            // The DailyMotion branch resumes by fragment count. The branch below resumes by byte
            // length of the video file.
            if (item.isDailyMotionVideo) {
                if (directoryExists) {
                    showLog("Directory Exists")

                    // currentCount is the number of fragments already appended to targetFile.
                    // Starting from 0, the first request is for fragment 1.
                    val progressFile = getProgressFile(item)
                    var currentCount: Long = 0
                    val targetFile = getVideoFile(item, targetDirectory)
                    if (progressFile.exists()) {
                        showLog("Progress file exists")
                        val fileIn = FileInputStream(progressFile)
                        val streamIn = DataInputStream(fileIn)
                        // Read the fragment count. An empty file is left by a run stopped
                        // before its first fragment: 0.
                        if (progressFile.length() > 0) currentCount = streamIn.readLong()
                        streamIn.close()
                        fileIn.close()
                    } else {
                        // A failing handler here removes the URL from downloading. The check after
                        // this block then returns because a file is missing.
                        if (!targetFile.exists() && !targetFile.createNewFile()) {
                            showDownloadFailed(2, "Unable to create video file", item)
                        }
                        if (!progressFile.createNewFile()) {
                            showDownloadFailed(3, "Unable to create progress file", item)
                        }
                    }

                    // Downloading goes on only when both files exist.
                    if (!targetFile.exists() || !progressFile.exists()) {
                        return@launch
                    }
                    showLog("Both files exists")

                    // Each pass fetches one fragment. The loop ends only when a pause, cancel,
                    // finish or failure handler removes the item from downloading.
                    while (item.downloadUrl in downloading) {

                        // This shows the bytes saved so far, before the next fragment is fetched.
                        showProgressNotification(item.name, targetFile, item)
                        // For example, with currentCount 2, every "FRAGMENT" in the download URL
                        // becomes "frag(3)".
                        val url = getNextChunk(currentCount, item)
                        // The whole fragment is held in memory and written to disk only once its
                        // stream ends. A pause or cancel mid-fragment therefore leaves no partial
                        // fragment in the file.
                        val bufferByte = ByteArrayOutputStream()
                        try {
                            val ucon = URL(url).openConnection()

                            if (ucon == null) {
                                showLog("Ucon is null")
                                continue
                            } else showLog("Ucon is not null")
                            val inStream = ucon.getInputStream()
                            val inChannel: ReadableByteChannel = Channels.newChannel(inStream)
                            val outChannel: WritableByteChannel =
                                Channels.newChannel(bufferByte)


                            var isComplete = false


                            while (true) {

                                // cancel only marks this coroutine's job as cancelled and does not
                                // by itself leave the loop. Reading goes on until a status break
                                // or the stream end, or until a suspending call such as
                                // withContext throws.
                                if (item.downloadUrl !in downloading) {
                                    showLog("Asked to stop ,returning ")
                                    cancel("Stop Downloading")
                                }

                                // A missing row is treated as still in progress here, unlike the
                                // other branch, which treats it as cancelled.
                                val status: String =
                                    databaseRepository.getProgressItem(item.downloadUrl)?.downloadStatus
                                        ?: "statusProgress"
                                if (status == "statusPause") {
                                    showDownloadPaused(1, item.name, item)
                                    break
                                }
                                if (status == "statusCancelled") {
                                    showDownloadCancelled(1, item.name, item, targetFile)
                                    break
                                }
                                showLog("Going Ahead")

                                // A fresh 1 KB direct buffer per read, so the status check above
                                // runs between every kilobyte.
                                val buffer = ByteBuffer.allocateDirect(1024) // 1 KB buffer
                                val read: Int = inChannel.read(buffer)
                                // A read of -1 means the fragment's stream ended, so the buffered
                                // fragment is complete.
                                if (read == -1) {
                                    isComplete = true
                                    break
                                }
                                // flip sets the limit to the bytes just read and the position to
                                // zero, so write copies exactly those bytes.
                                buffer.flip()
                                outChannel.write(buffer)
                            }
                            // The fragment is appended to the video file first, then the progress
                            // file is truncated and rewritten with the new total. After the third
                            // fragment, for example, it holds 3.
                            if (isComplete) {
                                val fos = FileOutputStream(targetFile, true)
                                fos.write(bufferByte.toByteArray())
                                fos.close()
                                val progressOut = FileOutputStream(progressFile, false)
                                val stream = DataOutputStream(progressOut)
                                currentCount += 1
                                stream.writeLong(currentCount)
                                stream.close()
                                progressOut.close()
                            }
                            // These streams are also closed after a pause or cancel break. The
                            // outer loop then exits because the handler removed the URL from
                            // downloading.
                            inChannel.close()
                            inStream.close()
                            bufferByte.close()
                            showLog("Worked Fine")
                        } catch (e: FileNotFoundException) {
                            showDownloadFinished(
                                3, "Next file missing , so download complete", item, targetFile
                            )
                        } catch (e: Exception) {
                            // Any other error runs the failure handler, which removes the URL and
                            // so ends the outer loop. Saved fragments and the count stay on disk.
                            showDownloadFailed(
                                4, e.toString(), item
                            )
                        }
                    }
                } else {
                    showDownloadFailed(1, "Directory not exists", item)
                    return@launch
                }
            } else {

                // Every one of these sites is fetched as a single URL stream, resumable by byte
                // offset.
                if (item.isFacebookVideo || item.isTwitterVideo || item.isVimeoVideo || item.isInstagramVideo || item.isLikeeVideo || item.isChingariVideo) {

                    try {

                        val url = URL(item.downloadUrl)
                        // openConnection does not connect yet, so request headers can still be set
                        // below before connect.
                        val ucon = url.openConnection()

                        if (directoryExists) {
                            showLog("file name ")
                            val fileToWrite = getVideoFile(item, targetDirectory)

                            showLog("file name " + fileToWrite.absolutePath)
                            var fileCreated = false
                            var fos: FileOutputStream? = null
                            if (fileToWrite.exists()) {
                                // Resume from the bytes already written
                                val length = fileToWrite.length()

                                // For example, with 5000 bytes already written this asks for
                                // "bytes=5000-", the rest of the video from offset 5000.
                                ucon.setRequestProperty("Range", "bytes=$length-")
                                ucon.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ")
                                ucon.setRequestProperty("Accept", "*/*")
                                ucon.connect()

                                // Append mode makes the resumed bytes follow the ones already in
                                // the file. A server that ignores Range answers with no
                                // Content-Range and the whole video, which replaces the file.
                                fos = FileOutputStream(fileToWrite.absolutePath, ucon.getHeaderField("Content-Range") != null)
                                fileCreated = true
                                showLog("Fb video file exists")
                            } else {
                                showLog("Fb video file not exists , Creating ...")
                                // A new empty file is opened in append mode. Appending to an empty
                                // file writes from the start.
                                if (fileToWrite.createNewFile()) {
                                    showLog("File created ")
                                    fileCreated = true
                                    fos = FileOutputStream(fileToWrite.absolutePath, true)
                                } else showLog("File not created ")
                                // No Range header here, so the whole video is requested.
                                ucon.connect()
                            }
                            // Downloading goes on only if the file exists and an output stream
                            // with a channel was opened. If creation failed, fos is null and the
                            // failure handler runs with the two flags in its reason.
                            if (fileCreated && fileToWrite.exists() && fos?.channel != null) {
                                showLog("Fb both files exists ")
                                val inStream = ucon.getInputStream()
                                val inChannel: ReadableByteChannel = Channels.newChannel(inStream)
                                val outChannel = fos.channel

                                // The loop relies on item.size being the full size in bytes, and
                                // it stops once the file on disk reaches it, or the stream ends.
                                while (fileToWrite.length() < item.size) {

                                    // As in the fragment loop, this marks the job cancelled
                                    // without breaking. The status checks below decide when the
                                    // loop stops.
                                    if (item.downloadUrl !in downloading) cancel("Stop Downloading")

                                    showLog("Downloading fb video ...")
                                    // A missing progress row counts as cancelled. The next line
                                    // then deletes the partial file through the cancel handler.
                                    val status: String =
                                        databaseRepository.getProgressItem(item.downloadUrl)?.downloadStatus
                                            ?: "statusCancelled"
                                    when (status) {
                                        "statusPause" -> {
                                            showDownloadPaused(
                                                1, "Downloading paused " + item.name, item
                                            )
                                            break
                                        }
                                        "statusCancelled" -> {
                                            showDownloadCancelled(
                                                1, item.name, item, fileToWrite
                                            )
                                            break
                                        }
                                        else -> {
                                            // outChannel.size() is the current file size, so
                                            // transferFrom writes at the end. A return of 0 means
                                            // the stream gave no more bytes, and the loop stops
                                            // even if item.size was not reached.
                                            showProgressNotification(item.name, fileToWrite, item)
                                            // Each pass moves at most 1024 bytes to the end of the
                                            // file, so the status is read again between small
                                            // transfers.
                                            if (outChannel?.transferFrom(inChannel, outChannel.size(), 1024) == 0L) break
                                        }
                                    }

                                }

                                // Streams are closed before the final status read, so a completed
                                // file is fully flushed when the finish handler records its path.
                                inChannel.close()
                                inStream.close()
                                fos?.flush()
                                fos?.close()
                                outChannel?.close()

                                val statusFinal: String =
                                    databaseRepository.getProgressItem(item.downloadUrl)?.downloadStatus
                                        ?: "statusCancelled"

                                // Pause and cancel (a missing row counts as cancelled) were handled
                                // in the loop; any other final status is a completed download.
                                when (statusFinal) {
                                    "statusPause", "statusCancelled" -> {}
                                    else -> {
                                        // This also runs when transferFrom returned 0 before the
                                        // file reached item.size, as long as the status is neither
                                        // pause nor cancel.
                                        showDownloadFinished(
                                            4, "File Download Complete", item, fileToWrite
                                        )
                                    }
                                }
                            } else showDownloadFailed(
                                6,
                                "OutputStream exists " + (fos?.channel != null) + " or file exists " + fileToWrite.exists(),
                                item
                            )
                        } else showDownloadFailed(5, "Directory not exists", item)
                    } catch (e: Exception) {
                        // Only this exact exception text is treated as lost connectivity. Any
                        // other exception, including one thrown before connecting, is reported as
                        // a failure.
                        if (e.toString() != "java.net.ProtocolException: unexpected end of stream") showDownloadFailed(
                            7, "" + e, item
                        )
                        else {
                            try {
                                // Rebuilt from the same item, so it is the same path the download
                                // was writing to.
                                val targetFile = getVideoFile(item, targetDirectory)
                                removeProgressIfInternetGone(
                                    5, "Internet GOne No more stream found in download link", item,
                                    targetFile
                                )
                            } catch (e: Exception) {
                                // Reached only if building the file or running the internet-gone
                                // handler throws.
                                showDownloadFailed(8, "" + e, item)
                            }
                        }
                    }
                } else showLog("Downloading from this website yet not implemented " + item.website)
            }
        }
    }

    /**
     * The name keeps only letters, digits and spaces, then gets the quality and content type
     * appended. For example, name "My: Clip!", quality "720p" and type "mp4" give "My Clip
     * 720p.mp4". The same item always maps to the same file, which resuming relies on.
     */
    fun getVideoFile(finalItem: DownloadQueue, directory: File): File {

        var name = finalItem.name

        try {
            name = name.filter { it.isLetterOrDigit() || it == ' ' }
        } catch (e: Exception) {
        }

        return File(
            directory, name + " " + finalItem.quality + "." + finalItem.contentType
        )
    }

    /** The fragment count file: the video file's name plus ".dat", in the cache directory. */
    fun getProgressFile(finalItem: DownloadQueue) =
        File(cacheDir, "${getVideoFile(finalItem, cacheDir).name}.dat")

    /**
     * totalChunks is the count already saved, so the next index is one higher. Regex.replace swaps
     * every occurrence of "FRAGMENT". A URL without it is returned unchanged, so each pass fetches
     * the same URL.
     */
    fun getNextChunk(totalChunks: Long, downloadItem: DownloadQueue): String {
        val nextChunk = "frag(" + (totalChunks + 1) + ")"
        return Regex("FRAGMENT").replace(downloadItem.downloadUrl, nextChunk)
    }

    /**
     * This clears the in-progress row and removes the item from downloading so its loops exit. The
     * toast runs on Main because it touches the UI.
     */
    suspend fun showDownloadFailed(from: Int, reason: String, finalItem: DownloadQueue) {
        // The in-progress row is cleared before the URL is removed from downloading. The loop that
        // stops next therefore finds no row for this item.
        databaseRepository.cancelInProgress(finalItem.downloadUrl)
        withContext(Dispatchers.Main) {
            showToast(this@DownloadService3, R.string.downloading_failed)
        }
        showLog("Download failed because $reason from $from name")
        downloading.remove(finalItem.downloadUrl)
        // This runs on the main looper one second later and replaces whatever the notification
        // shows under the shared notificationId, including any progress posted meanwhile.
        Handler(Looper.getMainLooper()).postDelayed({
            showOtherNotification(
                finalItem.name, getString(R.string.downloading_failed)
            )
        }, 1000) // 1000ms (1 second) delay

        // false keeps the notification visible while the service leaves the foreground state. The
        // service itself is not stopped here.
        stopForeground(false)
    }

    /**
     * Unlike the other end handlers, this leaves the database row and the files as they are. A
     * later start can resume from the fragment count or the file length.
     */
    suspend fun showDownloadPaused(from: Int, reason: String, finalItem: DownloadQueue) {
        withContext(Dispatchers.Main) {
            showToast(this@DownloadService3, R.string.downloading_paused)
        }
        showLog("Download paused because $reason from $from name")
        downloading.remove(finalItem.downloadUrl)
        Handler(Looper.getMainLooper()).postDelayed({
            showOtherNotification(
                finalItem.name, getString(R.string.downloading_paused)
            )
        }, 1000) // 1000ms (1 second) delay
        stopForeground(false)
    }

    /**
     * Like the failure handler, but with no toast, and stopForeground(true) removes the current
     * notification. The delayed post one second later shows a failed notification again under the
     * same id.
     */
    suspend fun removeProgressIfInternetGone(
        from: Int, reason: String, finalItem: DownloadQueue, file: File
    ) {
        showLog("Download Remove internet gone because $reason from $from")
        databaseRepository.cancelInProgress(finalItem.downloadUrl)
        downloading.remove(finalItem.downloadUrl)
        Handler(Looper.getMainLooper()).postDelayed({
            showOtherNotification(
                finalItem.name, getString(R.string.downloading_failed)
            )
        }, 1000) // 1000ms (1 second) delay
        stopForeground(true)
    }

    /**
     * Called from both branches after a successful end. The video file is kept and its path is
     * recorded in the completed list.
     */
    suspend fun showDownloadFinished(from: Int, reason: String, finalItem: DownloadQueue, file: File) {
        showLog("Download finished because $reason from $from")
        withContext(Dispatchers.Main) {
        }
        // Every field comes from the queue item except the path, which is the file actually
        // written.
        val item = CompletedDownloads(
            0,
            finalItem.downloadUrl,
            finalItem.name,
            finalItem.contentType,
            finalItem.size,
            finalItem.website,
            finalItem.quality,
            file.absolutePath
        )

        // The fragment count is only kept to resume, so a finished download drops it.
        getProgressFile(finalItem).delete()
        // The completed entry is inserted before the in-progress row is cleared.
        databaseRepository.insertItemInCompleted(item)
        databaseRepository.cancelInProgress(finalItem.downloadUrl)

        // Removing the URL ends the fragment loop, which is still running when this is called from
        // its catch block.
        downloading.remove(finalItem.downloadUrl)

        Handler(Looper.getMainLooper()).postDelayed({
            showOtherNotification(
                finalItem.name, getString(R.string.downloading_finished)
            )
        }, 1000) // 1000ms (1 second) delay

        // The final notification stays visible after the service leaves the foreground.
        stopForeground(false)
    }

    /**
     * Every log line in this class goes through the shared download-flow tag.
     */
    fun showLog(message: String) {
        showLogMessage(downloadFlowTag, message)
    }

    /**
     * This only logs. Download coroutines started in onHandleIntent are not cancelled here.
     */
    override fun onDestroy() {
        super.onDestroy()
        showLog("Service destroyed")
    }

    /**
     * This also only logs. Running downloads and their notification are left as they are.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        showLog("Service destroyed")
    }

    /**
     * Every notification's content intent opens MainActivity through this.
     */
    private fun getLibraryIntent(): Intent = Intent(this, MainActivity::class.java)

    /**
     * Not suspend, so the loops call it directly without switching threads. The partial video file
     * is passed in and deleted, so a later start begins from nothing.
     */
    fun showDownloadCancelled(
        from: Int, reason: String, finalItem: DownloadQueue, file: File
    ) {
        showLog("Download cancelled because $reason from $from")

        try {
            // The partial file and its fragment count are deleted on cancel. The results of
            // delete are not checked.
            file.delete()
            getProgressFile(finalItem).delete()
        } catch (e: Exception) {
        }
        // Clearing the row before removing the URL means a later start for the same item finds no
        // in-progress row.
        databaseRepository.cancelInProgress(finalItem.downloadUrl)

        downloading.remove(finalItem.downloadUrl)

        Handler(Looper.getMainLooper()).postDelayed({
            showOtherNotification(
                finalItem.name, getString(R.string.downloading_cancelled)
            )
        }, 1000) // 1000ms (1 second) delay

        stopForeground(false)
    }

    /**
     * Binding is not supported, so the service is used only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
