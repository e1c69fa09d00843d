/*
 * Holds an image's name, type, path and optional thumbnail path.
 */
package com.ixmeto.image.entity

data class ImageResult(
    val fileName: String,
    val type: String,
    val path: String,
    val thumbPath: String?
)
