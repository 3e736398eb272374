/*
 * Builds the settings screen: it toggles Wi-Fi-only downloads, clears the WebView cache, cookies
 * and history, edits the browser homepage, and opens the tutorial. onCreate inflates the view
 * binding and sets the starting state in doInit, then wires every listener in setClickListeners.
 * That order matters, because the listeners read binding and the switch's stored state must be set
 * before its change listener exists. Stored values are read and written through helpers inherited
 * from Base.
 */
package com.fast.easy.videodownloader.ui.activities

import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebView
import android.widget.Toast
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.databinding.ActivitySettingsBinding
import com.fast.easy.videodownloader.download.downloadWithWifi
import com.fast.easy.videodownloader.ui.dialogs.HomepageDialog
import com.fast.easy.videodownloader.ui.dialogs.SimpleDialog
import com.fast.easy.videodownloader.utils.isOnline
import com.fast.easy.videodownloader.utils.showToast
import com.fast.easy.videodownloader.utils.startNewActivity

class SettingsActivity : Base() {

    /**
     * Assigned only in doInit; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivitySettingsBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        doInit()
        setClickListeners()

        // The native layout container is shown only while online and hidden otherwise.
        if (isOnline(this)){
            binding.layoutNative.visibility = View.VISIBLE
            loadNativeAd()
        }else{
            binding.layoutNative.visibility = View.GONE
        }
    }



    private fun setClickListeners() {
        binding.tvWifi.setOnClickListener {
            // Flipping the switch here fires its change listener whenever the value changes, so
            // the label tap also persists the new setting.
            binding.switchWifi.isChecked = !(binding.switchWifi.isChecked)
        }
        binding.tvClearCache.setOnClickListener {
            val message = getString(R.string.do_you_want_to_clear_cache)
            val dialog = SimpleDialog(this, message)
            dialog.setPositiveAction {
                // WebView's resource cache is per application, so clearing it through a throwaway
                // instance clears it for every WebView.
                WebView(this).clearCache(true)
                val txt = getString(R.string.cache_cleared_successfully)
                showToast(this, txt)
                dialog.dismiss()
            }
            dialog.show()
        }
        binding.tvClearCookies.setOnClickListener {
            val message = getString(R.string.do_you_want_to_clear_cookies)
            val dialog = SimpleDialog(this, message)
            dialog.setPositiveAction {
                clearCookies()
                val txt = getString(R.string.cookies_cleared_successfully)
                showToast(this, txt)
                dialog.dismiss()
            }
            dialog.show()
        }
        binding.tvClearHistory.setOnClickListener {
            val message = getString(R.string.do_you_want_to_clear_history)
            val dialog = SimpleDialog(this, message)
            dialog.setPositiveAction {
                // Unlike the cache and cookie actions, no toast is shown here.
                databaseViewModel.clearHistory(this)
                dialog.dismiss()
            }
            dialog.show()
        }
        // One listener is shared by both homepage labels, so either label opens the same dialog.
        val listener = View.OnClickListener {
            val dialog = HomepageDialog(this, getHomePage())
            dialog.setPositiveAction positive@{
                // Empty input shows a toast and leaves the dialog open.
                if (it.isEmpty()) {
                    val txt = getString(R.string.enter_homepage)
                    showToast(this, txt)
                    return@positive
                }
                if (Patterns.WEB_URL.matcher(it).matches()) {
                    setHomePage(it)
                    val txt = getString(R.string.homepage_changed)
                    showToast(this, txt)
                    dialog.dismiss()
                    // The label is refreshed from the stored value, not from the raw input.
                    binding.tvHomepage2.text = getHomePage()
                    return@positive
                } else {
                    // A rejected URL leaves the dialog open so the user can correct it.
                    Toast.makeText(this, "Invalid URL", Toast.LENGTH_SHORT).show()
                }
            }
            dialog.show()
        }
        binding.tvHomepage1.setOnClickListener(listener)
        binding.tvHomepage2.setOnClickListener(listener)

        // This listener is attached after doInit set the initial checked state, so that initial
        // assignment does not write back to storage.
        binding.switchWifi.setOnCheckedChangeListener { _, isChecked ->
            setDownloadWithWifi(isChecked)
        }
        binding.ivBack.setOnClickListener { onBackPressed() }
        binding.tvTutorial.setOnClickListener {
            sharedPreferences.fromActivity = SettingsActivity::class.java.simpleName
            startNewActivity(TutorialActivity::class.java)
        }
    }

    private fun loadNativeAd() {

    }

    fun clearCookies() {
        // On API 22 and up, removeAllCookies runs asynchronously with no callback, and flush
        // writes the cookie store to persistent storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            // Older devices need the legacy sync manager around cookie removal
            val cookieSyncMngr = CookieSyncManager.createInstance(this)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            // sync forces the cleared cookie state to be written out after syncing stops.
            cookieSyncMngr.sync()
        }
    }

    private fun doInit() {
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvHomepage2.text = getHomePage()
        // The switch mirrors the stored Wi-Fi-only preference when the screen opens.
        if (this.downloadWithWifi()) {
            binding.switchWifi.isChecked = true
        } else {
            binding.switchWifi.isChecked = false
        }
    }
}
