package com.fast.easy.videodownloader.remoteConfiguration

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Builds the app's FirebaseRemoteConfig with the shipped defaults: 1 shows an ad place, 0 keeps it
 * off. The interstitial switches ship off, so a tap plays at once.
 */
class RemoteDateClient {

    fun init(context: Context): FirebaseRemoteConfig {
        FirebaseApp.initializeApp(context)
        return FirebaseRemoteConfig.getInstance().apply {
            setDefaultsAsync(
                mapOf<String, Any>(
                    "splashNative" to 1L,
                    "splashInterstatial" to 0L,
                    "trendingFragmentNative" to 1L,
                    "progressFragmentNative" to 1L,
                    "downloadFragmentNative" to 1L,
                    "videoPlayerNative" to 1L,
                    "videoPlayerClickInterstatial" to 0L,
                    "whatsAppScreenNative" to 1L
                )
            )
        }
    }
}
