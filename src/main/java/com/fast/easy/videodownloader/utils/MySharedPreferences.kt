/*
 * Reads and writes the app's settings through one private SharedPreferences instance. Each setter
 * saves with apply(), which writes in the background. A getter called right afterwards still sees
 * the new value, because apply updates the in-memory copy first.
 */
package com.fast.easy.videodownloader.utils

import android.content.Context
import com.fast.easy.videodownloader.browser.googleWebsite

/**
 * The app's settings, kept in the preferences file mainPreferences.
 */
class MySharedPreferences(context: Context) {
    private val prefs = context.getSharedPreferences(mainPreferences, Context.MODE_PRIVATE)

    /**
     * A null or missing value falls back to googleWebsite, so the homepage is never null.
     */
    fun getHomepage(): String = prefs.getString(homepageKey, null) ?: googleWebsite
    fun setHomepage(homepage: String) = prefs.edit().putString(homepageKey, homepage).apply()

    fun getSocialMediaDialog() = prefs.getBoolean(socialMediaDialog, false)
    fun setSocialMediaDialog(isShow: Boolean) = prefs.edit().putBoolean(socialMediaDialog, isShow).apply()

    /**
     * Defaults to false, so downloads use any network until the user turns Wi-Fi only on.
     */
    fun getDownloadWithWifi() = prefs.getBoolean(downloadWithWifiKey, false)
    fun setDownloadWithWifi(status: Boolean) = prefs.edit().putBoolean(downloadWithWifiKey, status).apply()

    fun getAlreadyRated() = prefs.getBoolean(alreadyRatedKey, false)
    /**
     * This only ever stores true, so once set it stays set.
     */
    fun setAlreadyRated() = prefs.edit().putBoolean(alreadyRatedKey, true).apply()

    /** true shows lists, false grids. */
    var listLayoutValue: Boolean
        get() = prefs.getBoolean(listLayoutKey, true)
        set(value) = prefs.edit().putBoolean(listLayoutKey, value).apply()

    /** Simple name of the activity that opened the tutorial. */
    var fromActivity: String
        get() = prefs.getString(fromActivityKey, null) ?: ""
        set(value) = prefs.edit().putString(fromActivityKey, value).apply()

    /** Counts the actions guarded by playVideoAfterAd. */
    fun updateHomeOptionsAdValue() =
        prefs.edit().putInt(adHomeOptionsKey, prefs.getInt(adHomeOptionsKey, 0) + 1).apply()
}
