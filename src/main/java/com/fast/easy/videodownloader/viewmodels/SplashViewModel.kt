package com.fast.easy.videodownloader.viewmodels

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fast.easy.videodownloader.data.database.RemoteConfigModel
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class SplashViewModel(private val firebaseRemoteConfig: FirebaseRemoteConfig) : ViewModel() {

    val splashNativeConfig = MutableLiveData<RemoteConfigModel>()

    /**
     * Fetches and activates the remote config; when done (or failed: then the shipped defaults or
     * the last activated values count) splashNativeConfig gets the switches.
     */
    fun getSplashRemoteConfig(activity: Activity) {
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(activity) {
            splashNativeConfig.value = RemoteConfigModel(firebaseRemoteConfig).apply { load() }
        }
    }
}
