/*
 * Shows trending videos from a shared TrendingViewModel in either a single-column list or a
 * two-column grid, chosen by a preference stored on MainActivity. onViewCreated first builds both
 * adaptors, then registers LiveData observers and starts the fetch, then wires the toolbar
 * buttons; the order matters because the video observer writes into both adaptors. The status
 * LiveData switches between three exclusive screens: progress, error with a retry button, and the
 * populated lists. Row taps arrive as string events (share, bookmark, play) that both adaptors
 * handle alike, with share taps debounced through the performAction flag.
 */
package com.fast.easy.videodownloader.ui.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.browser.IBackPressed
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.data.trending.TrendingViewModel
import com.fast.easy.videodownloader.data.trending.openTrendingPlayer
import com.fast.easy.videodownloader.data.trending.shareTrendingVideo
import com.fast.easy.videodownloader.databinding.FragmentTrendingBinding
import com.fast.easy.videodownloader.download.LinkClickListener
import com.fast.easy.videodownloader.main.App
import com.fast.easy.videodownloader.ui.activities.MainActivity
import com.fast.easy.videodownloader.ui.adaptors.TrendingAdaptor
import com.fast.easy.videodownloader.ui.adaptors.TrendingAdaptorGrid
import com.fast.easy.videodownloader.utils.isOnline
import com.fast.easy.videodownloader.utils.showToast
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class TrendingFragment : Fragment() {
    /**
     * Set in onCreateView; every other method assumes the view is already inflated.
     */
    private lateinit var binding: FragmentTrendingBinding
    /**
     * Both adaptors are built in doInit and must exist before initObservers runs, because its
     * allVideos observer updates them.
     */
    private lateinit var trendingAdaptor: TrendingAdaptor
    private lateinit var trendingAdaptorGrid: TrendingAdaptorGrid
    /**
     * Koin's sharedViewModel scopes these to the host activity, so other fragments of that
     * activity share the same instances.
     */
    private val trendingViewModel: TrendingViewModel by sharedViewModel()
    private val databaseViewModel: DatabaseViewModel by sharedViewModel()
    private var trendingClickListener: LinkClickListener? = null
    /**
     * Share debounce gate used by both the list and the grid callbacks; a share from either view
     * blocks the other for one second.
     */
    private var performAction = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentTrendingBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        doInit()
        initObservers()
         initClickListeners()

        // The native ad path runs only when the remote config value is exactly 1.
        if (databaseViewModel.databaseRepository.remoteConfig.trendingFragmentNative.value == 1) {
            Log.e("Trending", "bind: Trenidng Native Ad show call")
            loadListNativeAd()
        }
    }

    private fun initObservers() {
        // Only these three status strings change the screen; any other value leaves it as it is.
        trendingViewModel.status.observe(viewLifecycleOwner) {
            when (it) {
                "statusRequesting" -> showProgressUi()
                "statusError" -> showErrorUi()
                "statusSuccess" -> showSuccessUi()
            }
        }
        trendingViewModel.errorMessage.observe(viewLifecycleOwner) {
            it?.let { error ->
                showToast(requireContext(), error)
            }
        }
        // The same list goes to both adaptors, so switching between list and grid never shows
        // stale data.
        trendingViewModel.allVideos.observe(viewLifecycleOwner) {
            trendingAdaptor.updateList(it)
            trendingAdaptorGrid.updateList(it)
        }
        // The retry button calls getAllVideos(true) instead of this default call.
        trendingViewModel.getAllVideos()
    }

    /**
     * Each of the three state methods sets all six views, so the last one called fully defines the
     * screen; btnLoad is visible only in the error state.
     */
    private fun showProgressUi() {
        binding.apply {
            ivNoData.visibility = View.GONE
            tvNoData.visibility = View.GONE
            layoutRv.visibility = View.GONE

            animProgress.visibility = View.VISIBLE
            tvProgress.visibility = View.VISIBLE
            btnLoad.visibility = View.GONE
        }
    }

    private fun showErrorUi() {
        binding.apply {
            ivNoData.visibility = View.VISIBLE
            tvNoData.visibility = View.VISIBLE
            layoutRv.visibility = View.GONE

            animProgress.visibility = View.GONE
            tvProgress.visibility = View.GONE
            btnLoad.visibility = View.VISIBLE
        }
    }

    private fun showSuccessUi() {
        binding.apply {
            ivNoData.visibility = View.GONE
            tvNoData.visibility = View.GONE
            layoutRv.visibility = View.VISIBLE

            animProgress.visibility = View.GONE
            tvProgress.visibility = View.GONE
            btnLoad.visibility = View.GONE
        }
    }

    private fun doInit() {

        // The adaptor reports row actions as (item, position, event string); an unknown event
        // string matches no branch and is ignored.
        trendingAdaptor = TrendingAdaptor(requireContext(), databaseViewModel) {trending, position, event->
            when (event) {
                "shareTrending" -> {
                    // context is null once the fragment is detached; returning from the lambda
                    // drops the tap instead of throwing.
                    val ctx = context ?: return@TrendingAdaptor
                    // Ignores repeated share taps for one second
                    if (performAction) {
                        performAction = false
                        // Reopens the gate on the main looper after 1000 ms. A tap at 0 ms shares,
                        // one at 500 ms is ignored, and one at 1000 ms or later shares again. The
                        // cast requires the context to be an Activity.
                        Handler((ctx as Activity).mainLooper).postDelayed({ performAction = true }, 1_000)
                        shareTrendingVideo(ctx, trending)
                    }
                }
                "addBookmark" -> {
                    databaseViewModel.insertBookmark(requireContext(), trending.mainUrl)
                    // Rebinds only this list row; unlike the grid's bookmark handler, the grid
                    // adaptor is not notified here.
                    trendingAdaptor.notifyItemChanged(position)
                }
                "playTrending" -> {
                    val ctx = context ?: return@TrendingAdaptor
                    // Offline taps show a toast and leave App.isTrending unchanged.
                    if (isOnline(ctx)) {
                        // Both branches open the player; the tap only flips App.isTrending.
                        if (App.isTrending == 0) {
                            App.isTrending = 1
                            openTrendingPlayer(trending, ctx)
                        } else {
                            App.isTrending = 0
                            openTrendingPlayer(trending, ctx)
                        }
                    } else {
                        showToast(ctx, R.string.no_internet)
                    }
                }
            }
        }
        binding.rvTrending.adapter = trendingAdaptor

        trendingAdaptorGrid =
            TrendingAdaptorGrid(requireContext(), databaseViewModel) { trending, position, event ->
                when (event) {
                    "playTrending" -> {
                        val ctx = context ?: return@TrendingAdaptorGrid
                        if (isOnline(ctx)) {
                            // Any value of App.isTrending other than 0 takes the else branch and
                            // is reset to 0.
                            if (App.isTrending == 0) {
                                App.isTrending = 1
                                openTrendingPlayer(trending, ctx)

                            } else {
                                App.isTrending = 0
                                openTrendingPlayer(trending, ctx)
                            }
                        } else {
                            showToast(ctx, R.string.no_internet)
                        }
                    }
                    "addBookmark" -> {
                        // Refreshes the row at this position in both adaptors, so the bookmark
                        // state shows in whichever view is visible.
                        databaseViewModel.insertBookmark(requireContext(), trending.mainUrl)
                        trendingAdaptor.notifyItemChanged(position)
                        trendingAdaptorGrid.notifyItemChanged(position)
                    }
                    "shareTrending" -> {
                        val ctx = context ?: return@TrendingAdaptorGrid
                        // Ignores repeated share taps for one second
                        if (performAction) {
                            performAction = false
                            Handler((ctx as Activity).mainLooper).postDelayed({ performAction = true }, 1_000)
                            shareTrendingVideo(ctx, trending)
                        }
                    }
                }
            }
        // Two spans per row. Rows whose view type is R.layout.grid_ad_holder take both spans; all
        // others take one. For types [video, video, ad, video], the rows are {video, video}, {ad},
        // {video}.
        val gridLayoutManager = GridLayoutManager(requireContext(), 2)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (trendingAdaptorGrid.getItemViewType(position) == R.layout.grid_ad_holder) 2 else 1
            }
        }
        binding.rvTrendingGrid.layoutManager = gridLayoutManager
        binding.rvTrendingGrid.adapter = trendingAdaptorGrid

        binding.btnLoad.setOnClickListener {
            trendingViewModel.getAllVideos(true)
        }


    }

    private fun initClickListeners() {
        binding.apply {
            ivBack.setOnClickListener {
                mainActivity.onBackPressed()
            }
            ivList.setOnClickListener {
                // Flips the stored value, then reads it back so the layout follows what was saved.
                setListValue(!getListValue())
                adjustListLayout(getListValue())
            }
        }
    }

    private fun adjustListLayout(listValue: Boolean) {
        // true means list mode; the icon shows the mode a tap would switch to.
        if (listValue) {
            binding.ivList.setImageResource(R.drawable.ic_grid)
            binding.rvTrendingGrid.visibility = View.GONE
            binding.rvTrending.visibility = View.VISIBLE
        } else {
            binding.ivList.setImageResource(R.drawable.ic_list)
            binding.rvTrendingGrid.visibility = View.VISIBLE
            binding.rvTrending.visibility = View.GONE
        }
    }

    private fun setListValue(listLayout: Boolean) {
        mainActivity.sharedPreferences.listLayoutValue = listLayout
    }

    private fun getListValue(): Boolean {
        return mainActivity.sharedPreferences.listLayoutValue
    }
    /**
     * Evaluated on each access: requireActivity throws if the fragment is detached, and the cast
     * throws if the host is not MainActivity.
     */
    private val mainActivity get() = requireActivity() as MainActivity

    override fun onResume() {
        super.onResume()
        // Reapplied on each resume, so a layout choice saved elsewhere is picked up.
        adjustListLayout(getListValue())
        try {
            // Each resume re-registers the activity's back handler to go home. The type check
            // avoids a failed cast, and any exception is discarded.
            if (requireActivity() is MainActivity) {
                val mainActivity = requireActivity() as MainActivity
                mainActivity.iBackPressed = object : IBackPressed {
                    override fun onBackPressed() {
                        mainActivity.goToHome()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement LinkClickListener; otherwise this cast throws ClassCastException
        // during attach.
        trendingClickListener = context as LinkClickListener
    }

    private fun loadListNativeAd() {
    }
}
