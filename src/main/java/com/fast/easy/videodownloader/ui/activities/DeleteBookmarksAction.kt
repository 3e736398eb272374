package com.fast.easy.videodownloader.ui.activities

import com.fast.easy.videodownloader.ui.dialogs.SimpleDialog

/**
 * Dialog action that deletes all bookmarks and dismisses the dialog.
 */
class DeleteBookmarksAction(
    private val activity: MainActivity,
    private val dialog: SimpleDialog
) : () -> Unit {
    override fun invoke() {
        // The dialog is dismissed only after the delete call returns, so it stays shown while that
        // call runs.
        activity.databaseViewModel.deleteAllBookmarks(activity)
        dialog.dismiss()
    }
}
