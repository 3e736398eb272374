package com.fast.easy.videodownloader.data.tabs

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Lets any screen switch the main page: MainActivity observes selectedTab.
 */
class HomeOptionsViewModel : ViewModel() {
    val selectedTab = MutableLiveData<Int>()

    fun selectTab(position: Int) {
        selectedTab.value = position
    }
}
