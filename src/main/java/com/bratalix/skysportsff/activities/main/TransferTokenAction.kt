/*
 * Suspending pass-through that hands the BioUpgrade value to the view-model's transfer-token
 * request and returns once it completes.
 */
package com.bratalix.skysportsff.activities.main

import com.bratalix.skysportsff.authentication.AuthenticationManager

/**
 * Forwards the [upgrade] state to [MainViewModel.getTransferToken].
 */
internal suspend fun transferTokenAction(
    activity: MainActivity,
    upgrade: AuthenticationManager.BioUpgrade,
) {
    activity.model.getTransferToken(upgrade)
}
