/*
 * Wraps a payload with a code and a message; a flag other than exactly success or fail makes both
 * checks false.
 */
package com.ixmeto.library.entity

data class BaseResult<T>(
    val data: T,
    val flag: String /*success || fail*/,
    val code: Int,
    val msg: String
) {

    fun isFail(): Boolean {
        return "fail" == flag
    }

    fun isSuccess(): Boolean {
        return "success" == flag
    }
}
