/*
 * Pairs each consent category with its raw group ID string; the lookup returns null when no ID
 * matches.
 */
package com.bratalix.skysportsff

enum class ConsentCategories(val raw: String) {
    ENecessary("C0001"),
    EPerformance("C0002"),
    EFunctionality("C0003"),
    EThirdPartyMarketingTargeting("C0004");
    companion object {
        fun from(findValue: String?): ConsentCategories? = ConsentCategories.values().firstOrNull { it.raw == findValue }
    }
}
