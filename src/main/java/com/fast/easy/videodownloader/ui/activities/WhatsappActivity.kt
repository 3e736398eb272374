/*
 * Shows the videos that whatsappViewModel finds, in a list or a two-column grid, and lets the user
 * play, share or delete each one. onCreate builds the views and both adapters, subscribes to the
 * view model's status string and video list, then starts the first load. Each status value
 * switches the screen to one of the show*Ui states, and every new list goes into both adapters.
 * When getVideos runs the follow-up lambda it is given, a permission chain starts: a first
 * request, then either a rationale dialog with one retry or a route to the app settings screen,
 * each step ending in another getVideos call.
 */
package com.fast.easy.videodownloader.ui.activities

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.data.videoplayer.ItemModel
import com.fast.easy.videodownloader.data.videoplayer.PlayerModel
import com.fast.easy.videodownloader.data.videoplayer.openVideoPlayer
import com.fast.easy.videodownloader.data.videoplayer.shareMedia
import com.fast.easy.videodownloader.databinding.ActivityWhatsappBinding
import com.fast.easy.videodownloader.ui.adaptors.FilesAdaptor
import com.fast.easy.videodownloader.ui.adaptors.FilesAdaptorGrid
import com.fast.easy.videodownloader.ui.dialogs.SimpleDialog
import com.fast.easy.videodownloader.utils.showToast
import java.io.File

@Suppress("unused")
class WhatsappActivity : Base() {

    /**
     * Both adapters always get the same list, so switching layouts needs no reload; only the
     * RecyclerView for the current mode is visible.
     */
    private lateinit var filesAdaptor: FilesAdaptor
    private lateinit var filesAdaptorGrid: FilesAdaptorGrid
    private lateinit var binding: ActivityWhatsappBinding
    /**
     * Shared by both adapters' share actions; it stays false for one second after a share starts,
     * so repeated taps in that window are ignored.
     */
    private var performAction = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // doInit must run first: it inflates binding and creates the adapters that the observers
        // and click listeners use, and the ad check below reads binding too.
        doInit()
        initObserver()
        initClickListeners()
        if (databaseViewModel.databaseRepository.remoteConfig.whatsAppScreenNative.value == 1) loadListNativeAd() else binding.layoutNative.visibility = View.GONE
        // The load starts only after the observers are attached, so its status changes drive the
        // UI.
        getAllFiles()
    }

    private fun getAllFiles() {
        // requestReadPermission is the follow-up handed to getVideos, so this first load can start
        // the permission request chain.
        whatsappViewModel.getVideos(this@WhatsappActivity) { requestReadPermission() }
    }

    private fun initClickListeners() {
        binding.ivBack.setOnClickListener {
            onBackPressed()
        }
        // Same call as the first load, so a tap on this button, which is visible only in the
        // no-permission state, can restart the permission request.
        binding.btnAllow.setOnClickListener {
            whatsappViewModel.getVideos(this@WhatsappActivity) {
                requestReadPermission()
            }
        }
        binding.ivList.setOnClickListener {
            // Flipping the persisted flag and then reapplying it keeps the icon, the visible
            // RecyclerView and the saved preference in step.
            listValue = !listValue
            adjustListLayout(listValue)
        }
    }

    private fun initObserver() {
        // A status string not listed here leaves the screen as it is.
        whatsappViewModel.status.observe(this) {
            when (it) {
                "statusRequesting" -> showProgressUi()
                "statusError" -> showErrorUi()
                "statusSuccess" -> showSuccessUi()
                "statusPermissionError" -> showNoPermissionUi()
                "statusSuccessSize1" -> showSuccessUiSize1()
            }
        }
        whatsappViewModel.allVideos.observe(this) {
            // Updating both adapters keeps the hidden layout current as well.
            filesAdaptor.updateList(it, true)
            filesAdaptorGrid.updateList(binding.ivBack.context, it, true)
        }
    }

    private fun doInit() {
        binding = ActivityWhatsappBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Runs before the adapters exist; it only touches binding views, so the saved mode shows
        // right away.
        adjustListLayout(listValue)


        filesAdaptor = FilesAdaptor(this, databaseViewModel) { item: PlayerModel, _, action ->
            when (action) {
                "actionPlay" -> {
                    // The item is tagged "typeWhatsapp" for the player, and the open call is
                    // passed as a lambda to playVideoAfterAd.
                    playVideoAfterAd { openVideoPlayer(ItemModel(item.name, item.realPath, "typeWhatsapp"), this) }
                }

                "actionShare" -> {
                    if (performAction) {
                        performAction = false
                        // Example: taps at 0 ms and 400 ms share once; a tap at 1100 ms shares
                        // again, because the posted reset has run by then.
                        Handler(mainLooper).postDelayed({
                            performAction = true
                        }, 1000)
                        shareMedia(this, item.realPath)
                    }
                }

                "actionDelete" -> {
                    val dialog = SimpleDialog(this, getString(R.string.do_you_want_to_delete_this_item))
                    dialog.setPositiveAction {
                        // An exception from deleteMedia or the steps after it shows delete_failed
                        // instead; if deleteMedia itself throws, dismiss is skipped and the dialog
                        // stays open.
                        try {
                            whatsappViewModel.deleteMedia(item.realPath)
                            dialog.dismiss()
                            showToast(this@WhatsappActivity, R.string.file_deleted)
                            File(item.realPath).delete()
                        } catch (e: Exception) {
                            showToast(this@WhatsappActivity, R.string.delete_failed)
                        }
                    }
                    dialog.show()
                }
            }
        }
        binding.rvFiles.adapter = filesAdaptor


        // Same three actions as the list adapter, using the same share flag, so the two layouts
        // behave alike.
        filesAdaptorGrid = FilesAdaptorGrid(this, databaseViewModel) { item: PlayerModel, _, action ->
            when (action) {
                "actionPlay" -> {
                    playVideoAfterAd { openVideoPlayer(ItemModel(item.name, item.realPath, "typeWhatsapp"), this) }
                }

                "actionShare" -> {
                    if (performAction) {
                        performAction = false
                        Handler(mainLooper).postDelayed({
                            performAction = true
                        }, 1000)
                        shareMedia(this, item.realPath)
                    }

                }

                "actionDelete" -> {
                    val dialog = SimpleDialog(this, getString(R.string.do_you_want_to_delete_this_item))
                    dialog.setPositiveAction {
                        try {
                            whatsappViewModel.deleteMedia(item.realPath)
                            dialog.dismiss()
                            showToast(this@WhatsappActivity, R.string.file_deleted)
                            File(item.realPath).delete()
                        } catch (e: Exception) {
                            showToast(this@WhatsappActivity, R.string.delete_failed)
                        }
                    }
                    dialog.show()
                }
            }
        }

        val gridLayoutManager = GridLayoutManager(this, 2)
        // Ad rows take the full width of the grid
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With 2 spans, an ad row returns 2 and fills its row alone; every other position
                // returns 1, so two videos share a row.
                return if (filesAdaptorGrid.getItemViewType(position) == R.layout.grid_ad_holder) 2 else 1
            }
        }
        binding.rvFilesGrid.layoutManager = gridLayoutManager
        binding.rvFilesGrid.adapter = filesAdaptorGrid
    }

    /**
     * Backed by sharedPreferences rather than a field, so the chosen layout survives restarts and
     * every read returns the stored value.
     */
    private var listValue: Boolean
        get() {
            return sharedPreferences.listLayoutValue
        }
        set(value) {
            sharedPreferences.listLayoutValue = value
        }

    private fun loadListNativeAd() {
    }

    private fun adjustListLayout(listValue: Boolean) {
        // true means list mode; the toggle icon shows the mode a tap would switch to, so list mode
        // shows the grid icon.
        if (listValue) {
            binding.ivList.setImageResource(R.drawable.ic_grid)
            binding.rvFilesGrid.visibility = View.GONE
            binding.rvFiles.visibility = View.VISIBLE
        } else {
            binding.ivList.setImageResource(R.drawable.ic_list)
            binding.rvFilesGrid.visibility = View.VISIBLE
            binding.rvFiles.visibility = View.GONE
        }
    }

    /**
     * Every show*Ui method sets the same group of views, so the state that came before leaves
     * nothing behind.
     */
    private fun showProgressUi() {
        binding.ivNoData.visibility = View.GONE
        binding.tvNoData.visibility = View.GONE
        binding.layoutRv.visibility = View.GONE
        binding.animProgress.visibility = View.VISIBLE
        binding.tvProgress.visibility = View.VISIBLE
        binding.layoutNative.visibility = View.GONE
        binding.btnAllow.visibility = View.GONE
    }

    private fun showErrorUi() {
        binding.ivNoData.visibility = View.VISIBLE
        binding.tvNoData.visibility = View.VISIBLE
        binding.tvNoData.text = getString(R.string.no_videos_found)
        binding.layoutRv.visibility = View.GONE
        binding.animProgress.visibility = View.GONE
        binding.tvProgress.visibility = View.GONE
        // The native layout appears only when the remote config value is exactly 1; any other
        // value hides it.
        if (databaseViewModel.databaseRepository.remoteConfig.whatsAppScreenNative.value == 1) binding.layoutNative.visibility = View.VISIBLE else binding.layoutNative.visibility = View.GONE
        binding.btnAllow.visibility = View.GONE
    }

    private fun showSuccessUi() {
        binding.ivNoData.visibility = View.GONE
        binding.tvNoData.visibility = View.GONE
        binding.layoutRv.visibility = View.VISIBLE
        binding.animProgress.visibility = View.GONE
        binding.tvProgress.visibility = View.GONE
        binding.btnAllow.visibility = View.GONE
        binding.layoutNative.visibility = View.GONE
    }

    /**
     * Same as showSuccessUi, except that the native layout follows the remote config value instead
     * of always being hidden.
     */
    private fun showSuccessUiSize1() {
        binding.ivNoData.visibility = View.GONE
        binding.tvNoData.visibility = View.GONE
        binding.layoutRv.visibility = View.VISIBLE
        binding.animProgress.visibility = View.GONE
        binding.tvProgress.visibility = View.GONE
        binding.btnAllow.visibility = View.GONE
        if (databaseViewModel.databaseRepository.remoteConfig.whatsAppScreenNative.value == 1) binding.layoutNative.visibility = View.VISIBLE else binding.layoutNative.visibility = View.GONE
    }

    /**
     * The Allow button appears only in this state, so the user can restart the permission chain
     * from here.
     */
    private fun showNoPermissionUi() {
        binding.ivNoData.visibility = View.VISIBLE
        binding.tvNoData.visibility = View.VISIBLE
        binding.tvNoData.text = getString(R.string.storage_permission_required)
        binding.layoutRv.visibility = View.GONE
        binding.animProgress.visibility = View.GONE
        binding.tvProgress.visibility = View.GONE
        binding.btnAllow.visibility = View.VISIBLE
        if (databaseViewModel.databaseRepository.remoteConfig.whatsAppScreenNative.value == 1) binding.layoutNative.visibility = View.VISIBLE else binding.layoutNative.visibility = View.GONE
    }

    /**
     * Registered as a field so it exists before the activity starts, as registerForActivityResult
     * requires. Its result is ignored: returning from the settings screen reloads only if nothing
     * has been loaded yet, and the empty follow-up stops further prompts.
     */
    val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (!whatsappViewModel.haveVideos) {
            whatsappViewModel.getVideos(this@WhatsappActivity) {}
        }
    }

    /**
     * The grant result is not read; getVideos runs again, and the dialogs below appear only if it
     * calls the follow-up.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        whatsappViewModel.getVideos(this@WhatsappActivity) {
            // Denied once: ask again; otherwise the permission has to be granted from the app settings
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    val dialog = SimpleDialog(
                        this@WhatsappActivity,
                        getString(R.string.read_permission_needed),
                        getString(R.string.allow),
                        getString(R.string.deny)
                    )
                    dialog.setPositiveAction {
                        dialog.dismiss()
                        // Retries through retryPermissionLauncher, whose follow-up is empty, so a
                        // second refusal ends the chain instead of showing this dialog again.
                        requestReadPermissionAgain()
                    }
                    dialog.show()
                } else {
                    val dialog = SimpleDialog(
                        this@WhatsappActivity,
                        getString(R.string.allow_permission_from_settings),
                        getString(R.string.settings),
                        getString(R.string.cancel)
                    )
                    dialog.setPositiveAction {
                        dialog.dismiss()
                        // The package URI points at this app's details screen; launching it
                        // through resultLauncher makes the return trigger a reload.
                        with(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
                            data = Uri.fromParts("package", packageName, null)
                            resultLauncher.launch(this)
                        }
                    }
                    dialog.show()
                }
            }
        }
    }

    /**
     * Asks for the same permissions as permissionLauncher, but with an empty follow-up, so a
     * refusal here leaves whatever UI the resulting status selects.
     */
    private val retryPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        whatsappViewModel.getVideos(this@WhatsappActivity) {}
    }

    fun requestReadPermission() {
        // Asks for read and write storage in one prompt; the outcome is handled by
        // permissionLauncher's callback.
        permissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    fun requestReadPermissionAgain() {
        // Called only from the rationale dialog's positive action.
        retryPermissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }
}
