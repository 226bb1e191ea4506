package rs.lib.mp.geo

/** A point on the earth, in degrees. */
data class LatLon(val latitude: Double, val longitude: Double)
