/*
 * Computes the sun's elevation with a low-precision model. From the day count it derives the sun's
 * ecliptic longitude, then its declination and right ascension. It combines these with local
 * sidereal time and the place's latitude.
 */
package rs.lib.mp.calc;

import rs.lib.mp.geo.LatLon;

/** The sun's position in the sky at a place, for the time last set (UTC milliseconds). */
public final class PositionCalculator {
    /**
     * Zero until setTime is called.
     */
    private long time;
    private final Position position = new Position();

    public void setTime(long millis) {
        this.time = millis;
    }

    /** The sun's elevation above the horizon at the place, in degrees; the result is reused. */
    public Position calculate(LatLon place) {
        double days = time / 86400000.0 - 10957.5; // days since 2000-01-01 12:00 UTC
        double meanLongitude = Math.toRadians(normalize(280.460 + 0.9856474 * days));
        double anomaly = Math.toRadians(normalize(357.528 + 0.9856003 * days));
        double eclipticLongitude = meanLongitude + Math.toRadians(1.915 * Math.sin(anomaly) + 0.020 * Math.sin(2 * anomaly));
        double obliquity = Math.toRadians(23.439 - 0.0000004 * days);
        double declination = Math.asin(Math.sin(obliquity) * Math.sin(eclipticLongitude));
        double rightAscension = Math.atan2(Math.cos(obliquity) * Math.sin(eclipticLongitude), Math.cos(eclipticLongitude));
        // The place's longitude is added, so east longitudes raise the local sidereal time.
        double siderealTime = Math.toRadians(normalize(280.46061837 + 360.98564736629 * days + place.getLongitude()));
        double hourAngle = siderealTime - rightAscension;
        double latitude = Math.toRadians(place.getLatitude());
        // Applies sin h = sin(lat) sin(dec) + cos(lat) cos(dec) cos(hour angle). At hour angle 0
        // this reduces to 90 - |lat - dec| degrees.
        position.value = Math.toDegrees(Math.asin(Math.sin(latitude) * Math.sin(declination)
                + Math.cos(latitude) * Math.cos(declination) * Math.cos(hourAngle)));
        return position;
    }

    private static double normalize(double degrees) {
        double d = degrees % 360.0;
        // Java's % keeps the sign, so -30 becomes 330 here.
        return d < 0 ? d + 360.0 : d;
    }

    public static final class Position {
        public double value;
    }
}
