/*
 * Wraps an activity so that its default ViewModel factory can be supplied on demand.
 */
package com.bratalix.skysportsff.activities.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Supplies the [activity]'s default [ViewModelProvider.Factory].
 */
class DefaultViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    /**
     * The property is read on each call; nothing is cached here.
     */
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
