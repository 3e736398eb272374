package com.fast.easy.videodownloader.data.whatsapp

import android.content.Context
import com.fast.easy.videodownloader.data.videoplayer.FilesViewModel
import com.fast.easy.videodownloader.data.videoplayer.PlayerModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * FilesViewModel's statuses and permission flow over the WhatsApp status videos.
 */
class WhatsappViewModel : FilesViewModel(), KoinComponent {

    private val whatsappRepository: WhatsappRepository by inject()

    override fun loadVideos(context: Context): ArrayList<PlayerModel> =
        whatsappRepository.getStatusVideos()

    /**
     * Drops the video at path from the shown list; the caller deletes the file.
     */
    fun deleteMedia(path: String) {
        postVideos(ArrayList(allVideos.value.orEmpty().filter { it.realPath != path }))
    }
}
