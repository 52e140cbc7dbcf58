/*
 * Immutable value pairing a tray category string with one ETLiveSegment.
 */
package com.renvivex.etlive.model

data class CurrentlyPlayingSegment(val trayCategory: String, val segment: ETLiveSegment)
