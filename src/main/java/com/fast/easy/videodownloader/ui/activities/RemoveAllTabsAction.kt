package com.fast.easy.videodownloader.ui.activities

import com.fast.easy.videodownloader.ui.dialogs.SimpleDialog

/**
 * Dialog action that removes all browser tabs, then navigates home,
 * resets the tab count and dismisses the dialog.
 */
class RemoveAllTabsAction(
    private val activity: MainActivity,
    private val dialog: SimpleDialog
) : () -> Unit {

    override fun invoke() {
        // Going home, resetting the count and dismissing the dialog all wait for removeAllTabs to
        // invoke this callback.
        activity.browserTabsAdaptor.removeAllTabs(activity) {
            val fragment = activity.getHomeFragment()
            fragment.goHome()
            // The count is zero because every tab was just removed.
            fragment.updateNumTabs(0)
            dialog.dismiss()
        }
    }
}
