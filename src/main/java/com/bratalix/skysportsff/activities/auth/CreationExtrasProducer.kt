package com.bratalix.skysportsff.activities.auth

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

//Uses the given extras producer if there is one, otherwise the activity's default creation extras
class CreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity): () -> CreationExtras {
    override operator fun invoke(): CreationExtras {
        // A supplied producer wins outright; the activity's default extras are not merged in.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
