/*
 * Shows the completed downloads in one of two views, a linear list or a two-column grid, chosen by
 * a stored preference and fed by the same observed database query. onViewCreated wires the toggle
 * and back buttons and builds both adapters. Each adapter reports taps as an action string that
 * plays, deletes or shares the file. onResume reapplies the saved layout, asks the shared view
 * model to reload completed downloads, installs a back handler that calls goToHome, and sets the
 * native ad area from connectivity and a remote config flag. The observer switches between the
 * empty and main views and the ad areas by list size, then pushes each list into both adapters.
 */
package com.fast.easy.videodownloader.ui.fragments

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.ads.AdUtils
import com.fast.easy.videodownloader.browser.IBackPressed
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.data.videoplayer.ItemModel
import com.fast.easy.videodownloader.data.videoplayer.openVideoPlayer
import com.fast.easy.videodownloader.data.videoplayer.shareMedia
import com.fast.easy.videodownloader.databinding.FragmentDownloadsBinding
import com.fast.easy.videodownloader.ui.activities.Base
import com.fast.easy.videodownloader.ui.activities.MainActivity
import com.fast.easy.videodownloader.ui.adaptors.CompletedAdaptor
import com.fast.easy.videodownloader.ui.adaptors.CompletedAdaptorGrid
import com.fast.easy.videodownloader.ui.dialogs.SimpleDialog
import com.fast.easy.videodownloader.utils.isOnline
import com.fast.easy.videodownloader.utils.showToast
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.io.File

class DownloadsFragment : Fragment() {
    private lateinit var binding: FragmentDownloadsBinding
    /**
     * Koin's sharedViewModel scopes this view model to the host activity, so other fragments of
     * that activity get the same instance.
     */
    internal val databaseViewModel: DatabaseViewModel by sharedViewModel()
    private lateinit var completedAdaptor: CompletedAdaptor
    private lateinit var completedAdaptorGrid: CompletedAdaptorGrid

    // Blocks repeated share taps until the delayed reset runs
    private var performAction = true

    /**
     * requireActivity throws when the fragment is detached, and the cast throws if the host is not
     * a MainActivity.
     */
    private val mainActivity: MainActivity get() = requireActivity() as MainActivity


    /**
     * Kept in the activity's shared preferences so the chosen layout survives leaving the screen;
     * true means the linear list and false the grid, as adjustListLayout reads it.
     */
    private var listValue: Boolean
        get() = mainActivity.sharedPreferences.listLayoutValue
        set(listValue) {
            mainActivity.sharedPreferences.listLayoutValue = listValue
        }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentDownloadsBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initClickListeners()
        getCompletedData()
    }

    private fun initClickListeners() {
        binding.ivBack.setOnClickListener { mainActivity.onBackPressed() }
        // Flips the stored value and applies it at once, so the preference and the visible
        // recycler stay in step.
        binding.ivList.setOnClickListener {
            listValue = !listValue
            adjustListLayout(listValue)
        }
    }

    /**
     * Exactly one recycler is visible at a time; the button icon names the layout that is not
     * showing.
     */
    private fun adjustListLayout(listValue: Boolean) {
        if (listValue) {
            binding.ivList.setImageResource(R.drawable.ic_grid)
            binding.rvCompletedGrid.visibility = View.GONE
            binding.rvCompleted.visibility = View.VISIBLE
        } else {
            binding.ivList.setImageResource(R.drawable.ic_list)
            binding.rvCompletedGrid.visibility = View.VISIBLE
            binding.rvCompleted.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume so the visible recycler matches the stored preference.
        adjustListLayout(listValue)
        databaseViewModel.getAllCompletedDownloads()
        try {
            if (requireActivity() is MainActivity) {
                val activity = requireActivity() as MainActivity
                // Set on each resume, so a back press handled through iBackPressed leads to the
                // home screen.
                activity.iBackPressed = (object : IBackPressed {
                    override fun onBackPressed() {
                        activity.goToHome()
                    }
                })
            }
        } catch (e: Exception) {
        }

        // The native ad area stays invisible when offline or when the remote flag is anything
        // other than 1.
        if (isOnline(binding.ivBack.context)) {
            if (databaseViewModel.databaseRepository.remoteConfig.downloadFragmentNative.value == 1) {
                loadListNativeAd()
            } else {
                AdUtils.setLayoutNativeVisibility(binding.layoutNative, View.INVISIBLE)
            }
        } else {
            AdUtils.setLayoutNativeVisibility(binding.layoutNative, View.INVISIBLE)
        }
    }

    private fun getCompletedData() {
        // The adapter calls back with the item, its position and an action string. "actionPlay"
        // opens the player inside Base.playVideoAfterAd, "actionDelete" asks for confirmation, and
        // any other string shares the file. The play path needs the context to be a Base.
        completedAdaptor =
            CompletedAdaptor(requireContext(), databaseViewModel) { item, position, action ->
                if (action == "actionPlay") {
                    context?.let { ctx ->
                        (ctx as Base).playVideoAfterAd {
                            // Tagged "typeDownloads" so the player receives the item as a
                            // downloaded file.
                            val itemModel = ItemModel(item.name, item.filePath, "typeDownloads")
                            openVideoPlayer(itemModel, ctx)
                        }
                    }
                } else if (action == "actionDelete") {
                    val dialog = SimpleDialog(
                        requireContext(),
                        getString(R.string.do_you_want_to_delete_this_item)
                    )
                    // The file is deleted first; one that stays on disk keeps its row and shows
                    // the failure toast. Then the database row is removed, the dialog closes and
                    // the toast shows. An exception at any step shows the failure toast.
                    dialog.setPositiveAction {
                        try {
                            val file = File(item.filePath)
                            if (!file.delete() && file.exists()) return@setPositiveAction showToast(requireContext(), R.string.delete_failed)
                            // The row is removed by its downloadUrl, not by its file path.
                            databaseViewModel.deleteFromCompleted(item.downloadUrl)
                            dialog.dismiss()
                            showToast(requireContext(), R.string.file_deleted)
                        } catch (e: Exception) {
                            showToast(requireContext(), R.string.delete_failed)
                        }
                    }
                    dialog.show()
                } else {
                    context?.let {
                        // The performAction field is shared by both adapters. A share tap clears
                        // it and posts a reset 1000 ms later. For example, a second tap after 400
                        // ms is dropped, while one after 1100 ms shares again.
                        if (performAction) {
                            performAction = false
                            // Casting the context to Activity gives the main looper, so the reset
                            // runs on the UI thread.
                            Handler((it as Activity).mainLooper)
                                .postDelayed({ performAction = true }, 1000)
                            shareMedia(it, item.filePath)
                        }
                    }
                }
            }

        // Mirrors the list adapter's callback, so play, delete and share behave the same in the
        // grid.
        completedAdaptorGrid =
            CompletedAdaptorGrid(requireContext(), databaseViewModel) { item, position, action ->
                if (action == "actionPlay") {
                    context?.let { ctx ->
                        (ctx as Base).playVideoAfterAd {
                            val itemModel = ItemModel(item.name, item.filePath, "typeDownloads")
                            openVideoPlayer(itemModel, ctx)
                        }
                    }
                } else if (action == "actionDelete") {
                    val dialog = SimpleDialog(
                        requireContext(),
                        getString(R.string.do_you_want_to_delete_this_item)
                    )
                    // Follows the same delete order as the list view: file first, then the
                    // database row, then the dialog and the toast.
                    dialog.setPositiveAction {
                        try {
                            val file = File(item.filePath)
                            if (!file.delete() && file.exists()) return@setPositiveAction showToast(requireContext(), R.string.delete_failed)
                            databaseViewModel.deleteFromCompleted(item.downloadUrl)
                            dialog.dismiss()
                            showToast(requireContext(), R.string.file_deleted)
                        } catch (e: Exception) {
                            showToast(requireContext(), R.string.delete_failed)
                        }
                    }
                    dialog.show()
                } else {
                    context?.let {
                        if (performAction) {
                            performAction = false
                            Handler((it as Activity).mainLooper)
                                .postDelayed({ performAction = true }, 1000)
                            shareMedia(it, item.filePath)
                        }
                    }
                }
            }

        binding.rvCompleted.adapter = completedAdaptor
        binding.rvCompletedGrid.apply {
            // Two spans per row. getSpanSize gives an ad holder row both spans, so an ad fills a
            // whole row while each video takes half.
            val glm = GridLayoutManager(requireContext(), 2)
            glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // The grid adapter's view type is a layout resource id, which is why it is
                    // compared to R.layout.grid_ad_holder.
                    val viewType = completedAdaptorGrid.getItemViewType(position)
                    return if (viewType == R.layout.grid_ad_holder) {
                        2
                    } else {
                        1
                    }
                }
            }
            layoutManager = glm
            adapter = completedAdaptorGrid
        }


        // Tied to the view lifecycle, so updates stop when the view is destroyed and resume with a
        // new view.
        databaseViewModel.getAllCompletedVideos().observe(viewLifecycleOwner) {
            if (it.isEmpty()) {
                showEmptyUi()
            } else {
                showMainUi()
            }


            // With two or more videos the native layout is hidden and downloadAdLayout is shown.
            // With zero or one video, being online shows the native layout and hides
            // downloadAdLayout, and being offline hides only the native layout.
            if (it.size >= 2) {
                AdUtils.setLayoutNativeVisibility(binding.layoutNative, View.GONE)
                binding.downloadAdLayout.visibility = View.VISIBLE
            } else {
                if (isOnline(binding.ivBack.context)) {
                    if (1 == 1) {
                        AdUtils.setLayoutNativeVisibility(binding.layoutNative, View.VISIBLE)
                        binding.downloadAdLayout.visibility = View.GONE
                    } else {
                        AdUtils.setLayoutNativeVisibility(binding.layoutNative, View.GONE)
                    }
                } else {
                    AdUtils.setLayoutNativeVisibility(binding.layoutNative, View.GONE)
                }
            }
            // Both adapters get every list, so switching layouts shows current data without
            // another query.
            completedAdaptor.updateList(it)
            completedAdaptorGrid.updateList(binding.ivBack.context, it)
        }
    }

    /**
     * Shown when the observed list is empty; it hides the recycler container layoutRv.
     */
    private fun showEmptyUi() {
        binding.apply {
            ivNoData.visibility = View.VISIBLE
            tvNoData.visibility = View.VISIBLE
            layoutRv.visibility = View.GONE
        }
    }

    /**
     * The reverse of showEmptyUi, used whenever the list has at least one item.
     */
    private fun showMainUi() {
        binding.apply {
            ivNoData.visibility = View.GONE
            tvNoData.visibility = View.GONE
            layoutRv.visibility = View.VISIBLE
        }
    }


    private fun loadListNativeAd() {
    }


}
