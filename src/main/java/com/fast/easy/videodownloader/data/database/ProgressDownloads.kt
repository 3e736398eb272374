package com.fast.easy.videodownloader.data.database

/**
 * A started download. currentService (1-3) is the service slot running it, sizeDownloaded and
 * path are written by that service, downloadStatus is "statusProgress", "statusPause" or
 * "statusCancelled".
 */
data class ProgressDownloads(
    val id: Int,
    val currentService: Int,
    val downloadUrl: String,
    val pageUrl: String,
    val name: String,
    val contentType: String,
    val totalSize: Long,
    val sizeDownloaded: Long,
    val website: String,
    val quality: String,
    val path: String,
    val thumbnailUrl: String,
    val duration: String,
    val downloadStatus: String
)
