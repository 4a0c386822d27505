/*
 * Supplies the activity's default ViewModel factory when the function is invoked, for use wherever
 * a factory-producing function is expected.
 */
package com.bratalix.skysportsff.activities.auth

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProducer(private val activity: ComponentActivity): () -> ViewModelProvider.Factory {
    override operator fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
