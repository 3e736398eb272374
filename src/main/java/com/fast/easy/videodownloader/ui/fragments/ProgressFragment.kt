/*
 * Shows the downloads that are in progress and lets the user pause, resume or cancel each one, or
 * open its source page. It also shows or hides a native ad card depending on network state, a
 * remote config flag and how many items are listed. onViewCreated builds an adapter whose callback
 * turns action strings into status updates on DatabaseViewModel and into startDownloading calls.
 * It then observes getAllProgressVideos to switch between the empty screen and the list. While the
 * fragment is resumed, a main-looper Handler reruns mStatusChecker every second, and onPause
 * removes it.
 */
package com.fast.easy.videodownloader.ui.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.ads.AdUtils
import com.fast.easy.videodownloader.ads.MaxNativeAd
import com.fast.easy.videodownloader.browser.IBackPressed
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.data.database.DownloadQueue
import com.fast.easy.videodownloader.databinding.FragmentProgressBinding
import com.fast.easy.videodownloader.download.LinkClickListener
import com.fast.easy.videodownloader.download.startDownloading
import com.fast.easy.videodownloader.ui.activities.MainActivity
import com.fast.easy.videodownloader.ui.adaptors.ProgressAdaptor
import com.fast.easy.videodownloader.utils.isOnline
import com.fast.easy.videodownloader.utils.showToast
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ProgressFragment : Fragment() {
    /**
     * Set in onAttach from the host context and used only by the "actionOpenLink" action.
     */
    private var linkClickListener: LinkClickListener? = null
    /**
     * Koin's sharedViewModel scopes this to the host activity, so fragments of the same activity
     * share one instance.
     */
    private val databaseViewModel: DatabaseViewModel by sharedViewModel()
    private lateinit var binding: FragmentProgressBinding

    private lateinit var progressAdaptor: ProgressAdaptor
    /**
     * Created on the first startRepeatingTask and reused after that, so pausing and resuming does
     * not build a new Handler.
     */
    private var mHandler: Handler? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentProgressBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observer in getProgressData is bound to viewLifecycleOwner, so list updates stop
        // when this view is destroyed.
        getProgressData()
        initClickListeners()
    }

    private fun initClickListeners() {
        binding.ivBack.setOnClickListener {
            // The cast in getMainActivity throws ClassCastException if the host is any other
            // activity type.
            getMainActivity().onBackPressed()
        }

    }

    private fun getMainActivity(): MainActivity {
        return requireActivity() as MainActivity
    }

    override fun onResume() {
        super.onResume()

        val ctx = binding.ivBack.context
        if (isOnline(ctx)) {
            // The ad is loaded only when the device is online and the remote flag equals exactly
            // 1; any other value hides the card.
            if (databaseViewModel.databaseRepository.remoteConfig.progressFragmentNative.value == 1) {
                loadListNativeAd()
            } else {
                setLayoutNativeVisibility(binding.layoutNative, View.GONE)
            }
        } else {
            setLayoutNativeVisibility(binding.layoutNative, View.GONE)
        }

        // Runs the first poll at once and schedules the rest; onPause removes the pending post, so
        // each resume starts a single chain.
        startRepeatingTask()
        // Any exception here is swallowed, so the activity's back handler is then simply left as
        // it was.
        try {
            if (requireActivity() is MainActivity) {
                val mainActivity: MainActivity = requireActivity() as MainActivity
                // While this screen is resumed, back on MainActivity goes to the home screen.
                mainActivity.iBackPressed = (object : IBackPressed {
                    override fun onBackPressed() {
                        mainActivity.goToHome()
                    }
                })
            }
        } catch (ignored: Exception) {

        }

    }

    // Polls in-progress downloads every second while the fragment is resumed
    private val mStatusChecker: Runnable = object : Runnable {
        override fun run() {
            try {
                // Failures are ignored so that the finally block still reschedules and polling
                // continues.
                databaseViewModel.getAllInProgress()
            } catch (ignored: Exception) {

            } finally {
                // The runnable reposts itself 1000 ms later, and the chain ends only when
                // stopRepeatingTask removes it.
                mHandler?.postDelayed(this, 1000)
            }
        }
    }

    private fun getProgressData() {
        // The callback gets the row's item, an unused second argument and an action string;
        // unknown actions fall through the when and do nothing.
        progressAdaptor = ProgressAdaptor(requireContext()) { item, _, action ->
            when (action) {
                "statusCancelled" -> {
                    Log.e(
                        "status1",
                        "getProgressData: item status -> " + item.downloadStatus
                    )
                    // Cancelling a paused item sets it to statusProgress, queues a new
                    // DownloadQueue with id 0 from its fields, then marks it statusCancelled and
                    // removes the row.
                    if (item.downloadStatus == "statusPause") {
                        databaseViewModel.updatePauseStatus(item.id, "statusProgress")
                        startDownloading(
                            requireContext(),
                            DownloadQueue(
                                0,
                                item.downloadUrl,
                                item.pageUrl,
                                item.name,
                                item.contentType,
                                item.totalSize,
                                item.website,
                                item.quality,
                                item.thumbnailUrl,
                                item.duration
                            ),
                            item.currentService
                        )
                        databaseViewModel.updatePauseStatus(item.id, "statusCancelled")
                        // Removes the row from the adapter right away instead of waiting for the
                        // observer to deliver a new list.
                        progressAdaptor.removeAt(item)
                    } else {
                        databaseViewModel.updatePauseStatus(item.id, "statusCancelled")
                        progressAdaptor.removeAt(item)
                    }
                }

                "actionOpenLink" -> {
                    // The page URL goes to the host only when online; offline, a no_internet toast
                    // is shown instead.
                    if (isOnline(requireContext()))
                        linkClickListener?.onLinkOpened(item.pageUrl)
                    else showToast(requireContext(), R.string.no_internet)
                }

                "statusPause" -> {
                    // Works as a toggle: a running item is paused, and a paused item is set back
                    // to statusProgress and its download started again.
                    if (item.downloadStatus != "statusPause") {
                        databaseViewModel.updatePauseStatus(item.id, "statusPause")
                    } else {
                        databaseViewModel.updatePauseStatus(item.id, "statusProgress")
                        startDownloading(
                            requireContext(),
                            DownloadQueue(
                                0,
                                item.downloadUrl,
                                item.pageUrl,
                                item.name,
                                item.contentType,
                                item.totalSize,
                                item.website,
                                item.quality,
                                item.thumbnailUrl,
                                item.duration
                            ),
                            item.currentService
                        )
                    }
                }
            }
        }

        binding.rvProgress.adapter = progressAdaptor

        databaseViewModel.getAllProgressVideos().observe(viewLifecycleOwner) { list ->
            if (list.isEmpty()) {
                showEmptyUi()
            } else {
                showMainUi()
            }
            // With 3 items the native card is hidden and downloadAdLayout is shown. With 1 item
            // online, the native card is shown and downloadAdLayout is hidden. With 0 items
            // offline, only the native card is hidden and downloadAdLayout keeps its earlier
            // state.
            if (list.size >= 2)
            {
                setLayoutNativeVisibility(binding.layoutNative, View.GONE)
                binding.downloadAdLayout.visibility=View.VISIBLE
            } else
            {
                val ctx = binding.ivBack.context
                if (isOnline(ctx))
                {
                    setLayoutNativeVisibility(binding.layoutNative, View.VISIBLE)
                    binding.downloadAdLayout.visibility=View.GONE
                } else {
                    setLayoutNativeVisibility(binding.layoutNative, View.GONE)
                }

            }
            // The adapter gets the list only after the empty/main UI and the ad visibility have
            // been set for it.
            progressAdaptor.updateList(list)
        }
    }


    private fun showEmptyUi() {
        binding.ivNoData.visibility = View.VISIBLE
        binding.tvNoData.visibility = View.VISIBLE
        binding.rvProgress.visibility = View.GONE
    }

    private fun showMainUi() {
        binding.ivNoData.visibility = View.GONE
        binding.tvNoData.visibility = View.GONE
        binding.rvProgress.visibility = View.VISIBLE
    }


    private fun startRepeatingTask() {
        // Uses the main looper, so each poll runs on the UI thread.
        if (mHandler == null) mHandler = Handler(Looper.getMainLooper())
        mStatusChecker.run()
    }

    private fun stopRepeatingTask() {
        // Polls run on the main thread, so none is mid-run here, and removing the pending post
        // ends the chain.
        mHandler?.removeCallbacks(mStatusChecker)
    }

    override fun onPause() {
        super.onPause()
        stopRepeatingTask()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement LinkClickListener, or this cast throws ClassCastException when
        // the fragment attaches.
        linkClickListener = context as LinkClickListener
    }

    private fun loadListNativeAd() {
    }

    fun setLayoutNativeVisibility(layoutNative: CardView, visibility: Int) {
        AdUtils.adLog(
            this,
            "ProgressFragment-> setLayoutNativeVisibility -> layoutNative: " + layoutNative + ",, layoutNative.getChildCount() : " + layoutNative.childCount + ",, visibility(p2) : " + visibility
        )

        layoutNative.visibility = visibility
        // When the card is shown and holds no MaxNativeAd yet, a cached ad is tried, and loadAllAd
        // runs only if showNativeAdIfCached returns true. When the card is hidden, any stored ad
        // is destroyed.
        if (visibility == View.VISIBLE) {
            if (!AdUtils.isExistMaxNativeAd(layoutNative)) {
                if (AdUtils.showNativeAdIfCached(layoutNative)) {
                    AdUtils.loadAllAd(layoutNative.context as Activity)
                }
            }
        } else {
            // The ad is kept in the view tag under NATIVE_AD_TAG_KEY.
            val oldMaxNativeAd = layoutNative.getTag(AdUtils.NATIVE_AD_TAG_KEY)
            if (oldMaxNativeAd is MaxNativeAd) {
                oldMaxNativeAd.destroy()
            }
        }
    }
}
