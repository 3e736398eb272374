/*
 * Acts as a ViewModel factory lambda: each call asks Koin for the MainActivityViewModel tied to
 * the given owner, passing on the optional qualifier and parameter supplier unchanged.
 */
package com.fast.easy.videodownloader.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import com.fast.easy.videodownloader.viewmodels.MainActivityViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [MainActivityViewModel] for [owner] through Koin.
 */
class MainActivityViewModelProvider(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ViewModel {
    override fun invoke(): ViewModel {
        // The cast requires owner to be a ComponentActivity; any other ViewModelStoreOwner makes
        // invoke throw a ClassCastException.
        return (owner as ComponentActivity).getViewModel<MainActivityViewModel>(
            qualifier = qualifier,
            parameters = parameters
        )
    }
}
