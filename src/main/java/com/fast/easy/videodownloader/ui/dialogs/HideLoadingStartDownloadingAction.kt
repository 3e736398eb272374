/*
 * Callback that hides the shared loading dialog, then starts the chosen download.
 */
package com.fast.easy.videodownloader.ui.dialogs

import com.fast.easy.videodownloader.utils.hideLoadingDialog

internal class HideLoadingStartDownloadingAction(private val dialog: QueueDialog) : Function0<Unit> {
    override fun invoke() {
        hideLoadingDialog()
        dialog.startDownloading()
    }
}
