/*
 * Suspends until the view-model's token refresh for llrt completes, always passing true.
 */
package com.bratalix.skysportsff.activities.main

/**
 * Forwards [llrt] to [MainViewModel.getTokenRefresh].
 */
internal suspend fun tokenExchangeRefreshAction(
    activity: MainActivity,
    llrt: String,
) {
    activity.model.getTokenRefresh(llrt, true)
}
