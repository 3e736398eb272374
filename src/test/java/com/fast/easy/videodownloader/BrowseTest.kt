/*
 * Drives MainActivity under Robolectric through the browser's home page: the site shortcuts, both
 * search boxes, the tab drawer, history and bookmarks, plus the URL helper functions. Each test
 * calls start(), which stores the activity in main and idles the looper. The home, tabs and page
 * accessors read through main on every use, so they follow a restarted activity. Clicks idle the
 * looper afterwards so posted work lands before the assertions, and waitFor covers tabs opened
 * from other threads. Drawer checks need settle() first.
 */
package com.fast.easy.videodownloader

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.fast.easy.videodownloader.browser.*
import com.fast.easy.videodownloader.data.database.DatabaseRepository
import com.fast.easy.videodownloader.ui.activities.MainActivity
import com.fast.easy.videodownloader.ui.activities.WhatsappActivity
import com.fast.easy.videodownloader.utils.MySharedPreferences
import org.junit.Assert.*
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class BrowseTest : AppTest() {

    /**
     * Set only by start(); any accessor used before it throws.
     */
    private lateinit var main: MainActivity
    private val home get() = main.getHomeFragment()
    private val tabs get() = main.browserTabsAdaptor
    /**
     * setup() drives the activity to resumed and visible; idle() then runs what startup posted to
     * the main looper.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { main = it; idle() }
    /**
     * Finds the holder at adapter position i, which is null, and so throws, when that row is not
     * laid out. An id of 0 clicks the whole row, any other id clicks that child; either way 100 ms
     * are idled after.
     */
    private fun RecyclerView.click(i: Int, id: Int = 0) = findViewHolderForAdapterPosition(i)!!.itemView
        .let { if (id == 0) it else it.findViewById(id) }.performClick().also { idle(100) }
    /**
     * n is the total tab count to wait for, not the number added: after the restart in the first
     * test, openSite(2, 3) still counts the two earlier tabs.
     */
    private fun openSite(i: Int, n: Int) { home.binding.rvSites.click(i); waitFor { tabs.itemCount == n } }
    private fun search(text: String) {
        home.binding.edSearch.setText(text); home.binding.ivSearch.performClick(); idle(100)
    }
    /**
     * Throws when no tab is current.
     */
    private fun page() = tabs.currentWindow!!.binding.page
    // The drawer slides as frames are drawn: let them pass as the engine would.
    private fun settle() = repeat(20) { main.findViewById<DrawerLayout>(R.id.drawer_layout).computeScroll(); idle(50) }
    /**
     * Confirms the most recent dialog, as close-all and clear-all require.
     */
    private fun yes() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_yes).performClick().also { idle(100) }

    @Test
    fun siteOpensInNewTabAndSocialSitesAskLoginOnce() {
        start()
        openSite(1, 1)
        assertEquals(1, home.binding.layoutBrowser.childCount)
        assertEquals(dailymotionWebsite, home.binding.edSearchHeader.text.toString())
        assertEquals("1", home.binding.tvTabs.text.toString())
        assertEquals(dailymotionWebsite, shadowOf(page()).lastLoadedUrl)
        home.goHome()
        home.binding.rvSites.click(4) // Facebook
        // Still one tab: the social site waits for the login dialog's answer.
        assertEquals(1, tabs.itemCount)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_btnlogin).performClick()
        waitFor { tabs.itemCount == 2 }
        assertEquals(facebookWebsite, tabs.currentWindow!!.getCurrentUrl())
        assertTrue(MySharedPreferences(main).getSocialMediaDialog())
        main.finish()
        start() // restart: Twitter opens at once
        openSite(2, 3)
        // The latest dialog has no login button, since the stored flag skips the dialog.
        assertNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_btnlogin))
        assertEquals(twitterWebsite, tabs.currentWindow!!.getCurrentUrl())
    }

    @Test
    fun whatsappBelowApi30OpensWhatsappActivity() {
        // The real value is kept so finally can restore it; the static field would otherwise stay
        // at 29 for later tests in the same JVM.
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            start()
            home.binding.rvSites.click(4)
            // peek leaves the intent in place; nextStartedActivity on the next line consumes it.
            waitFor { shadowOf(main).peekNextStartedActivity() != null }
            assertEquals(WhatsappActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
            assertEquals(0, tabs.itemCount)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun searchBoxesOpenNewOrCurrentTabAndToastOnEmptyOrOffline() {
        start()
        search("example.com")
        assertEquals(1, tabs.itemCount)
        assertEquals("http://example.com", shadowOf(page()).lastLoadedUrl)
        val header = home.binding.edSearchHeader
        // GO in the header box loads into the current tab, so the count stays 1.
        header.setText("salt & pepper"); header.onEditorAction(EditorInfo.IME_ACTION_GO); idle(100)
        assertEquals(1, tabs.itemCount)
        assertEquals("https://google.com/search?q=salt+%26+pepper", shadowOf(page()).lastLoadedUrl)
        header.setText(""); header.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals(main.getString(R.string.no_text_found), ShadowToast.getTextOfLatestToast())
        val cm = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the app treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        home.goHome()
        search("example.org")
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertEquals(1, tabs.itemCount)
    }

    @Test
    fun tabsListSelectCloseOneCloseAllAndBack() {
        start()
        // goHome() between the searches makes the second search open a second tab rather than
        // reuse the first.
        search("a.com"); home.goHome(); search("b.com")
        // The drawer only reaches its open state once settle() has run its scroll frames.
        home.binding.ivTabs.performClick(); settle()
        assertTrue(main.isRightDrawerOpen())
        val rv = main.findViewById<RecyclerView>(R.id.rv_tabs)
        assertEquals("http://a.com", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_title).text)
        rv.click(0); settle()
        assertFalse(main.isRightDrawerOpen())
        assertEquals("http://a.com", tabs.currentWindow!!.getCurrentUrl())
        // layoutBrowser holds one child per tab, and only the current one is shown, so b.com's
        // view is hidden.
        assertEquals(View.GONE, home.binding.layoutBrowser.getChildAt(1).visibility)
        // Removing a tab that is not current keeps the browser on screen.
        rv.click(1, R.id.iv_remove) // another tab
        assertEquals("1", home.binding.tvTabs.text.toString())
        assertTrue(home.browserVisible())
        // Removing the last remaining tab returns to home and the counter shows 0.
        rv.click(0, R.id.iv_remove) // the current, last one
        assertFalse(home.browserVisible())
        assertEquals("0", home.binding.tvTabs.text.toString())
        search("c.com"); search("d.com")
        main.findViewById<View>(R.id.tv_close_all).performClick(); idle(100)
        yes()
        assertEquals(0, tabs.itemCount)
        assertFalse(home.browserVisible())
        assertEquals("0", home.binding.tvTabs.text.toString())
        search("e.com")
        // With two entries the first back press calls goBack on the page; the shadow then has no
        // earlier entry, so the second press leaves the browser for home.
        shadowOf(page()).apply { pushEntryToHistory("http://e.com"); pushEntryToHistory("http://e.com/2") }
        @Suppress("DEPRECATION") main.onBackPressed()
        assertEquals(1, shadowOf(page()).goBackInvocations)
        assertTrue(home.browserVisible())
        @Suppress("DEPRECATION") main.onBackPressed()
        assertFalse(home.browserVisible())
    }

    @Test
    fun historyAndBookmarksListOpenRemoveClearAndPersist() {
        start()
        search("a.com")
        // The WebView engine does not run here, so page loads are reported straight to the client;
        // each call records one history row.
        page().webViewClient.onPageFinished(page(), "http://a.com/")
        page().webViewClient.onPageFinished(page(), "https://vimeo.com/1")
        home.binding.ivRate.performClick(); idle()
        assertEquals(R.drawable.ic_bookmark_selected, shadowOf(home.binding.ivRate.drawable).createdFromResId)
        home.binding.ivMenu.performClick(); settle()
        assertTrue(main.isLeftDrawerOpen())
        val history = main.findViewById<RecyclerView>(R.id.rv_history)
        // Two rows, newest first: the vimeo page is at position 0 and gets the vimeo icon from its
        // address.
        assertEquals(2, history.adapter!!.itemCount)
        val row = history.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("https://vimeo.com/1", row.findViewById<TextView>(R.id.tv_title).text)
        assertEquals(R.drawable.ic_vimeo, shadowOf(row.findViewById<android.widget.ImageView>(R.id.iv_tab).drawable).createdFromResId)
        // Opening a history row opens it in a new tab, making two.
        history.click(0)
        assertEquals(2, tabs.itemCount)
        assertEquals("https://vimeo.com/1", tabs.currentWindow!!.getCurrentUrl())
        home.binding.ivMenu.performClick(); settle()
        history.click(1, R.id.iv_remove)
        assertEquals(1, history.adapter!!.itemCount)
        val repo = GlobalContext.get().get<DatabaseRepository>()
        val app = RuntimeEnvironment.getApplication()
        // A second repository built from the same Koin dependencies reads what was stored, so
        // history and bookmarks outlive the first instance. The cast throws unless the test
        // application is App.
        val restarted = DatabaseRepository(GlobalContext.get().get(), GlobalContext.get().get(), app, app as com.fast.easy.videodownloader.main.App)
        assertEquals(repo.getHistory(), restarted.getHistory())
        assertEquals(listOf("http://a.com"), restarted.getBookmarks().map { it.url })
        main.findViewById<View>(R.id.iv_clear_all).performClick(); idle(); yes()
        assertEquals(0, history.adapter!!.itemCount)
        main.findViewById<View>(R.id.tv_bookmarks).performClick(); idle()
        val bookmarks = main.findViewById<RecyclerView>(R.id.rv_bookmarks)
        assertEquals(1, bookmarks.adapter!!.itemCount)
        // The current tab shows the vimeo page, which is not bookmarked.
        assertEquals(R.drawable.ic_bookmark_unselected, shadowOf(home.binding.ivRate.drawable).createdFromResId)
        bookmarks.click(0) // a page already bookmarked shows selected
        assertEquals("http://a.com", tabs.currentWindow!!.getCurrentUrl())
        assertEquals(R.drawable.ic_bookmark_selected, shadowOf(home.binding.ivRate.drawable).createdFromResId)
        // clear all now acts on the bookmarks list, since that tab was selected.
        main.findViewById<View>(R.id.iv_clear_all).performClick(); idle(); yes()
        assertEquals(0, bookmarks.adapter!!.itemCount)
    }

    @Test
    fun urlRulesAndProbableWebsite() {
        assertEquals("https://m.facebook.com/x", "https://www.facebook.com/x".getUrlFromText())
        assertEquals("https://mobile.twitter.com/x", "https://www.twitter.com/x".getUrlFromText())
        assertEquals("https://vimeo.com/1", "https://vimeo.com/1".getUrlFromText())
        assertEquals("https://google.com/search?q=c%23+basics", "c# basics".getUrlFromText())
        assertEquals(getPlatformInstagram(), "https://www.INSTAGRAM.com/p/1".getProbableWebsite())
        assertEquals(getPlatformLikee(), "https://likee.video/x".getProbableWebsite())
        assertEquals(getDefaultPlatform(), "http://a.com".getProbableWebsite())
    }
}
