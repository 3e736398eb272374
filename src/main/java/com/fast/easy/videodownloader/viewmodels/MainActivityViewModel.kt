package com.fast.easy.videodownloader.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * clipDataFound carries a link read from the clipboard; HomeFragment opens it in a new tab.
 */
class MainActivityViewModel : ViewModel() {
    val clipDataFound = MutableLiveData<String>()
}
