/*
 * Drives the settings screen, the tutorial, rating, sharing, exit, site opening and network
 * handling through activities built by Robolectric. Results are checked in the mainPreferences
 * preferences, the database view model, cookies, toasts, dialogs and started intents. settings()
 * and main() build a fresh activity on each call, so a later call sees only what an earlier one
 * stored. Dialogs are fetched as ShadowDialog's latest dialog.
 */
package com.fast.easy.videodownloader

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.fast.easy.videodownloader.ads.AdLoadingDialog
import com.fast.easy.videodownloader.ads.AdUtils
import com.fast.easy.videodownloader.ui.activities.MainActivity
import com.fast.easy.videodownloader.ui.activities.SettingsActivity
import com.fast.easy.videodownloader.ui.activities.TutorialActivity
import com.fast.easy.videodownloader.ui.fragments.TutorialFragment
import com.fast.easy.videodownloader.ui.dialogs.RateUsDialog
import com.fast.easy.videodownloader.ui.dialogs.SimpleDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * Idles after the click so that posted work, such as dismissing the dialog, is finished before
     * the assertions run.
     */
    private fun Dialog.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    /**
     * Reads the same preferences the app writes to, so keys such as downloadWithWifi, fromActivity
     * and alreadyRated can be checked here.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("mainPreferences", Context.MODE_PRIVATE)
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun wifiOnlySwitchIsStoredAndReadBack() {
        val s = settings()
        // Tapping the label row, not the switch itself, toggles the setting.
        s.findViewById<View>(R.id.tv_wifi).performClick()
        assertTrue(prefs().getBoolean("downloadWithWifi", false))
        // A new SettingsActivity loads the stored flag into the switch.
        assertTrue(settings().findViewById<CompoundButton>(R.id.switch_wifi).isChecked)
        // Clicking the switch on another fresh instance turns it off. A fourth instance then shows
        // it unchecked, which proves the off state was saved as well.
        settings().findViewById<View>(R.id.switch_wifi).performClick()
        assertFalse(settings().findViewById<CompoundButton>(R.id.switch_wifi).isChecked)
    }

    @Test
    fun clearCacheCookiesAndHistoryAskThenDoIt() {
        val s = settings()
        s.databaseViewModel.insertHistory("https://vimeo.com/watch")
        CookieManager.getInstance().setCookie("https://vimeo.com", "a=b")
        // The app asks first: history stays at one entry until btn_yes is clicked.
        s.findViewById<View>(R.id.tv_clear_history).performClick()
        assertEquals(1, s.databaseViewModel.getAllHistory().value!!.size)
        dialog().click(R.id.btn_yes)
        assertTrue(s.databaseViewModel.getAllHistory().value!!.isEmpty())
        // dialog() still returns the confirm dialog here, and it is now closed.
        assertFalse(dialog().isShowing)
        s.findViewById<View>(R.id.tv_clear_cookies).performClick()
        // Likewise, the cookie set above is still there until the user confirms.
        assertNotNull(CookieManager.getInstance().getCookie("https://vimeo.com"))
        dialog().click(R.id.btn_yes)
        assertNull(CookieManager.getInstance().getCookie("https://vimeo.com"))
        assertEquals(s.getString(R.string.cookies_cleared_successfully), toast())
        s.findViewById<View>(R.id.tv_clear_cache).performClick()
        val ask = dialog()
        // The cache prompt is a SimpleDialog that is shown before anything is cleared.
        assertTrue(ask is SimpleDialog && ask.isShowing)
        ask.click(R.id.btn_yes)
        assertEquals(s.getString(R.string.cache_cleared_successfully), toast())
        assertFalse(ask.isShowing)
    }

    @Test
    fun validHomepageIsStoredShownAndKeptAfterRestart() {
        val s = settings()
        s.findViewById<View>(R.id.tv_homepage1).performClick()
        val d = dialog()
        val input = d.findViewById<EditText>(R.id.ed_homepage)
        // The edit field starts out holding the current home page.
        assertEquals(s.getHomePage(), input.text.toString())
        input.setText("https://vimeo.com/")
        d.click(R.id.btn_yes)
        assertFalse(d.isShowing)
        assertEquals("https://vimeo.com/", s.findViewById<TextView>(R.id.tv_homepage2).text.toString())
        // A fresh instance shows the stored URL, so it was saved and not only written into the
        // view.
        val again = settings()
        assertEquals("https://vimeo.com/", again.findViewById<TextView>(R.id.tv_homepage2).text.toString())
        // Clicking tv_homepage2 opens the same dialog, pre-filled with the saved value.
        again.findViewById<View>(R.id.tv_homepage2).performClick()
        assertEquals("https://vimeo.com/", dialog().findViewById<EditText>(R.id.ed_homepage).text.toString())
    }

    @Test
    fun emptyOrInvalidHomepageIsRefusedAndTheDialogStaysOpen() {
        val s = settings()
        val before = s.getHomePage()
        s.findViewById<View>(R.id.tv_homepage1).performClick()
        val d = dialog()
        // Empty text is refused with the enter_homepage toast, and the dialog stays open for
        // another try.
        d.findViewById<EditText>(R.id.ed_homepage).setText("")
        d.click(R.id.btn_yes)
        assertEquals(s.getString(R.string.enter_homepage), toast())
        assertTrue(d.isShowing)
        // Text that is not a URL gets a separate Invalid URL message.
        d.findViewById<EditText>(R.id.ed_homepage).setText("not a url")
        d.click(R.id.btn_yes)
        assertEquals("Invalid URL", toast())
        assertTrue(d.isShowing)
        // Neither refusal changed the stored home page.
        assertEquals(before, s.getHomePage())
    }

    @Test
    fun tutorialPagesWithNextAndDoneBackToSettings() {
        val s = settings()
        s.findViewById<View>(R.id.tv_tutorial).performClick()
        val started = shadowOf(s).nextStartedActivity
        assertEquals(TutorialActivity::class.java.name, started.component?.className)
        // Opening the tutorial from settings records SettingsActivity as its origin, and the
        // origin decides where Done leads.
        assertEquals("SettingsActivity", prefs().getString("fromActivity", null))
        val t = Robolectric.buildActivity(TutorialActivity::class.java, started).setup().get()
        val pager = t.findViewById<ViewPager>(R.id.view_pager)
        val next = t.findViewById<Button>(R.id.btn_next)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(t.getString(R.string.next), next.text.toString())
        // Two Next clicks move from page 0 to page 2, the last of three, where the button reads
        // Done.
        next.performClick(); idle(1000)
        next.performClick(); idle(1000)
        assertEquals(2, pager.currentItem)
        assertEquals(t.getString(R.string.done), next.text.toString())
        // With SettingsActivity as the origin, Done on the last page only finishes and starts
        // nothing, so the user lands back in settings.
        next.performClick()
        assertTrue(t.isFinishing)
        assertNull(shadowOf(t).nextStartedActivity)
    }

    @Test
    fun tutorialFromHomeReturnsToMain() {
        val m = main()
        m.findViewById<View>(R.id.iv_tutorial).performClick()
        val started = shadowOf(m).nextStartedActivity
        assertEquals(TutorialActivity::class.java.name, started.component?.className)
        // Opening the tutorial from home records SplashActivity as the origin.
        assertEquals("SplashActivity", prefs().getString("fromActivity", null))
        val c = Robolectric.buildActivity(TutorialActivity::class.java, started).setup()
        // Jumps straight to the last page.
        c.get().findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        idle(1000)
        // Turning the phone recreates the screen, its pages and the page shown.
        val t = c.recreate().get()
        idle(1000)
        // layout holds each page's drawable, so tutorial_3 on the one resumed fragment shows that
        // index 2 survived recreation.
        assertEquals(R.drawable.tutorial_3, t.supportFragmentManager.fragments.filterIsInstance<TutorialFragment>().single { it.isResumed }.layout)
        t.findViewById<View>(R.id.btn_next).performClick()
        // With this origin, Done starts MainActivity instead of only finishing.
        assertEquals(MainActivity::class.java.name, shadowOf(t).nextStartedActivity.component?.className)
    }

    /**
     * Opens the RateUsDialog from iv_rate, sets the stars, confirms, and returns the intent that
     * the choice started.
     */
    private fun rate(m: MainActivity, stars: Float): Intent {
        m.findViewById<View>(R.id.iv_rate).performClick()
        val d = dialog()
        assertTrue(d is RateUsDialog && d.isShowing)
        d.findViewById<RatingBar>(R.id.rating_bar_rate_us).rating = stars
        d.click(R.id.dialog_yes_button)
        assertFalse(d.isShowing)
        return shadowOf(m).nextStartedActivity
    }

    @Test
    fun fiveStarsOpenTheStoreAndAreRemembered() {
        val m = main()
        val store = rate(m, 5f)
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${m.packageName}", store.dataString)
        // Five stars set alreadyRated.
        assertTrue(prefs().getBoolean("alreadyRated", false))
    }

    @Test
    fun fewerStarsOpenTheFeedbackMail() {
        val m = main()
        // Four stars lead to a mail to the feedback address instead of the store.
        val chooser = rate(m, 4f)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        // Below five stars, alreadyRated stays false.
        assertFalse(prefs().getBoolean("alreadyRated", false))
    }

    @Test
    fun shareAppOpensAChooserWithTheShareText() {
        val m = main()
        m.findViewById<View>(R.id.tv_share_app).performClick()
        val chooser = shadowOf(m).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share text carries a store link with the app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=com.fast.easy.videodownloader"))
    }

    @Suppress("DEPRECATION")
    @Test
    fun backOnHomeAsksToExitNoDismissesYesCloses() {
        val m = main()
        // Pressing back on home shows a RateUsDialog as an exit prompt instead of leaving at once.
        m.onBackPressed()
        val ask = dialog()
        assertTrue(ask is RateUsDialog && ask.isShowing)
        // The no button only closes the dialog; the activity keeps running.
        ask.click(R.id.dialog_no_button)
        assertFalse(ask.isShowing)
        assertFalse(m.isFinishing)
        m.onBackPressed()
        // The yes button on the second prompt finishes MainActivity.
        dialog().click(R.id.dialog_yes_button)
        assertTrue(m.isFinishing)
    }

    @Test
    fun openingASiteShowsTheAdLoadingDialogThenTheSite() {
        val m = main()
        val sites = m.findViewById<RecyclerView>(R.id.rv_sites)
        // Searches only the children that rv_sites has laid out, picking the tile by its tv_title
        // text. The call to first throws if no tile matches.
        val vimeo = (0 until sites.childCount).map { sites.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_title).text == "Vimeo" }
        vimeo.performClick()
        val loading = dialog()
        assertTrue(loading is AdLoadingDialog && loading.isShowing)
        // The loading dialog closes by itself. idle(4000) then lets any delayed work run before
        // checking that it stayed closed.
        waitFor { !loading.isShowing }
        idle(4000)
        assertFalse(loading.isShowing)
        assertTrue(m.getHomeFragment().browserVisible())
        // Visits pages 1 to 4 so that their layouts, including any layout_native holders, get
        // created.
        for (page in 1..4) { m.selectRequiredItem(page); idle(1000) }
        // A depth-first walk: a view counts if its id is layout_native, and each of its children
        // is searched the same way, so nested holders are found too.
        fun cards(v: View): List<ViewGroup> = (if (v.id == R.id.layout_native) listOf(v as ViewGroup) else listOf()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { cards(g.getChildAt(it)) } } ?: listOf())
        val all = cards(m.window.decorView)
        // At least three holders exist, and AdUtils.isExistMaxNativeAd reports false for each of
        // them.
        assertTrue(all.size >= 3)
        all.forEach { assertFalse(AdUtils.isExistMaxNativeAd(it)) }
    }

    @Test
    fun connectivityChangesReachTheHandlerUntilLowMemory() {
        val m = main()
        val cm = m.getSystemService(ConnectivityManager::class.java)
        // The callbacks that the app registered with ConnectivityManager during setup.
        val callbacks = shadowOf(cm).networkCallbacks
        // Cleared so that only logs from the events below are counted.
        ShadowLog.clear()
        // Each callback gets an available event and then a lost one, with an idle after each so
        // that queued work runs.
        callbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        idle()
        callbacks.forEach { it.onLost(cm.activeNetwork!!) }
        idle()
        // A function rather than a list, so each call reads the logs afresh.
        val logs = { ShadowLog.getLogsForTag("isloadedpreloadedad").map { it.msg } }
        // Exactly one line per event: true when the network is available, false when it is lost.
        assertEquals(listOf("true: ", "false: "), logs())
        // After onLowMemory, a new available event adds no line, so the count stays at 2.
        m.application.onLowMemory()
        callbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        idle()
        assertEquals(2, logs().size)
    }
}
