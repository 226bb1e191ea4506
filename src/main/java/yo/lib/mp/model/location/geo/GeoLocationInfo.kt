package yo.lib.mp.model.location.geo

/** The device's last geolocation fix, in degrees. */
class GeoLocationInfo(var latitude: Double = 0.0, var longitude: Double = 0.0)
