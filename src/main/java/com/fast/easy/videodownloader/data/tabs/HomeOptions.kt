package com.fast.easy.videodownloader.data.tabs

/**
 * A tab of the bottom strip; HomeOptionsAdaptor draws it from isSelected.
 */
data class HomeOptions(
    val title: String,
    val selectedIcon: Int,
    val unSelectedIcon: Int,
    var isSelected: Boolean
)
