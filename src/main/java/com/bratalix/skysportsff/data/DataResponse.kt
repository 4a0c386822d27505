/*
 * Wraps a result with a status, and the factories fix the fields for each state: success carries
 * code, data and message, error sets code to "ERROR" with null data, and loading leaves every
 * field null.
 */
package com.bratalix.skysportsff.data

data class DataResponse<T>(
    val status: Status, val code: String?, val data: T?, val message: String?
) {
    companion object {
        fun <T> success(code: String?, message: String?, data: T?): DataResponse<T> {
            return DataResponse(Status.ESuccess, code, data, message)
        }

        fun <T> error(message: String?): DataResponse<T> {
            return DataResponse(Status.EError, "ERROR", null, message)
        }

        fun <T> loading(): DataResponse<T> {
            return DataResponse(Status.ELoading, null, null, null)
        }
    }

    enum class Status {
        ESuccess,
        EError,
        ELoading
    }


}
