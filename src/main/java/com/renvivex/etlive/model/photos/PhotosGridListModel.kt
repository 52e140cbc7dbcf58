/*
 * Immutable value for one grid gallery entry; photo count is kept as text.
 */
package com.renvivex.etlive.model.photos

data class PhotosGridListModel(
    val title: String,
    val photoCount: String,
    val thumbnail: String
)
