package com.bratalix.skysportsff.activities.main

/**
 * Forwards the (logged-in link, product link) pair to
 * [MainViewModel.getProductLink]. The order matches that ViewModel API.
 */
internal suspend fun productLinkAction(
    activity: MainActivity,
    loggedInLink: String,
    link: String,
) {
    // Both parameters are strings, so swapping them would still compile without warning.
    activity.model.getProductLink(loggedInLink, link)
}
