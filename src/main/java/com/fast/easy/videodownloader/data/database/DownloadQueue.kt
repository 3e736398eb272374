package com.fast.easy.videodownloader.data.database

import android.os.Parcel
import android.os.Parcelable

/**
 * A video detected on the open page, one row per quality. It travels to the download services as
 * the intent extra "currentDownloadItem"; website (the site's url) picks how it is fetched.
 */
data class DownloadQueue(
    val id: Int,
    val downloadUrl: String,
    val pageUrl: String,
    val name: String,
    val contentType: String,
    val size: Long,
    val website: String,
    val quality: String,
    val thumbnailUrl: String,
    val duration: String
) : Parcelable {
    val isDailyMotionVideo get() = website.contains("dailymotion.com")
    val isFacebookVideo get() = website.contains("facebook.com")
    val isTwitterVideo get() = website.contains("twitter.com")
    val isVimeoVideo get() = website.contains("vimeo.com")
    val isInstagramVideo get() = website.contains("instagram.com")
    val isLikeeVideo get() = website.contains("likee.video")
    val isChingariVideo get() = website.contains("chingari.io")

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        listOf(downloadUrl, pageUrl, name, contentType).forEach { dest.writeString(it) }
        dest.writeLong(size)
        listOf(website, quality, thumbnailUrl, duration).forEach { dest.writeString(it) }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DownloadQueue> {
            override fun createFromParcel(p: Parcel) = DownloadQueue(
                p.readInt(), p.readString()!!, p.readString()!!, p.readString()!!, p.readString()!!,
                p.readLong(), p.readString()!!, p.readString()!!, p.readString()!!, p.readString()!!
            )

            override fun newArray(size: Int) = arrayOfNulls<DownloadQueue>(size)
        }
    }
}
