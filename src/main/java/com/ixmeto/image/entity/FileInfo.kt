/*
 * Pairs a file's name with its path as an immutable value.
 */
package com.ixmeto.image.entity

data class FileInfo(
    val fileName: String,
    val filePath: String
)
