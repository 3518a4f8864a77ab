package unnamed;

/**
 * Point on the earth with latitude and longitude in 1/1800000 of degree. Distances and bearings
 * between points are angles in the same units: a distance is the central angle between the points
 * (648000000 is a full turn) and a bearing runs 0..648000000 clockwise from north.
 */
public class Coordinate {

    /**
     * Latitude in 1/1800000 degree.
     */
    protected int latitude;

    /**
     * Longitude in 1/1800000 degree.
     */
    protected int longitude;

    public Coordinate() {
    }

    public Coordinate(int latitude, int longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * @param latitude Latitude in degrees
     * @param longitude Longitude in degrees
     */
    public Coordinate(double latitude, double longitude) {
        this(GeoMath.degreesToInternal(latitude), GeoMath.degreesToInternal(longitude));
    }

    public Coordinate(String latitude, String longitude) {
        setPosition(latitude, longitude);
    }

    public final void setPosition(int latitude, int longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Parses both texts with parseText.
     */
    public final void setPosition(String latitude, String longitude) {
        this.latitude = parseText(latitude);
        this.longitude = parseText(longitude);
    }

    public final void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    public final void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    /**
     * @return Latitude in degrees
     */
    public final double getLatitude() {
        return latitude / 1800000.0;
    }

    /**
     * @return Longitude in degrees
     */
    public final double getLongitude() {
        return longitude / 1800000.0;
    }

    public final int getRawLatitude() {
        return latitude;
    }

    public final int getRawLongitude() {
        return longitude;
    }

    /**
     * Any fixed order of points, used to order points at equal distance.
     */
    public final long getSortKey() {
        return ((long) latitude << 32) | (longitude & 0xFFFFFFFFL);
    }

    /**
     * @return true when other lies at exactly the same position; false for null
     */
    public final boolean isWithin(Coordinate other) {
        return other != null && other.latitude == latitude && other.longitude == longitude;
    }

    public final Geohash getGeohash() {
        return Geohash.encodeWithDefaultPrecision(getLatitude(), getLongitude(), 0);
    }

    /**
     * Central angle to the other point (haversine formula), in internal units.
     */
    public final int distanceTo(Coordinate other) {
        double lat1 = Math.toRadians(getLatitude());
        double lat2 = Math.toRadians(other.getLatitude());
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLon = Math.sin(Math.toRadians(other.getLongitude() - getLongitude()) / 2);
        double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
        return roundInternal(2 * asin(Math.sqrt(a > 1 ? 1 : a)));
    }

    /**
     * Initial bearing towards the other point, 0..648000000 clockwise from north. A zero distance
     * gives bearing 0.
     * @param distance The distance to the other point as returned by distanceTo
     */
    public final int angleTo(Coordinate other, int distance) {
        if (distance == 0) return 0;
        double lat1 = Math.toRadians(getLatitude());
        double lat2 = Math.toRadians(other.getLatitude());
        double dLon = Math.toRadians(other.getLongitude() - getLongitude());
        return GeoMath.normalizeAngle(GeoMath.atan2ToInternal(Math.sin(dLon) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
    }

    /**
     * Moves this point by the distance (a central angle) in the direction of the bearing, both in
     * internal units.
     */
    public final void offsetBy(int distance, int bearing) {
        double lat1 = Math.toRadians(getLatitude());
        double d = Math.toRadians(distance / 1800000.0);
        double b = Math.toRadians(bearing / 1800000.0);
        double sinLat2 = Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b);
        int lat2 = roundInternal(asin(sinLat2));
        int dLon = GeoMath.atan2ToInternal(Math.sin(b) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * sinLat2);
        latitude = lat2;
        longitude = GeoMath.normalizeAngle(longitude + dLon + 324000000) - 324000000;
    }

    /**
     * Converts a distance angle to 1/10 m on the earth's surface (circumference 400750170).
     */
    public static int toDisplay(int angle) {
        return (int) Math.floor(angle * (400750170.0 / 648000000.0) + 0.5);
    }

    public final String formatLatitude(int mode) {
        return GeoMath.formatCoordinate(latitude, mode, mode == 4 ? 1 : 2, 0, "N", "S");
    }

    public final String formatLongitude(int mode) {
        return GeoMath.formatCoordinate(longitude, mode, mode == 4 ? 1 : 3, 0, "E", "W");
    }

    /**
     * Formats with the current mode of GeoMath.
     */
    public final String formatLatitude() {
        return formatLatitude(-1);
    }

    public final String formatLongitude() {
        return formatLongitude(-1);
    }

    /**
     * Reads a coordinate text: an optional hemisphere letter at either end (S and W are negative)
     * or a leading '-', then any form GeoMath.parseCoordinate reads.
     */
    private static int parseText(String text) {
        String s = text.trim().toUpperCase();
        boolean negative = false;
        if (s.length() > 0 && "NSEW".indexOf(s.charAt(0)) >= 0) {
            negative = s.charAt(0) == 'S' || s.charAt(0) == 'W';
            s = s.substring(1).trim();
        } else if (s.length() > 0 && "NSEW".indexOf(s.charAt(s.length() - 1)) >= 0) {
            negative = s.charAt(s.length() - 1) == 'S' || s.charAt(s.length() - 1) == 'W';
            s = s.substring(0, s.length() - 1).trim();
        }
        if (s.startsWith("-")) {
            negative = !negative;
            s = s.substring(1);
        }
        int value = GeoMath.parseCoordinate(s);
        return negative ? -value : value;
    }

    /**
     * Heading.asin refined by one Newton step, which takes its error from centimetres to nothing.
     */
    private static double asin(double x) {
        double y = Heading.asin(x);
        return (x >= 1 || x <= -1) ? y : y - (Math.sin(y) - x) / Math.cos(y);
    }

    private static int roundInternal(double radians) {
        return (int) Math.floor(1800000.0 * Math.toDegrees(radians) + 0.5);
    }
}
