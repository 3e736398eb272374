package com.fast.easy.videodownloader.data.database

/**
 * A finished download (or a saved WhatsApp status). isNativeAd marks the ad cell of the grid.
 */
data class CompletedDownloads(
    val id: Int = 0,
    val downloadUrl: String = "",
    val name: String = "",
    val contentType: String = "",
    val size: Long = 0L,
    val website: String = "",
    val quality: String = "",
    val filePath: String = "",
    val isNativeAd: Boolean = false
) {
    constructor(
        sourcePath: String, fileName: String, fileExtension: String, fileLength: Long,
        linkType: String, saveType: String, destinationPath: String
    ) : this(0, sourcePath, fileName, fileExtension, fileLength, linkType, saveType, destinationPath)
}
