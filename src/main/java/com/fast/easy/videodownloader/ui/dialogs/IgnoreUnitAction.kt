/*
 * One-argument callback that ignores its Unit input and does nothing.
 */
package com.fast.easy.videodownloader.ui.dialogs

internal class IgnoreUnitAction(private val dialog: QueueDialog) : Function1<Unit, Unit> {
    override fun invoke(unit: Unit) {
        // do nothing
    }
}
