/*
 * Plain holder for a hero story's category, headline, image and image count.
 */
package com.renvivex.etlive.model.photos

class PhotosHeroModel(
    val category: String,
    val storyHead: String,
    val heroImage: String,
    val imageCount: String
)
