/*
 * Shared zero-argument callback that does nothing when invoked.
 */
package com.fast.easy.videodownloader.ui.dialogs

internal object NoOpAction : Function0<Unit> {
    override fun invoke() {
        // do nothing
    }
}
