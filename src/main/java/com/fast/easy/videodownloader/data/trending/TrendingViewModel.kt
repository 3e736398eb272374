package com.fast.easy.videodownloader.data.trending

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class TrendingViewModel(private val trendingRepository: TrendingRepository) : ViewModel() {

    val status = MutableLiveData<String>()
    val errorMessage = MutableLiveData<String?>()
    val allVideos = MutableLiveData<ArrayList<TrendingModel>>()

    /**
     * Fetches once; later calls keep the loaded list unless refetch is true.
     */
    fun getAllVideos(refetch: Boolean = false) {
        if (!refetch && (status.value == "statusRequesting" || status.value == "statusSuccess")) return
        errorMessage.value = null
        status.value = "statusRequesting"
        trendingRepository.getAllVideos { list, error ->
            if (list.isNullOrEmpty()) {
                errorMessage.value = error
                status.value = "statusError"
            } else {
                allVideos.value = list
                status.value = "statusSuccess"
            }
        }
    }
}
