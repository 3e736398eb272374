package com.fast.easy.videodownloader.ui.activities

/**
 * Home options click handler: selects the item at [position] in [activity].
 */
class InitHomeOptionsClick1(
    private val activity: MainActivity,
    private val position: Int
) : () -> Unit {
    /**
     * The position is fixed when the handler is built, so every click selects that same item.
     */
    override fun invoke() = activity.selectRequiredItem(position)
}
