/*
 * Reads one Instagram video post from a JSON object. video_url is required, and getString throws
 * JSONException when it is missing; the other fields fall back to defaults.
 */
package com.fast.easy.videodownloader.download.models

import com.fast.easy.videodownloader.utils.formatDuration
import org.json.JSONObject

/**
 * A video post from Instagram's graphql "shortcode_media" object.
 */
class InstagramVideoModel(json: JSONObject) {
    val downloadUrl: String = json.getString("video_url")
    val thumbnailUrl: String = json.optString("display_url")
    val quality = "${json.optJSONObject("dimensions")?.optInt("height") ?: 0}p"
    val duration = formatDuration(json.optDouble("video_duration", 0.0).toLong())
    /**
     * The fallback title is used only when an object or array in the caption chain is missing. A
     * node with no text gives an empty title, and a long caption is cut to its first 60
     * characters.
     */
    val title: String = json.optJSONObject("edge_media_to_caption")?.optJSONArray("edges")
        ?.optJSONObject(0)?.optJSONObject("node")?.optString("text")?.take(60)
        ?: "Instagram ${json.optString("shortcode")}"
}
