package com.renvivex.etlive.model

/**
* Holds settings for refresh times of content, error queries, etc.
*/
object RefreshSettings {
    /**
     * Intervals are in milliseconds: 5000 is 5 seconds, 300000 is 5 minutes.
     */
    var dvrRefreshInterval = 5000L
    var vodRefreshInterval = 300000L
    var contentTimeForAds = 360L
    var errorStateRefreshTime = 5000L
}
