/*
 * Hosts five main pages in a ViewPager, picked from a bottom strip of home options, with history
 * and bookmarks in the start drawer and the open browser tabs in the end drawer. A strip click
 * goes through playVideoAfterAd and sets the pager's current item. The pager's page-change
 * listener then marks the matching option as selected, so the strip follows swipes too. Links from
 * the drawers, the LinkClickListener callback and the clipboard all end on page 0, where
 * HomeFragment loads them. Back presses close the drawers first, then go to the shown page's
 * iBackPressed, then return to home.
 */
package com.fast.easy.videodownloader.ui.activities

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.viewpager.widget.ViewPager
import com.droidnet.DroidNet
import com.droidnet.InternetConnectivityListener
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.browser.IBackPressed
import com.fast.easy.videodownloader.data.tabs.HomeOptions
import com.fast.easy.videodownloader.databinding.ActivityMainBinding
import com.fast.easy.videodownloader.download.LinkClickListener
import com.fast.easy.videodownloader.ui.adaptors.BookmarksAdaptor
import com.fast.easy.videodownloader.ui.adaptors.HistoryAdaptor
import com.fast.easy.videodownloader.ui.adaptors.HomeOptionsAdaptor
import com.fast.easy.videodownloader.ui.adaptors.MainPagerAdaptorKt
import com.fast.easy.videodownloader.ui.adaptors.SitesTabsAdaptor
import com.fast.easy.videodownloader.ui.dialogs.SimpleDialog
import com.fast.easy.videodownloader.ui.fragments.HomeFragment
import com.fast.easy.videodownloader.utils.downloadsTitle
import com.fast.easy.videodownloader.utils.getFromClipboard
import com.fast.easy.videodownloader.utils.homeTitle
import com.fast.easy.videodownloader.utils.isURL
import com.fast.easy.videodownloader.utils.playerTitle
import com.fast.easy.videodownloader.utils.progressTitle
import com.fast.easy.videodownloader.utils.showFetchLinkDialog
import com.fast.easy.videodownloader.utils.startNewActivity
import com.fast.easy.videodownloader.utils.trendingTitle
import com.fast.easy.videodownloader.viewmodels.MainActivityViewModel

/**
 * Five pages chosen from the bottom strip, history and bookmarks in the left drawer and the
 * browser tabs in the right one. Page fragments install iBackPressed while they are shown.
 */
class MainActivity : Base(), LinkClickListener {

    private lateinit var binding: ActivityMainBinding
    private lateinit var pagerAdaptor: MainPagerAdaptorKt
    private lateinit var homeOptionsAdaptor: HomeOptionsAdaptor
    // Built before the pages, because HomeFragment sets its click listeners when its view is made.
    val browserTabsAdaptor = SitesTabsAdaptor()
    /**
     * While this is non-null, back presses go to it instead of changing pages. Null lets
     * onBackPressed fall through to going home or to the exit rating prompt.
     */
    var iBackPressed: IBackPressed? = null
    /**
     * The last clipboard link offered. onResume asks about the same copied text only once for each
     * activity instance.
     */
    private var lastClip: String? = null
    private val connectivityListener =
        InternetConnectivityListener(InternetConnectivityChangedHandler(this))

    /**
     * Built on first use, so the provider runs only when onResume finds a link in the clipboard.
     */
    private val mainViewModel by lazy {
        MainActivityViewModelProvider(this, null, null).invoke() as MainActivityViewModel
    }

    /**
     * The list order must match the pager's page order, because an option's index is used as the
     * page position. Index 0 is home, 2 is progress and 4 is the player. Only the first option
     * starts selected, matching the pager's first page.
     */
    private val homeOptions = listOf(
        HomeOptions(homeTitle, R.drawable.ic_home_selected, R.drawable.ic_home, true),
        HomeOptions(trendingTitle, R.drawable.ic_trending_selected, R.drawable.ic_trending, false),
        HomeOptions(progressTitle, R.drawable.ic_progress_selected, R.drawable.ic_progress, false),
        HomeOptions(downloadsTitle, R.drawable.ic_downloads_selected, R.drawable.ic_downloads, false),
        HomeOptions(playerTitle, R.drawable.ic_player_selected, R.drawable.ic_player, false)
    )

    /**
     * The first lambda opens the entry's url from the drawer; the second deletes the entry through
     * databaseViewModel.
     */
    private val historyAdaptor = HistoryAdaptor(
        { item, _ -> openFromDrawer(item.url) },
        { item, _ -> databaseViewModel.deleteHistory(item) }
    )
    private val bookmarksAdaptor = BookmarksAdaptor(
        { item, _ -> openFromDrawer(item.url) },
        { item, _ -> databaseViewModel.deleteBookmark(item) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before the init methods run, since each of them reads views from
        // it.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initPages()
        initLeftDrawer()
        initRightDrawer()
        // Lets other screens (the browser's queue dialog) switch the page.
        homeOptionsViewModel.selectedTab.observe(this) { SelectedTabAction(this, it).invoke() }
        // Paired with the removal in onDestroy, so the listener does not outlive the activity.
        DroidNet.getInstance().addInternetConnectivityListener(connectivityListener)
    }

    override fun onDestroy() {
        DroidNet.getInstance().removeInternetConnectivityChangeListener(connectivityListener)
        super.onDestroy()
    }

    private fun initPages() {
        pagerAdaptor = MainPagerAdaptorKt(supportFragmentManager)
        // All pages stay alive, so the browser windows in HomeFragment keep their views.
        binding.viewPager.offscreenPageLimit = 4
        binding.viewPager.adapter = pagerAdaptor
        // The chosen position is captured in HomeOptionClickAction, so it is the one selected once
        // playVideoAfterAd lets the action run.
        homeOptionsAdaptor = HomeOptionsAdaptor(homeOptions, this) { _, position ->
            playVideoAfterAd(HomeOptionClickAction(this, position))
        }
        binding.rvHomeOptions.adapter = homeOptionsAdaptor
        binding.viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // For example, swiping to position 3 sets only downloads selected and clears the
                // other four, then pushes the list to the adaptor to redraw.
                homeOptions.forEachIndexed { i, item -> item.isSelected = i == position }
                homeOptionsAdaptor.updateList(homeOptions)
            }
        })
    }

    private fun initLeftDrawer() {
        binding.rvHistory.adapter = historyAdaptor
        binding.rvBookmarks.adapter = bookmarksAdaptor
        databaseViewModel.getAllHistory().observe(this) { historyAdaptor.updateHistory(ArrayList(it)) }
        databaseViewModel.getAllBookmarks().observe(this) { bookmarksAdaptor.updateBookmarks(ArrayList(it)) }
        binding.tvHistory.setOnClickListener { showHistory(true) }
        binding.tvBookmarks.setOnClickListener { showHistory(false) }
        binding.ivClearAll.setOnClickListener {
            // The clear-all button acts on whichever list is shown. A visible history list clears
            // the history; otherwise the bookmarks are deleted.
            val history = binding.rvHistory.visibility == View.VISIBLE
            val dialog = SimpleDialog(
                this,
                getString(if (history) R.string.do_you_want_to_clear_history else R.string.do_you_want_to_delete_bookmarks)
            )
            val action: () -> Unit =
                if (history) ClearHistoryAction(this, dialog) else DeleteBookmarksAction(this, dialog)
            dialog.setPositiveAction(action)
            dialog.show()
        }
        binding.tvShareApp.setOnClickListener {
            closeLeftDrawer()
            shareApp()
        }
        binding.tvSettings.setOnClickListener {
            closeLeftDrawer()
            startNewActivity(SettingsActivity::class.java)
        }
        // The drawer starts on the history list, which also sets the two title colours.
        showHistory(true)
    }

    private fun showHistory(history: Boolean) {
        binding.rvHistory.visibility = if (history) View.VISIBLE else View.GONE
        binding.rvBookmarks.visibility = if (history) View.GONE else View.VISIBLE
        val selected = ContextCompat.getColor(this, R.color.icon_selected)
        val unselected = ContextCompat.getColor(this, R.color.icon_unselected)
        binding.tvHistory.setTextColor(if (history) selected else unselected)
        binding.tvBookmarks.setTextColor(if (history) unselected else selected)
    }

    private fun initRightDrawer() {
        binding.rvTabs.adapter = browserTabsAdaptor
        binding.tvCloseAll.setOnClickListener {
            val dialog = SimpleDialog(this, getString(R.string.do_you_want_to_close_all_tabs))
            dialog.setPositiveAction(RemoveAllTabsAction(this, dialog))
            dialog.show()
        }
    }

    /**
     * The drawer is closed first, so the page and the loaded link are visible at once.
     */
    private fun openFromDrawer(url: String) {
        closeLeftDrawer()
        onLinkOpened(url)
    }

    override fun onLinkOpened(url: String) {
        // Switches to page 0 before loading, so the link always opens in the home page's browser.
        goToHome()
        getHomeFragment().launchWebPage(url, true)
    }

    override fun onResume() {
        super.onResume()
        // A newly copied link is offered once; Download opens it in a new tab on the home page.
        val copied = getFromClipboard()
        // All three checks must pass: the clip is non-empty, differs from the last one offered,
        // and passes isURL. Copying the same link again, or plain text, shows no dialog.
        if (!copied.isNullOrEmpty() && copied != lastClip && isURL(copied)) {
            lastClip = copied
            showFetchLinkDialog(copied) {
                goToHome()
                // Setting the value hands the link to HomeFragment, which observes clipDataFound.
                mainViewModel.clipDataFound.value = it
            }
        }
    }

    fun selectRequiredItem(position: Int) {
        binding.viewPager.currentItem = position
    }

    fun goToHome() = selectRequiredItem(0)

    /**
     * The cast relies on page 0 of pagerAdaptor being a HomeFragment.
     */
    fun getHomeFragment() = pagerAdaptor.getItem(0) as HomeFragment

    fun openLeftDrawer() = binding.drawerLayout.openDrawer(GravityCompat.START)
    fun closeLeftDrawer() = binding.drawerLayout.closeDrawer(GravityCompat.START)
    fun isLeftDrawerOpen() = binding.drawerLayout.isDrawerOpen(GravityCompat.START)
    fun viewAllTabs() = binding.drawerLayout.openDrawer(GravityCompat.END)
    fun closeRightDrawer() = binding.drawerLayout.closeDrawer(GravityCompat.END)
    fun isRightDrawerOpen() = binding.drawerLayout.isDrawerOpen(GravityCompat.END)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The order matters: an open drawer takes the press before the page handler. Only on the
        // home page with no handler does back show the rating prompt with isExit set.
        when {
            isLeftDrawerOpen() -> closeLeftDrawer()
            isRightDrawerOpen() -> closeRightDrawer()
            iBackPressed != null -> iBackPressed?.onBackPressed()
            binding.viewPager.currentItem != 0 -> goToHome()
            else -> rateUsNow(isExit = true)
        }
    }

    /**
     * Home options click handler: selects the item at [position] in [activity].
     */
    class HomeOptionClickAction(
        private val activity: MainActivity,
        private val position: Int
    ) : () -> Unit {
        /**
         * The position is fixed when the handler is built, so every click selects that same item.
         */
        override fun invoke() = activity.selectRequiredItem(position)
    }

    /**
     * Selected tab handler: selects the item at [position] in [activity].
     */
    class SelectedTabAction(
        private val activity: MainActivity,
        private val position: Int
    ) : () -> Unit {
        /**
         * The position is fixed when the handler is built, so every click selects that same item.
         */
        override fun invoke() = activity.selectRequiredItem(position)
    }
}
