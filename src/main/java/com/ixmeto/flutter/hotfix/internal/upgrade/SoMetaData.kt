/*
 * One parsed so_meta.txt line; doUpgrade reads only type and newSoMD5.
 */
package com.ixmeto.flutter.hotfix.internal.upgrade

data class SoMetaData(
    val type: String,
    val arch: String,
    val oldSoMD5: String,
    val patchSoMD5: String,
    val newSoMD5: String
)
