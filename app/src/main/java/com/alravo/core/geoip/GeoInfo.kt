/*
 * Location and network of a node; fillJson adds lat, lon and, when known, isp to a JSON map.
 */
package com.alravo.core.geoip

class GeoInfo(
    val cellular: Boolean, val lat: Double, val lon: Double, val isp: String?, val tagPrefix: String?
) {
    fun fillJson(map: MutableMap<String, Any>) {
        map["lat"] = lat
        map["lon"] = lon
        isp?.let { map["isp"] = it }
    }
}
