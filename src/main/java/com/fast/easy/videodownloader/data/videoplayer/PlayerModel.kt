package com.fast.easy.videodownloader.data.videoplayer

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.fast.easy.videodownloader.ui.activities.VideoPlayerActivity
import java.io.File

/**
 * A video file on the device: realPath is its file path, uri its MediaStore content uri.
 * isNativeAd marks the ad row of the lists.
 */
data class PlayerModel(
    val name: String,
    val realPath: String,
    val fileSize: Long,
    val uri: String,
    val isNativeAd: Boolean = false
)

val playerAd = PlayerModel("", "", 0L, "", true)

fun openVideoPlayer(itemModel: ItemModel, context: Context) {
    context.startActivity(
        Intent(context, VideoPlayerActivity::class.java).putExtra("playerItem", itemModel)
    )
}

/**
 * Shares the file through the app's FileProvider ("<package>.provider").
 */
fun shareMedia(context: Context, path: String) {
    val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", File(path))
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "video/*"
    intent.putExtra(Intent.EXTRA_STREAM, uri)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, File(path).name))
}
