/*
 * Plays one media item, read from the launching intent, in an ExoPlayer view. For items whose type
 * is "typeWhatsapp" it also offers a button that copies the item's file into a target directory
 * and may record it as a completed download. onCreate fixes the order: it inflates the binding and
 * reads the item first, then builds the player from both, then attaches click listeners. The
 * player is created in onCreate, paused in onPause and released in onDestroy. The visibility of
 * the native layout depends on a remote-config flag at start and on device orientation after a
 * configuration change.
 */
package com.fast.easy.videodownloader.ui.activities

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.browser.whatsappTitle
import com.fast.easy.videodownloader.data.database.CompletedDownloads
import com.fast.easy.videodownloader.data.videoplayer.ItemModel
import com.fast.easy.videodownloader.databinding.SimpleExoLayoutBinding
import com.fast.easy.videodownloader.utils.getExoItem
import com.fast.easy.videodownloader.utils.prepareTargetDirectory
import com.fast.easy.videodownloader.utils.showLogMessage
import com.fast.easy.videodownloader.utils.showToast
import com.fast.easy.videodownloader.utils.typeMp4
import com.fast.easy.videodownloader.utils.whatsappCopyTag
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ts.TsExtractor
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import java.io.File
import java.util.Locale

class VideoPlayerActivity : Base() {

    private lateinit var binding: SimpleExoLayoutBinding
    /**
     * Null when the intent has no "playerItem" extra; every use checks for null first.
     */
    private var item: ItemModel? = null

    private lateinit var trackSelector: DefaultTrackSelector
    /**
     * Both player fields are assigned in initPlayer, so onPause and onDestroy throw if onCreate
     * never got that far.
     */
    private lateinit var player: SimpleExoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initPlayer, which reads both binding and item.
        doInit()
        loadBackInterstatial()
        initPlayer()
        initCLickListeners()
    }

    private fun setOrientation() {
        // After a one-second delay the requested orientation follows the sensor; this is only
        // scheduled when an item exists.
        Handler(mainLooper).postDelayed(
            {
                // Rotation code here
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }, 1000)
    }

    private fun initCLickListeners() {
        // The back icon is looked up by id rather than through binding; onBackPressed here simply
        // finishes.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }
        binding.ivDownload.setOnClickListener {
            // Runs only when both item and its filePath are non-null.
            item?.filePath?.let { path ->
                val src = File(path)
                if (src.exists()) {
                    try {
                        // May return null; that case skips the let block and is reported below.
                        val targetDir: File? = prepareTargetDirectory()
                        targetDir?.let { dstPath ->
                            var exists = false
                            // A missing directory counts as ready only if mkdir or createNewFile
                            // returns true.
                            if (!dstPath.exists()) exists =
                                dstPath.mkdir() || dstPath.createNewFile()
                            else exists = true
                            val fileName = src.name
                            val dstFile = File(dstPath, fileName)
                            if (exists) {
                                // An existing destination is overwritten, and this branch adds no
                                // completed-download record.
                                if (dstFile.exists()) {
                                    showCopyMessage("destination file exists , copying ... ")
                                    showCopyMessage("directory ${dstPath.absolutePath}")
                                    showCopyMessage("directory exists ${dstPath.exists()}")
                                    showCopyMessage("src file ${src.absolutePath}")
                                    showCopyMessage("dst file ${dstFile.absolutePath}")
                                    showCopyMessage("src file exists ${src.exists()}")
                                    showCopyMessage("dst file exists ${dstFile.exists()}")
                                    src.copyTo(dstFile, true)
                                    showToast(this, R.string.downloading_finished)
                                    showCopyMessage("copied successfully 2")
                                } else {
                                    showCopyMessage("destination file not exists , creating ... ")
                                    // createNewFile makes an empty file, so the copyTo below needs
                                    // overwrite=true; with false it would throw because the target
                                    // already exists.
                                    if (dstFile.createNewFile()) {
                                        showCopyMessage("destination file created , copying ... ")
                                        showCopyMessage("directory ${dstPath.absolutePath}")
                                        showCopyMessage("directory exists ${dstPath.exists()}")
                                        showCopyMessage("src file ${src.absolutePath}")
                                        showCopyMessage("dst file ${dstFile.absolutePath}")
                                        showCopyMessage("src file exists ${src.exists()}")
                                        showCopyMessage("dst file exists ${dstFile.exists()}")
                                        src.copyTo(dstFile, true)
                                        showToast(this, R.string.downloading_finished)
                                        // Records the copy with a fixed extension, link type and
                                        // the literal save type "360p".
                                        databaseViewModel.addItemInCompleted(
                                            CompletedDownloads(
                                                sourcePath = src.absolutePath,
                                                fileName = src.name,
                                                fileExtension = typeMp4,
                                                fileLength = src.length(),
                                                linkType = whatsappTitle,
                                                saveType = "360p",
                                                destinationPath = dstFile.absolutePath
                                            )
                                        )
                                        showCopyMessage("copied successfully 1")
                                    } else {
                                        showCopyMessage("copy failed because , could not create destination file... ")
                                        showToast(this, R.string.downloading_failed)
                                    }
                                }

                            } else {
                                showCopyMessage("copy failed because , target directory not exists ... ")
                                showToast(this, R.string.downloading_failed)
                            }
                        }
                        // Reports the null directory that the let block above silently skipped.
                        if (targetDir == null) {
                            showCopyMessage("copy failed because , target directory is null ... ")
                            showToast(this, R.string.downloading_failed)
                        }

                    } catch (e: Exception) {
                        showCopyMessage("copy failed because exception  $e... ")
                        showToast(this, R.string.downloading_failed)
                    }
                } else {
                    showCopyMessage("copy failed because source file not exists ... ")
                    showToast(this, R.string.downloading_failed)
                }
            }

            // When item exists but filePath is null, no message or toast is shown at all.
            if (item == null) {
                showCopyMessage("copy failed because item is null ... ")
                showToast(this, R.string.downloading_failed)
            }
        }
    }

    /**
     * Sends copy diagnostics to the log under whatsappCopyTag.
     */
    private fun showCopyMessage(message: String) {
        showLogMessage(whatsappCopyTag, message)
    }

    private fun initPlayer() {
        initTrackSelector()

        // Widens the window scanned for transport-stream timestamps to 1500 packets, that is 1500
        // × 188 = 282,000 bytes.
        val extractorsFactory = DefaultExtractorsFactory()
            .setTsExtractorTimestampSearchBytes(
                1500 * TsExtractor.TS_PACKET_SIZE
            )

        // Lets extension decoders, if bundled, be used alongside the built-in renderers.
        val renderersFactory: RenderersFactory =
            DefaultRenderersFactory(this).setExtensionRendererMode(
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
            )

        // Depends on initTrackSelector having assigned trackSelector just above.
        player = SimpleExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this, extractorsFactory))
            .build()
        binding.videoView.player = player
        item?.let {
            binding.apply {

                // The download button appears only for this exact item type string.
                if (it.itemType == "typeWhatsapp") {
                    ivDownload.visibility = View.VISIBLE
                } else {
                    ivDownload.visibility = View.GONE
                }

                val title: TextView = findViewById(R.id.tv_title)
                title.text = it.title
                player.setMediaItem(getExoItem(it))
                // playWhenReady is set before prepare, so playback starts as soon as enough media
                // is buffered.
                player.playWhenReady = true
                player.prepare()
                videoView.showController()

                // For portrait videos this is skipped, and the native layout keeps its inflated
                // visibility.
                if (!it.isPortraitVideo(this@VideoPlayerActivity)) {
                    // The remote-config value must equal exactly 1 to show the layout.
                    if (databaseViewModel.databaseRepository.remoteConfig.videoPlayerNative.value == 1) {
                        layoutNative.visibility = View.VISIBLE
                    } else {
                        layoutNative.visibility = View.GONE
                    }

                }



            }
            setOrientation()
        }

    }

    private fun initTrackSelector() {
        // Audio language preference comes from the system locales, not the app's locale.
        trackSelector = DefaultTrackSelector(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val localeList = Resources.getSystem().configuration.locales
            val locales = mutableListOf<String>()
            with(localeList) {
                var i = 0
                // Post-increment walks every locale in preference order, for example [en-US,
                // de-DE] gives ["eng", "deu"].
                while (i < size()) {
                    locales.add(get(i++).isO3Language)
                }
            }
            // With several languages the selector tries them in list order.
            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguages(*locales.toTypedArray()))
        } else {
            val local: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Resources.getSystem().configuration.locales[0]
            } else {
                // Uses the single deprecated locale field on versions below API 24.
                Resources.getSystem().configuration.locale
            }
            trackSelector.setParameters(
                trackSelector
                    .buildUponParameters()
                    .setPreferredAudioLanguage(local.isO3Language)
            )
        }
    }

    private fun doInit() {
        binding = SimpleExoLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Reads the item under the key "playerItem"; the value is null when the extra is absent.
        item = intent.getParcelableExtra("playerItem")
    }

    override fun onPause() {
        super.onPause()
        // Only pauses playback; the player and its media stay prepared.
        player.pause()
    }

    override fun onDestroy() {
        // The player holds codecs, threads and surfaces until it is released.
        player.release()
        // Releases before super, while the view bound to the player still exists.
        super.onDestroy()
    }

    /**
     * Android calls this only when the activity itself declares that it handles configuration
     * changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Unlike initPlayer, this ignores the remote-config flag. A landscape video with the
        // device turned to portrait gives VISIBLE; with the device turned to landscape it gives
        // GONE.
        binding.layoutNative.visibility =
            if (item != null && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && !item!!.isPortraitVideo(this)) View.VISIBLE else View.GONE
    }

    /**
     * Empty; it is called in onCreate between doInit and initPlayer.
     */
    fun loadBackInterstatial() {
    }

    override fun onBackPressed() {
        // Finishes directly without calling super, so no other back handling runs.
        finish()
    }

}
