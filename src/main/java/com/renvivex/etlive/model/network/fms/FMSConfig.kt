/*
 * Process-wide singleton that FMSParser fills from each response and FMSRepository passes to
 * callers. Fields start null and keep their old values when a later response omits them.
 */
package com.renvivex.etlive.model.network.fms

object FMSConfig {
    var fms_id_ttl: String? = null
    var fms_params = FMSParamsConfig
    object FMSParamsConfig {
        var _fw_vcid2: String? = null
        var fms_vcid2type: String? = null
        var fms_ramp_id: String? = null
        var fms_hh_ramp_id: String? = null
        var fms_emailhash: String? = null
        var fms_subscriberid: String? = null
        var fms_ifa: String? = null
        var fms_userid: String? = null
    }
}
