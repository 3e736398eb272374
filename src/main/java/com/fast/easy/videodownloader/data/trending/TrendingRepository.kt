package com.fast.easy.videodownloader.data.trending

import android.content.Context
import com.fast.easy.videodownloader.utils.simpleVolleyGet
import org.json.JSONObject

/**
 * Asks the Dailymotion API for its trending videos. onResult gets the list on success, or the
 * error text.
 */
class TrendingRepository(private val context: Context) {

    fun getAllVideos(onResult: (ArrayList<TrendingModel>?, String?) -> Unit) {
        simpleVolleyGet(context, trendingApiUrl) { isSuccess, result ->
            if (!isSuccess) return@simpleVolleyGet onResult(null, result)
            try {
                val array = JSONObject(result ?: "").getJSONArray("list")
                val list = ArrayList<TrendingModel>()
                for (i in 0 until array.length()) {
                    val video = array.getJSONObject(i)
                    val id = video.getString("id")
                    list.add(
                        TrendingModel(
                            id, video.optString("title"), video.optString("thumbnail_720_url"),
                            video.optString("url", "https://www.dailymotion.com/video/$id")
                        )
                    )
                }
                onResult(list, null)
            } catch (e: Exception) {
                onResult(null, e.toString())
            }
        }
    }

    private companion object {
        const val trendingApiUrl =
            "https://api.dailymotion.com/videos?fields=id,title,thumbnail_720_url,url&sort=trending&limit=50"
    }
}
