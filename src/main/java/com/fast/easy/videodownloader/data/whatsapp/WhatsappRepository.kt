package com.fast.easy.videodownloader.data.whatsapp

import android.os.Environment
import com.fast.easy.videodownloader.data.videoplayer.PlayerModel
import java.io.File

/**
 * Finds the .mp4 status videos that WhatsApp keeps on external storage (the old folder and the
 * Android 11+ one under Android/media).
 */
class WhatsappRepository {

    @Suppress("DEPRECATION")
    fun getStatusVideos(): ArrayList<PlayerModel> {
        val root = Environment.getExternalStorageDirectory()
        val list = ArrayList<PlayerModel>()
        listOf("WhatsApp/Media/.Statuses", "Android/media/com.whatsapp/WhatsApp/Media/.Statuses")
            .flatMap { File(root, it).listFiles()?.toList() ?: emptyList() }
            .filter { it.isFile && it.name.endsWith(".mp4", true) }
            .sortedByDescending { it.lastModified() }
            .forEach { list.add(PlayerModel(it.name, it.absolutePath, it.length(), it.toURI().toString())) }
        return list
    }
}
