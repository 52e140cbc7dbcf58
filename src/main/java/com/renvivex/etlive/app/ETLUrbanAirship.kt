/*
 * Declares two private preference key constants and an empty, memberless class.
 */
package com.renvivex.etlive.app

private const val URBAN_AIRSHIP_SHARED_PREF_KEY = "etLiveUASharedPrefKey"
private const val URBAN_AIRSHIP_IS_FIRST_RUN = "etLiveUASharedPrefKey"

class ETLUrbanAirship()
