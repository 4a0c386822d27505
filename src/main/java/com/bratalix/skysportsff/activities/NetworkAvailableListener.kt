package com.bratalix.skysportsff.activities

//Passes a change in network availability on to the BaseActivity
internal class NetworkAvailableListener(
    private val activity: BaseActivity,
): (Boolean) -> Unit {
    override operator fun invoke(available: Boolean) {
        // Forwards each availability change unchanged to the activity.
        activity.updateForNetwork(available)
    }
}
