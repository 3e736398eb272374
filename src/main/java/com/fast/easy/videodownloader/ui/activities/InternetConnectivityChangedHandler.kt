/*
 * Writes a debug log line, tagged "isloadedpreloadedad", each time it is called with the device's
 * connectivity state.
 */
package com.fast.easy.videodownloader.ui.activities

import android.util.Log

/**
 * Internet-connectivity change handler. Logs the connectivity state.
 */
class InternetConnectivityChangedHandler(private val activity: MainActivity) : (Boolean) -> Unit {
    /**
     * A true flag logs the "true" message and a false flag logs the "false" message; nothing else
     * changes.
     */
    override fun invoke(isConnected: Boolean) {
        if (isConnected) {
            Log.d("isloadedpreloadedad", "true: ")
        } else if (isConnected.not()) {
            Log.d("isloadedpreloadedad", "false: ")
        }
    }
}
