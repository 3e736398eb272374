package com.fast.easy.videodownloader.data.database

data class History(val id: Int, val url: String)
