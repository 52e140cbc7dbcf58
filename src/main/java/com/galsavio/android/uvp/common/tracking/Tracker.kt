package com.galsavio.android.uvp.common.tracking

interface Tracker {

  /**
   * All available tracking modules in one place, each with the name of its tracker class.
   */
  enum class Module(val trackerName: String) {
    ADOBE("AdobeTracking"),
    COMSCORE("ComscoreTracking"),
    CONVIVA("ConvivaTracking"),
    KANTAR_BARB("KantarBARBTracking"),
    MOAT("MoatTracking"),
    MUX("MuxTracking"),
    NIELSEN("NielsenTracking"),
    OZTAM("OztamTracking"),
    SPARROW("SparrowTracking"),
    VAST("VastTracking");

    companion object {
      /**
       * Tracker classes are resolved by name in this package. For example, MUX gives
       * "com.galsavio.android.uvp.tracking.MuxTracking".
       */
      private const val packageName: String = "com.galsavio.android.uvp.tracking"

      @JvmStatic
      fun getClassName(name: Module): String {
        return "$packageName.${name.trackerName}"
      }
    }
  }
}
