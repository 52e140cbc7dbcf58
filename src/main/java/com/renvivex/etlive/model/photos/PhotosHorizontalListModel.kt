/*
 * Immutable value for a horizontal gallery row with its photo strings.
 */
package com.renvivex.etlive.model.photos

data class PhotosHorizontalListModel(
    val title: String,
    val photoCount: String,
    val photos: List<String>
)
