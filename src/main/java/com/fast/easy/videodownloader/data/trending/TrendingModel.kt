package com.fast.easy.videodownloader.data.trending

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.fast.easy.videodownloader.ui.activities.TrendingPlayerActivity

/**
 * A Dailymotion video: id, title, thumbnail and page url. isNativeAd marks the ad row of the lists.
 */
class TrendingModel(
    val id: String,
    val title: String,
    val thumbnailUrl: String,
    val mainUrl: String,
    val isNativeAd: Boolean = false
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "",
        parcel.readString() ?: "", parcel.readInt() == 1
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(thumbnailUrl)
        dest.writeString(mainUrl)
        dest.writeInt(if (isNativeAd) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<TrendingModel> {
        override fun createFromParcel(parcel: Parcel) = TrendingModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TrendingModel>(size)
    }
}

typealias TrendingVideoModel = TrendingModel

val trendingAd = TrendingModel("", "", "", "", true)

fun openTrendingPlayer(item: TrendingModel, context: Context) {
    context.startActivity(
        Intent(context, TrendingPlayerActivity::class.java).putExtra("trendingPlayerItem", item)
    )
}

fun shareTrendingVideo(context: Context, item: TrendingModel) {
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_SUBJECT, item.title)
    intent.putExtra(Intent.EXTRA_TEXT, item.mainUrl)
    context.startActivity(Intent.createChooser(intent, item.title))
}
