package com.fast.easy.videodownloader.data.videoplayer

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fast.easy.videodownloader.utils.defaultThenMain

/**
 * Lists the device's videos from MediaStore. Without the read permission the status becomes
 * "statusPermissionError" and onPermissionError runs; otherwise the list is read off the main
 * thread and the status tells empty ("statusError"), one video ("statusSuccessSize1") or more.
 */
open class FilesViewModel : ViewModel() {

    val status = MutableLiveData<String>()
    val allVideos = MutableLiveData<ArrayList<PlayerModel>>()
    var haveVideos = false

    fun getVideos(context: Context, onPermissionError: () -> Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            status.value = "statusPermissionError"
            onPermissionError()
            return
        }
        status.value = "statusRequesting"
        val appContext = context.applicationContext
        defaultThenMain({ loadVideos(appContext) }) { list -> postVideos(list ?: ArrayList()) }
    }

    protected fun postVideos(list: ArrayList<PlayerModel>) {
        haveVideos = list.isNotEmpty()
        allVideos.value = list
        status.value = when (list.size) {
            0 -> "statusError"
            1 -> "statusSuccessSize1"
            else -> "statusSuccess"
        }
    }

    @Suppress("DEPRECATION")
    protected open fun loadVideos(context: Context): ArrayList<PlayerModel> {
        val list = ArrayList<PlayerModel>()
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE
        )
        context.contentResolver.query(
            collection, projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val uri = ContentUris.withAppendedId(collection, cursor.getLong(0))
                list.add(
                    PlayerModel(
                        cursor.getString(1) ?: "", cursor.getString(2) ?: "", cursor.getLong(3),
                        uri.toString()
                    )
                )
            }
        }
        return list
    }
}
