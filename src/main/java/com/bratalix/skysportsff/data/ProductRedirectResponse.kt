/*
 * Serializable holder for a single nullable url string.
 */
package com.bratalix.skysportsff.data

import java.io.Serializable

data class ProductRedirectResponse(
    val url: String?
) : Serializable {

}
