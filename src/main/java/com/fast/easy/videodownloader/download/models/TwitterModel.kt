package com.fast.easy.videodownloader.download.models

import com.fast.easy.videodownloader.utils.formatDuration
import org.json.JSONObject

/**
 * One entry of the "videos" array answered by the Twitter download service.
 */
class TwitterModel(json: JSONObject) {
    val isVideo = json.optString("type", "video") == "video"
    val downloadUrl: String = json.getString("url")
    val title: String = json.optString("title", "Twitter video")
    val size = json.optLong("size")
    val quality: String = json.optString("quality")
    val thumbnailUrl: String = json.optString("thumbnail")
    val durationFormatted = formatDuration(json.optLong("duration"))
}
