/*
 * Shows the device's videos as a list or a two-column grid, lets the user play, share or delete
 * them, and arranges a native ad card and a download ad layout around the results. On resume the
 * fragment asks the shared FilesViewModel for videos. The view model then reports a status string
 * and a video list through LiveData: initObserver turns the status into one of five screen states
 * and pushes the list into both adaptors. Taps in either adaptor come back as action strings and
 * are routed to playback, sharing or deletion. mList, currentVideoModel and the performAction gate
 * are shared by both adaptors and the result launchers, and doInit must build the adaptors before
 * initObserver can deliver a list.
 */
package com.fast.easy.videodownloader.ui.fragments

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.ads.AdUtils
import com.fast.easy.videodownloader.ads.MaxNativeAd
import com.fast.easy.videodownloader.browser.IBackPressed
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.data.videoplayer.FilesViewModel
import com.fast.easy.videodownloader.data.videoplayer.ItemModel
import com.fast.easy.videodownloader.data.videoplayer.PlayerModel
import com.fast.easy.videodownloader.data.videoplayer.openVideoPlayer
import com.fast.easy.videodownloader.data.videoplayer.shareMedia
import com.fast.easy.videodownloader.databinding.FragmentPlayerBinding
import com.fast.easy.videodownloader.ui.activities.Base
import com.fast.easy.videodownloader.ui.activities.MainActivity
import com.fast.easy.videodownloader.ui.adaptors.FilesAdaptor
import com.fast.easy.videodownloader.ui.adaptors.FilesAdaptorGrid
import com.fast.easy.videodownloader.ui.dialogs.DeleteDialog
import com.fast.easy.videodownloader.ui.dialogs.SimpleDialog
import com.fast.easy.videodownloader.utils.TAG
import com.fast.easy.videodownloader.utils.isOnline
import com.fast.easy.videodownloader.utils.MyFileUtils
import com.fast.easy.videodownloader.utils.removeMedia

import java.io.File

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class PlayerFragment : Fragment() {

    /**
     * Set in onCreateView; every method that touches a view reads it, so none of them may run
     * before the view exists.
     */
    private lateinit var binding: FragmentPlayerBinding

    /**
     * This class never assigns it; hideLoadingDialog dismisses it only when it is non-null and the
     * activity is not finishing.
     */
    var mdialog: Dialog? = null

    /**
     * Koin's sharedViewModel scopes both view models to the host activity, so other fragments of
     * that activity see the same instances and the same haveVideos flag.
     */
    private val filesViewModel: FilesViewModel by sharedViewModel()
    val dataBaseViewModel: DatabaseViewModel by sharedViewModel()

    private lateinit var filesAdaptor: FilesAdaptor
    private lateinit var filesAdaptorGrid: FilesAdaptorGrid

    /**
     * One-second gate shared by share and delete in both adaptors: the first tap clears it and a
     * posted runnable sets it back after 1000 ms, so any second share or delete tap within that
     * second, on any item, is ignored.
     */
    private var performAction = true

    /**
     * Item whose deletion waits on the system dialog from Android R up; intentResult removes this
     * item from mList on success, and a newer delete tap replaces it.
     */
    private var currentVideoModel: PlayerModel? = null

    /**
     * The allVideos observer assigns the emitted list object itself, not a copy, so removals made
     * here change that same object.
     */
    private var mList = ArrayList<PlayerModel>()
    /**
     * Both the cast and requireActivity throw if the fragment is detached or hosted by another
     * activity.
     */
    private val mainActivity: MainActivity
        get() = requireActivity() as MainActivity

    /**
     * Reads and writes the activity's preferences on every access with no cached copy; true
     * selects the list and false the grid in adjustListLayout.
     */
    private var listValue: Boolean
        get() = mainActivity.sharedPreferences.listLayoutValue
        set(value) {
            mainActivity.sharedPreferences.listLayoutValue = value
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passing false leaves the root unattached, because the fragment manager adds it to the
        // container itself.
        binding = FragmentPlayerBinding.inflate(layoutInflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adaptors must exist before initObserver runs, since a LiveData that already holds a
        // value delivers it at once to the new observer, and that observer calls updateList on
        // both adaptors.
        doInit()
        initObserver()
        initClickListeners()
        initLoadingAd()

        AdUtils.adLog(this, "PlayerFragment->onViewCreated")
    }


    fun hideLoadingDialog() {
        // Dismissing is skipped while the activity is finishing.
        val isActivityFinished = activity?.isFinishing!!
        if (isActivityFinished.not()) mdialog?.dismiss()
    }

    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)
        // Logs which way the visibility changed so that ad events can be matched to this fragment
        // being shown or hidden.
        AdUtils.adLog(this,
            if (!visible) "PlayerFragment->setMenuVisibility(false)"
            else "PlayerFragment->setMenuVisibility(true)"
        )
    }

    private fun getAllVideos() {
        // Nothing is loaded while detached. The lambda is the view model's callback, and here it
        // starts the permission request.
        context?.let { fragmentContext ->
            filesViewModel.getVideos(fragmentContext) {
                requestReadPermission()
            }
        }
    }

    private fun initClickListeners() {
        binding.ivBack.setOnClickListener {
            mainActivity.onBackPressed()
        }
        // The button is visible only in showNoPermissionUi, and it retries the same load with the
        // same permission callback as getAllVideos.
        binding.btnAllow.setOnClickListener {
            filesViewModel.getVideos(requireContext()) {
                requestReadPermission()
            }
        }
        binding.ivList.setOnClickListener {
            // The new value is stored in preferences first, and the visible RecyclerView is then
            // swapped to match.
            listValue = !listValue
            adjustListLayout(listValue)
        }
    }

    private fun initObserver() {
        // Any status string not listed, and a null status, leave the screen unchanged.
        filesViewModel.status.observe(viewLifecycleOwner) { status ->
            status?.let {
                when (it) {
                    "statusRequesting" -> showProgressUi()
                    "statusError" -> showErrorUi()
                    "statusSuccess" -> showSuccessUi()
                    "statusPermissionError" -> showNoPermissionUi()
                    "statusSuccessSize1" -> showSuccessUiSize1()
                }
            }
        }

        filesViewModel.allVideos.observe(viewLifecycleOwner) { list ->
            list?.let {
                // An empty list is ignored, so both adaptors keep whatever they showed before.
                if (it.isNotEmpty()) {
                    mList = it
                    filesAdaptor.updateList(mList)
                    // The getter of updateBottomNativeCallback builds a new object on every access
                    // and never returns null, so the !! always succeeds.
                    filesAdaptorGrid.updateList(
                        binding.ivBack.context,
                        mList,
                        didUpdateCompleted = updateBottomNativeCallback!!
                    )
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the flag makes the next onResume load the videos again, and it lets
        // resultLauncher reload after a return from settings.
        filesViewModel.haveVideos = false
    }

    private fun doInit() {
        // The list adaptor reports the tapped item, its position and an action string; unknown
        // actions fall through to the empty else branch.
        filesAdaptor = FilesAdaptor(requireContext(), dataBaseViewModel) { item, i, action ->
            when (action) {
                "actionPlay" -> {
                    context?.let {
                        // Offline the item plays at once. Online, with the remote flag at 1, it plays
                        // through the host's ad step. The grid adaptor plays at once in every case.
                        if (isOnline(it)) {
                            // The remote-config value is read at tap time, so a change in the
                            // config affects the next tap without rebuilding the adaptor.
                            if (dataBaseViewModel.databaseRepository.remoteConfig.videoPlayerClickInterstatial.value == 1) {
                                // With the click interstitial enabled playback follows the ad step
                                (it as Base).playVideoAfterAd {
                                    openVideoPlayer(
                                        itemModel = ItemModel(
                                            name = item.name,
                                            path = item.realPath,
                                            type = "typePlayer"
                                        ), context = it
                                    )
                                }
                            } else {
                                openVideoPlayer(
                                    itemModel = ItemModel(
                                        name = item.name,
                                        path = item.realPath,
                                        type = "typePlayer"
                                    ), context = it
                                )
                            }
                        } else {
                            openVideoPlayer(
                                itemModel = ItemModel(
                                    name = item.name,
                                    path = item.realPath,
                                    type = "typePlayer"
                                ), context = it
                            )
                        }
                    }
                }

                "actionShare" -> {
                    context?.let {
                        if (performAction) {
                            performAction = false
                            // The runnable goes to the activity's main looper, so the gate reopens
                            // on the UI thread; the cast throws if the context is not an Activity.
                            Handler((it as Activity).mainLooper).postDelayed({ performAction = true }, 1000)
                            shareMedia(it, item.realPath)
                        }
                    }
                }

                "actionDelete" -> {
                    context?.let {
                        if (performAction) {
                            performAction = false
                            Handler((it as Activity).mainLooper).postDelayed({ performAction = true }, 1000)
                            currentVideoModel = item
                            // From Android R (API 30) deletion needs user consent through an
                            // IntentSender launched with intentResult. Older versions confirm with
                            // DeleteDialog and delete the file directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                MyFileUtils(it).deleteMediaBulk(it, listOf(item), intentResult)
                            } else {
                                // Inside onResult, `it` is the callback's own nullable
                                // argument, not the context. Its realPath is what gets deleted.
                                val dialog =
                                    DeleteDialog(
                                        binding.btnAllow.context, item, onResult = {
                                            deleteVideoBelow11(it?.realPath, i, item)
                                        }
                                    )
                                dialog.show()
                            }
                        }
                    }
                }

                else -> {}
            }
        }
        binding.rvFiles.adapter = filesAdaptor

        // Uses the same share and delete handling as the list adaptor; only play skips the ad
        // step.
        filesAdaptorGrid =
            FilesAdaptorGrid(
                requireContext(), dataBaseViewModel
            ) { item, i, action ->
                when (action) {
                    "actionPlay" -> {
                        context?.let {
                            openVideoPlayer(
                                itemModel = ItemModel(
                                    name = item.name,
                                    path = item.realPath,
                                    type = "typePlayer"
                                ), context = it
                            )
                        }
                    }

                    "actionShare" -> {
                        context?.let {
                            if (performAction) {
                                performAction = false
                                Handler((it as Activity).mainLooper).postDelayed({ performAction = true }, 1000)
                                shareMedia(it, item.realPath)
                            }
                        }
                    }

                    "actionDelete" -> {
                        context?.let {
                            if (performAction) {
                                performAction = false
                                Handler((it as Activity).mainLooper).postDelayed({ performAction = true }, 1000)
                                currentVideoModel = item
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    MyFileUtils(it).deleteMediaBulk(it, listOf(item), intentResult)
                                } else {
                                    val dialog = DeleteDialog(binding.btnAllow.context, item,
                                        onResult = {
                                            deleteVideoBelow11(it?.realPath, i, item)
                                        })
                                    dialog.show()
                                }
                            }
                        }
                    }

                    else -> {}
                }
            }

        binding.rvFilesGrid.apply {
            // Two spans per row: an item whose view type is the grid_ad_holder layout spans 2 and
            // fills a whole row, and each video spans 1. For example an ad at position 4 takes the
            // third row by itself, between videos 2–3 and 5–6.
            val grid = GridLayoutManager(requireContext(), 2)
            grid.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int =
                    if (filesAdaptorGrid.getItemViewType(position) == R.layout.grid_ad_holder)
                        2 else 1

            }
            layoutManager = grid
        }
        binding.rvFilesGrid.adapter = filesAdaptorGrid
    }


    fun deleteVideoBelow11(path: String?, i: Int, selectedItem: PlayerModel) {
        // toString turns a null path into File("null"), resolved against the working directory; if
        // no such file exists, the "File not exist" toast is shown and nothing else changes.
        val fileToDelete = File(path.toString())

        if (fileToDelete.exists()) {
            val isDeleted: Boolean = fileToDelete.delete()

            if (isDeleted) {
                // Runs only after File.delete returned true, so a failed delete leaves the list
                // and both adaptors untouched.
                binding.btnAllow.context.removeMedia(fileToDelete)
                // The item is removed by equality with selectedItem.
                mList.remove(selectedItem)
                filesAdaptor.updateList(mList)
                filesAdaptorGrid.updateList(
                    binding.ivBack.context,
                    mList,
                    didUpdateCompleted = updateBottomNativeCallback!!
                )

                // More than three items left: online, the native card is hidden and the download
                // ad layout is shown. Offline, the card goes INVISIBLE, which keeps its space, and
                // the download layout is hidden. For example 5 items minus one leaves 4, so the
                // download layout is shown; 4 minus one leaves 3, so the native card is shown
                // online.
                if (mList.size > 3) {
                    if (isOnline(binding.ivBack.context)) {
                        setLayoutNativeVisibility(binding.layoutNative, View.GONE)
                        binding.downloadAdLayout.visibility = View.VISIBLE
                    } else {
                        setLayoutNativeVisibility(binding.layoutNative, View.INVISIBLE)
                        binding.downloadAdLayout.visibility = View.GONE
                    }
                } else {
                    if (isOnline(binding.ivBack.context)) {
                        setLayoutNativeVisibility(binding.layoutNative, View.VISIBLE)
                        binding.downloadAdLayout.visibility = View.GONE
                    } else {
                        setLayoutNativeVisibility(binding.layoutNative, View.INVISIBLE)
                        binding.downloadAdLayout.visibility = View.GONE
                    }
                }

                Toast.makeText(binding.btnAllow.context, "deleted", Toast.LENGTH_SHORT).show()

            } else {
                Toast.makeText(binding.btnAllow.context, "Not deleted", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(binding.btnAllow.context, "File not exist", Toast.LENGTH_SHORT).show()

        }
    }

    private fun adjustListLayout(listValue: Boolean) {
        if (listValue) {
            // In list mode the icon shows the grid drawable, the target of the next tap, and the
            // reverse holds in grid mode.
            binding.ivList.setImageResource(R.drawable.ic_grid)
            binding.rvFilesGrid.visibility = View.GONE
            binding.rvFiles.visibility = View.VISIBLE
        } else {
            binding.ivList.setImageResource(R.drawable.ic_list)
            binding.rvFilesGrid.visibility = View.VISIBLE
            binding.rvFiles.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        Log.e(TAG, "onResume: OnResume Player Fragment called ")

        // Reapplies the stored layout on each resume, so a change made while away is picked up.
        adjustListLayout(listValue)

        if (isOnline(binding.ivBack.context)) {
            loadListNativeAd()
        } else {
            // Offline the card is hidden.
            setLayoutNativeVisibility(binding.layoutNative, View.GONE)
        }
        // onPause always clears haveVideos, so a resume after a pause reloads unless something
        // sets the flag true in between.
        if (!filesViewModel.haveVideos) getAllVideos()

        try {
            // Back from this screen calls goToHome on the activity. Any exception while installing
            // the handler is swallowed, and then the previous handler stays in place.
            if (requireActivity() is MainActivity) {
                val activity = requireActivity() as MainActivity
                activity.iBackPressed = (object : IBackPressed {
                    override fun onBackPressed() {
                        activity.goToHome()
                    }

                })
            }
        } catch (e1: Exception) {

        }
    }

    /**
     * Loading state: only the progress animation and its text are shown, and the native card is
     * hidden without any ad request.
     */
    private fun showProgressUi() {
        binding.ivNoData.visibility = View.GONE
        binding.tvNoData.visibility = View.GONE
        binding.layoutRv.visibility = View.GONE
        binding.animProgress.visibility = View.VISIBLE
        binding.tvProgress.visibility = View.VISIBLE
        setLayoutNativeVisibility(binding.layoutNative, View.GONE)
        binding.btnAllow.visibility = View.GONE
    }

    /**
     * No-videos state. The download ad layout is left as it was, and the native card is visible
     * online or INVISIBLE offline.
     */
    private fun showErrorUi() {
        binding.ivNoData.visibility = View.VISIBLE
        binding.tvNoData.visibility = View.VISIBLE
        binding.tvNoData.text = getString(R.string.no_videos_found)
        binding.layoutRv.visibility = View.GONE
        binding.animProgress.visibility = View.GONE
        binding.tvProgress.visibility = View.GONE
        if (isOnline(binding.ivBack.context)) {
            setLayoutNativeVisibility(binding.layoutNative, View.VISIBLE)
        } else {
            setLayoutNativeVisibility(binding.layoutNative, View.INVISIBLE)
        }
        binding.btnAllow.visibility = View.GONE
    }

    /**
     * Success with several videos: the download ad layout takes the place of the native card.
     */
    private fun showSuccessUi() {
        binding.ivNoData.visibility = View.GONE
        binding.tvNoData.visibility = View.GONE
        binding.layoutRv.visibility = View.VISIBLE
        binding.animProgress.visibility = View.GONE
        binding.tvProgress.visibility = View.GONE
        binding.btnAllow.visibility = View.GONE
        setLayoutNativeVisibility(binding.layoutNative, View.GONE)
        binding.downloadAdLayout.visibility = View.VISIBLE
    }

    /**
     * Success for a short result: the native card is shown online instead of the download ad
     * layout. Offline both are hidden, the card as INVISIBLE.
     */
    private fun showSuccessUiSize1() {
        binding.ivNoData.visibility = View.GONE
        binding.tvNoData.visibility = View.GONE
        binding.layoutRv.visibility = View.VISIBLE
        binding.animProgress.visibility = View.GONE
        binding.tvProgress.visibility = View.GONE
        binding.btnAllow.visibility = View.GONE
        if (isOnline(binding.ivBack.context)) {
            setLayoutNativeVisibility(binding.layoutNative, View.VISIBLE)
            binding.downloadAdLayout.visibility = View.GONE
        } else {
            setLayoutNativeVisibility(binding.layoutNative, View.INVISIBLE)
            binding.downloadAdLayout.visibility = View.GONE
        }
    }

    /**
     * Same layout as the error state, but with the permission text and the Allow button, which
     * retries the load.
     */
    private fun showNoPermissionUi() {
        binding.ivNoData.visibility = View.VISIBLE
        binding.tvNoData.visibility = View.VISIBLE
        binding.tvNoData.text = getString(R.string.storage_permission_required)
        binding.layoutRv.visibility = View.GONE
        binding.animProgress.visibility = View.GONE
        binding.tvProgress.visibility = View.GONE
        binding.btnAllow.visibility = View.VISIBLE
        if (isOnline(binding.ivBack.context)) {
            setLayoutNativeVisibility(binding.layoutNative, View.VISIBLE)
        } else {
            setLayoutNativeVisibility(binding.layoutNative, View.INVISIBLE)
        }
    }

    /**
     * Launchers must be registered before the fragment is created, which is why they are property
     * initializers and not created inside a click.
     */
    private val intentResult =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            Log.e("DELETE11", "onActivityResult: -> $it")
            // Only RESULT_OK changes anything; a cancelled dialog leaves mList, the adaptors and
            // currentVideoModel as they were. The toast is shown even when currentVideoModel is
            // null.
            if (it?.resultCode == Activity.RESULT_OK) {
                currentVideoModel?.let {
                    mList.remove(it)
                    filesAdaptor.updateList(mList)
                    filesAdaptorGrid.updateList(
                        binding.ivBack.context,
                        mList,
                        didUpdateCompleted = updateBottomNativeCallback!!
                    )

                    // Uses the same more-than-three thresholds as deleteVideoBelow11, so both
                    // delete paths leave the ad areas in the same state.
                    if (mList.size > 3) {
                        if (isOnline(binding.ivBack.context)) {
                            setLayoutNativeVisibility(binding.layoutNative, View.GONE)
                            binding.downloadAdLayout.visibility = View.VISIBLE
                        } else {
                            setLayoutNativeVisibility(binding.layoutNative, View.INVISIBLE)
                            binding.downloadAdLayout.visibility = View.GONE
                        }
                    } else {
                        if (isOnline(binding.ivBack.context)) {
                            setLayoutNativeVisibility(binding.layoutNative, View.VISIBLE)
                            binding.downloadAdLayout.visibility = View.GONE
                        } else {
                            setLayoutNativeVisibility(binding.layoutNative, View.INVISIBLE)
                            binding.downloadAdLayout.visibility = View.GONE
                        }
                    }
                }
                Toast.makeText(
                    binding.btnAllow.context,
                    "Video deleted successfully",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    private fun requestReadPermission() {
        // The error UI is shown first, so the screen is not stuck on the progress state while the
        // system dialog is open; the result goes to permissionLauncher.
        showErrorUi()
        permissionLauncher.launch(
            arrayOf(
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )
    }

    private fun requestReadPermissionAgain() {
        // The result of this request goes to retryPermissionLauncher, which only reloads and shows
        // the error UI, so the rationale and settings dialogs come up at most once per chain.
        showErrorUi()
        retryPermissionLauncher.launch(
            arrayOf(
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )
    }

    private val retryPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The reload's callback only shows the error UI and does not ask again.
            filesViewModel.getVideos(requireContext()) {
                showErrorUi()
            }
        }

    /**
     * After the system result the videos are loaded again. If a rationale for
     * READ_EXTERNAL_STORAGE may still be shown, a dialog offers a second request through
     * retryPermissionLauncher. Otherwise, which includes a permanent denial, the dialog leads to this
     * app's settings page. Below Android M neither dialog is shown.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            filesViewModel.getVideos(requireContext()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The dialogs are built only inside the view model's callback, so a load that
                    // succeeds after the grant shows none of them.
                    when (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        true -> SimpleDialog(
                            requireContext(),
                            getString(R.string.read_permission_needed),
                            getString(R.string.allow),
                            getString(R.string.deny)
                        ).apply {
                            setPositiveAction {
                                dismiss()
                                requestReadPermissionAgain()
                            }
                            show()
                        }

                        false -> SimpleDialog(
                            requireContext(),
                            getString(R.string.allow_permission_from_settings),
                            getString(R.string.settings),
                            getString(R.string.cancel)
                        ).apply {
                            setPositiveAction {
                                dismiss()
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                // The package URI makes the settings screen open on this app's own
                                // details page; its result arrives in resultLauncher.
                                intent.data = Uri.fromParts("package", requireActivity().packageName, null)
                                resultLauncher.launch(intent)
                            }
                            show()
                        }
                    }
                }
            }
        }

    /**
     * The result code is ignored, because the user may have granted the permission or not; the
     * reload happens only if videos are not already marked as loaded.
     */
    val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (!filesViewModel.haveVideos) {
            filesViewModel.getVideos(requireContext()) {
                showErrorUi()
            }
        }
    }

    private fun loadListNativeAd() {
    }

    /**
     * Called by the grid adaptor with the item count after each update. More than 2 hides the
     * native card and destroys any MaxNativeAd stored in its tag; 2 or fewer shows the card and
     * fills it from cache if it is empty. For example a size of 3 hides the card and a size of 2
     * shows it. Inside the object, this refers to the function object, not to the fragment.
     */
    val updateBottomNativeCallback: ((Int) -> Unit)?
        get() = object : (Int) -> Unit {
            override fun invoke(size: Int) {
                val layoutNative = binding.layoutNative

                AdUtils.adLog(this, "PlayerFragment-> updateList\$default -> size: $size")
                if (size > 2) {
                    // Visibility is set directly here, not through setLayoutNativeVisibility, so
                    // the cache check runs only in the else branch below.
                    layoutNative.visibility = View.GONE
                    if (AdUtils.isExistMaxNativeAd(layoutNative)) {
                        // The ad object is read back from the view tag under NATIVE_AD_TAG_KEY;
                        // the type check skips destroy for any other tag value.
                        val ad = layoutNative.getTag(AdUtils.NATIVE_AD_TAG_KEY)
                        if (ad is MaxNativeAd) {
                            ad.destroy()
                        }
                    }

                    AdUtils.adLog(this, "PlayerFragment->updateList\$default")
                } else {

                    layoutNative.visibility = View.VISIBLE

                    if (AdUtils.isExistMaxNativeAd(layoutNative)) {
                        AdUtils.adLog(
                            this,
                            "PlayerFragment: bottomAdLayout-> nativeAdContainer has already ads"
                        )
                    } else {
                        // loadAllAd starts only when showNativeAdIfCached returns true, the same
                        // rule that setLayoutNativeVisibility keeps.
                        if (AdUtils.showNativeAdIfCached(layoutNative)) {
                            AdUtils.loadAllAd(layoutNative.context as Activity)
                        }

                        AdUtils.adLog(
                            this,
                            "PlayerFragment: try show ad if cached."
                        )

                        AdUtils.adLog(this, "PlayerFragment->updateList\$default")
                    }
                }

            }

        }

    fun initLoadingAd() {
    }


    /**
     * Every requested visibility is applied. If the card is shown, holds no ad and
     * showNativeAdIfCached returns true, loadAllAd is started. The card's context must be an
     * Activity or the cast throws.
     */
    fun setLayoutNativeVisibility(layoutNative: CardView, showVisibility: Int) {
        layoutNative.visibility = showVisibility
        if (showVisibility == View.VISIBLE) {
            // A card that already holds an ad keeps it, and no new request is made.
            if (!AdUtils.isExistMaxNativeAd(layoutNative)) {
                if (AdUtils.showNativeAdIfCached(layoutNative)) {
                    AdUtils.loadAllAd(layoutNative.context as Activity)
                }
            }
        }
    }

}
