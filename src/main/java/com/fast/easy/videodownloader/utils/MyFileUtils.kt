package com.fast.easy.videodownloader.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.annotation.RequiresApi
import com.fast.easy.videodownloader.data.videoplayer.PlayerModel

class MyFileUtils(context: Context) {

    /**
     * From Android 11 media of other apps is deleted only after the user agrees in the system's
     * dialog; its result comes back through launcher.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    fun deleteMediaBulk(
        context: Context,
        list: List<PlayerModel>,
        launcher: ActivityResultLauncher<IntentSenderRequest>
    ) {
        val request = MediaStore.createDeleteRequest(context.contentResolver, list.map { Uri.parse(it.uri) })
        launcher.launch(IntentSenderRequest.Builder(request.intentSender).build())
    }
}
