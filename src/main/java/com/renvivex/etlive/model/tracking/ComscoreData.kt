/*
 * Pairs a string-to-string metadata map with an integer content type.
 */
package com.renvivex.etlive.model.tracking

data class ComscoreData(val metadata: HashMap<String, String>, val contentType: Int)
