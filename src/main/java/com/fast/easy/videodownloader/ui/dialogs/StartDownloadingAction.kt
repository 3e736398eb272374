/*
 * Zero-argument callback that starts the given dialog's selected download.
 */
package com.fast.easy.videodownloader.ui.dialogs

internal class StartDownloadingAction(private val dialog: QueueDialog) : Function0<Unit> {
    override fun invoke() {
        dialog.startDownloading()
    }
}
