// Stands in for the DroidNet library (com.droidnet), which no served registry has: the same calls,
// following connectivity through ConnectivityManager's default network callback.
package com.droidnet

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

fun interface InternetConnectivityListener {
    fun onInternetConnectivityChanged(isConnected: Boolean)
}

class DroidNet private constructor(context: Context) {

    private val listeners = mutableListOf<InternetConnectivityListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var isConnected = connectivityManager.activeNetwork?.let {
        connectivityManager.getNetworkCapabilities(it)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } ?: false

    init {
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // Here any default network that becomes available counts as connected, without
            // checking whether the internet can be reached; the DroidNet library instead tests for
            // actual internet access, not just a network connection.
            override fun onAvailable(network: Network) {
                mainHandler.post { publish(true) }
            }

            override fun onLost(network: Network) {
                mainHandler.post { publish(false) }
            }
        })
    }

    private fun publish(connected: Boolean) {
        if (connected == isConnected) return
        isConnected = connected
        listeners.toList().forEach { it.onInternetConnectivityChanged(connected) }
    }

    /**
     * The new listener is told the current state at once.
     */
    fun addInternetConnectivityListener(listener: InternetConnectivityListener) {
        listeners.add(listener)
        listener.onInternetConnectivityChanged(isConnected)
    }

    fun removeInternetConnectivityChangeListener(listener: InternetConnectivityListener) {
        listeners.remove(listener)
    }

    fun removeAllInternetConnectivityChangeListeners() {
        listeners.clear()
    }

    companion object {
        private var instance: DroidNet? = null

        /**
         * Called once by the Application; a later call (a new Application) starts over.
         */
        @JvmStatic
        fun init(context: Context): DroidNet =
            DroidNet(context.applicationContext).also { instance = it }

        @JvmStatic
        fun getInstance(): DroidNet =
            instance ?: throw IllegalStateException("DroidNet.init(context) was not called")
    }
}
