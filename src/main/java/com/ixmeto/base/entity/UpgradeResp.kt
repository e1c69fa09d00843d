/*
 * Wraps a response code and message around the Data payload.
 */
package com.ixmeto.base.entity

data class UpgradeResp(
    val code: Int,
    val `data`: Data,
    val message: String
)
