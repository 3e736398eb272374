package com.fast.easy.videodownloader.data.database

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.fast.easy.videodownloader.utils.showToast

/**
 * The screens' door to DatabaseRepository. The lists are the repository's, so every screen sees
 * the same data; the get* calls without a return value reload a list.
 */
class DatabaseViewModel(val databaseRepository: DatabaseRepository) : ViewModel() {

    fun getAllDownloadQueue(): LiveData<ArrayList<DownloadQueue>> = databaseRepository.downloadQueue
    fun getDownloadQueue() = databaseRepository.refreshDownloadQueue()
    fun addItemInQueue(item: DownloadQueue) = databaseRepository.addItemInQueue(item)
    fun clearDownloadQueue() = databaseRepository.clearDownloadQueue()

    fun isItemAlreadyInProgress(item: DownloadQueue) = databaseRepository.isItemInProgress(item.downloadUrl)
    fun isItemAlreadyInCompleted(item: DownloadQueue) = databaseRepository.isItemInCompleted(item.downloadUrl)
    fun getFreeService() = databaseRepository.getFreeService()

    fun getAllProgressVideos(): LiveData<ArrayList<ProgressDownloads>> = databaseRepository.progressDownloads
    fun getAllInProgress() = databaseRepository.refreshProgress()
    fun addItemInProgress(item: ProgressDownloads) = databaseRepository.addItemInProgress(item)
    fun updatePauseStatus(id: Int, status: String) = databaseRepository.updatePauseStatus(id, status)

    fun getAllCompletedVideos(): LiveData<ArrayList<CompletedDownloads>> = databaseRepository.completedDownloads
    fun getAllCompletedDownloads() = databaseRepository.refreshCompleted()
    fun addItemInCompleted(item: CompletedDownloads) = databaseRepository.insertItemInCompleted(item)
    fun deleteFromCompleted(downloadUrl: String) = databaseRepository.deleteFromCompleted(downloadUrl)

    fun getAllHistory(): LiveData<ArrayList<History>> = databaseRepository.history
    fun insertHistory(url: String) = databaseRepository.insertHistory(url)
    fun deleteHistory(item: History) = databaseRepository.deleteHistory(item.id)

    fun clearHistory(context: Context) {
        databaseRepository.deleteHistory(null)
        showToast(context, "History cleared")
    }

    fun getAllBookmarks(): LiveData<ArrayList<Bookmark>> = databaseRepository.bookmarks
    fun isBookmarkExist(url: String) = databaseRepository.isBookmarkExist(url)
    fun deleteBookmark(item: Bookmark) = databaseRepository.deleteBookmark(item.id)

    fun insertBookmark(context: Context, url: String) {
        if (isBookmarkExist(url)) {
            showToast(context, "Already bookmarked")
        } else {
            databaseRepository.insertBookmark(url)
            showToast(context, "Bookmark added")
        }
    }

    fun deleteAllBookmarks(context: Context) {
        databaseRepository.deleteBookmark(null)
        showToast(context, "Bookmarks deleted")
    }
}
