package com.fast.easy.videodownloader.ui.activities

import com.fast.easy.videodownloader.ui.dialogs.SimpleDialog

/**
 * Dialog action that clears all history and dismisses the dialog.
 */
class ClearHistoryAction(
    private val activity: MainActivity,
    private val dialog: SimpleDialog
) : () -> Unit {
    override fun invoke() {
        // The dialog is dismissed only after the clear call returns, so it stays shown while that
        // call runs.
        activity.databaseViewModel.clearHistory(activity)
        dialog.dismiss()
    }
}
