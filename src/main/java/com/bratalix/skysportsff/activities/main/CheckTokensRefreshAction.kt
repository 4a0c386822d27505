package com.bratalix.skysportsff.activities.main

/**
 * Asks the view-model to refresh the tokens using [llrt].
 */
internal suspend fun checkTokensRefreshAction(
    activity: MainActivity,
    llrt: String,
) {
    // The flag is always true here, as in the other refresh actions.
    activity.model.getTokenRefresh(llrt, true)
}
