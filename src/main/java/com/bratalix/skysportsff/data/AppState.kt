/*
 * Serializable data holder for a single nullable integer, oneTrustDisabled, which may be absent.
 */
package com.bratalix.skysportsff.data

import java.io.Serializable

data class AppState(
    val oneTrustDisabled: Int?
) : Serializable
