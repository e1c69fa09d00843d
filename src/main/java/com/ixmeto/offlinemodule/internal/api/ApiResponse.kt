/*
 * Response envelope with a status code, message and nullable payload.
 */
package com.ixmeto.offlinemodule.internal.api

data class ApiResponse<T>(
    val code: Int,
    val message: String,
    val data: T?
)
