/*
 * Names the integer consent statuses. Unknown integers map to ENotAvailable instead of null.
 */
package com.bratalix.skysportsff

enum class ConsentStatus(val raw: Int) {
    EConsetGiven(1),
    EConsentNotGiven(0),
    ENotAvailable(-1);
    companion object {
        fun from(findValue: Int): ConsentStatus = ConsentStatus.values().firstOrNull { it.raw == findValue } ?: ENotAvailable
    }
}
