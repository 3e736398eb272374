package com.fast.easy.videodownloader.data.database

data class Bookmark(val id: Int, val url: String)
