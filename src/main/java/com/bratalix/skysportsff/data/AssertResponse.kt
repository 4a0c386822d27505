/*
 * Serializable holder of a nullable assertion plus nullable error and error_description strings.
 */
package com.bratalix.skysportsff.data

import java.io.Serializable

data class AssertResponse(
    val assertion: String?,
    val error: String?,
    val error_description: String?

): Serializable {

}
