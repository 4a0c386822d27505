/*
 * Lets a store supplier be passed around while reading the activity's store at call time.
 */
package com.bratalix.skysportsff.activities.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Supplies the [activity]'s [ViewModelStore].
 */
class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
