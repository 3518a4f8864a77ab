package unnamed;

import sk.galvatro.vlkgps.Widget;

/**
 * Holds cheap 3D location and provides conversion functions.
 */
public class GeoPoint3D extends Coordinate {
    
    /**
     * Unit selectors are static, so one setting applies to every point and every formatting call.
     * Codes follow the name methods below: speed 0..3, distance 0..2, altitude 0 or 3; any other
     * code formats as an empty string.
     */
    private static int distanceUnit = 0;
    private static int altitudeUnit = 0;
    private static int speedUnit = 0;
    /**
     * Altitude above sea level in 1/10 meter.
     */
    private int altitude;

    /**
     * Valid flag of this point.
     */
    private boolean valid = false;

    
    /**
     * Creates new point with zero altitude.
     */
    public GeoPoint3D() {
        super();
        // Valid flag stays false until setValid is called.
        altitude = 0;
    }
    
    /**
     * Create new GeoPoint3D by direct assignment of raw ind. values.
     * @param latitude Latitude in integer internal format.
     * @param longitude Longitude in integer internal format.
     * @param altitude Altitude in 1/10 meters.
     */
    public GeoPoint3D(int latitude, int longitude, int altitude) {
        super(latitude, longitude);
        this.altitude = altitude;
    }

    /**
     * Clone GeoPoint3D.
     * @param other GeoPoint3D to copy coordinates from.
     */
    public GeoPoint3D(GeoPoint3D other) {
        // Copies latitude, longitude and altitude but not the valid flag, so the copy starts out
        // not valid.
        super(other.latitude, other.longitude);
        
        this.altitude = other.altitude;
    }
    
    /** 
     * Create new GeoPoint from parsed strings.
     * @param lat Latitude string
     * @param lon Longitude string
     * @param alt Altitude string
    */
    public GeoPoint3D(String lat, String lon, String alt) {
        super(lat, lon);
        setAltitude(alt);
    }
    
    //////////////////////////////////////////////////////////////////////////////
	// raw value setters

	/**
	 * Set coordinates.
	 * @param latitude Latitude in integer internal format
	 * @param longitude Longitude in integer internal format
     * @param altitude 10^-1 meters
	 */
	public final void setPosition(int latitude, int longitude, int altitude) {
        super.setPosition(latitude, longitude);
		this.altitude = altitude;
	}
    
    /**
     * Copy coordinates from another point.
     * @param geoPoint Another GeoPoint3D to copy from.
     */
    public final void copyFrom(GeoPoint3D geoPoint) {
        // Like the copy constructor, this leaves this point's valid flag as it was.
        super.setPosition(geoPoint.latitude, geoPoint.longitude);
        this.altitude = geoPoint.altitude;
    }
    
	/**
	 * Set coordinates from string values.
     * @param latStr Latitude string
     * @param lonStr Longitude string
     * @param altStr String in format AAA.A signifiying altitude in meters
	 */
	public final void setPosition(String latStr, String lonStr, String altStr) {
        super.setPosition(latStr, lonStr);
		setAltitude(altStr);
	}

    /**
     * Set altitude only.
     * @param altitude Altitude in 10^-1 meter
     */
    public final void setAltitude(int altitude) {
        // Altitude is not clipped to any range.
        this.altitude = altitude;
    }
    
    /**
     * Set altitude only from string.
     * @param altStr Altitude in a "AAA.A" format
     */
    public final void setAltitude(String altStr) {
        // The factor 10 matches the 1/10 m storage unit of the altitude field.
        this.altitude = Widget.parseScaled(altStr, 10);
    }
    
    /**
     * Get altitude so it can be set back later with setAltitude.
     * @return Altitude in encoded form, same as would be passed to setAltitude
     */
    public final int getAltitude() {
        // Raw value in 1/10 m, for example 1234 for 123.4 m.
        return altitude;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // UNIT-AWARE FORMATTING
    
    /**
     * Returns current altitude with unit description.
     * @return String formatted with current unit settings
     */
    public final String formatAltitudeWithUnit() {
        // Number and suffix both follow the static altitudeUnit, so they always agree.
        return formatAltitude(altitude) + getAltitudeUnitName();
    }
        
    public static void setDistanceUnit(int unit) {
        distanceUnit = unit;
    }
    
    public static int getDistanceUnit() { return distanceUnit; }
    
    public static void setAltitudeUnit(int unit) {
        altitudeUnit = unit;
    }

    public static int getAltitudeUnit() { return altitudeUnit; }
    
    public static void setSpeedUnit(int unit) {
        speedUnit = unit;
    }

    public static int getSpeedUnit() { return speedUnit; }
    
    /**
     * Formats speed according to unit settings.
     * @param speed Speed in 1/10000 km/h.
     * @return Formatted string without unit.
     */
    public static String formatSpeed(int speed) {
        switch (speedUnit) {
            // Input is in 1/10000 km/h. Divisors: 10000 per km/h, 36000 per m/s (3.6 km/h), 16093
            // per mph, 18520 per knot. The fourth argument drops as the value grows; for example,
            // 500000 (50 km/h) gets 0 instead of 1.
            case 0: return Widget.formatCoord(speed,10000,1,speed/10000<10?1:0);
            case 1: return Widget.formatCoord(speed,36000,1,speed/36000<100?(speed/36000<10?2:1):0);
            case 2: return Widget.formatCoord(speed,16093,1,speed/16093<10?1:0);
            case 3: return Widget.formatCoord(speed,18520,1,speed/18520<10?1:0);
            default: return "";
        }
    }
    
    /**
     * Formats altitude according to unit settings.
     * @param alt Altitude in 1/10 meter
     * @return Formatted string without unit.
     */
    public static String formatAltitude(int alt) {
        switch (altitudeUnit) {
            case 0: // meters
                // Input is in 1/10 m. Below 10000 (1000 m) the divisor 10 gives meters. From there
                // on the divisor 10000 gives thousands of meters with a "k" suffix, and the fourth
                // argument drops by one per decade. For example, 12345 (1234.5 m) uses 3.
                if (alt<1000) return Widget.formatCoord(alt,10,1,1);
                else if (alt<10000) return Widget.formatCoord(alt,10,1,0);
                else if (alt<100000) return Widget.formatCoord(alt,10000,1,3)+"k";
                else if (alt<1000000) return Widget.formatCoord(alt,10000,1,2)+"k";
                else if (alt<10000000) return Widget.formatCoord(alt,10000,1,1)+"k";
                else return Widget.formatCoord(alt,10000,1,0)+"k";
            case 3: // feet
                // One foot is 3.048 tenths of a meter, so tenths*1000/3048 gives whole feet; 1000
                // (100 m) gives 328. The product alt*1000 fits in an int only up to alt 2147483.
                return Widget.formatInt(alt*1000/3048);
            default:
                return "";
        }
    }
    
    /**
     * Formats distance according to unit settings.
     * @param dist Distance in 1/10 meter
     * @return Formatted string without unit.
     */
    public static String formatDistance(int dist) {
            switch (distanceUnit) {
                case 0: // meters
                    if (dist<1000) return Widget.formatCoord(dist,10,1,1);
                    else if (dist<10000) return Widget.formatCoord(dist,10,1,0);
                    else if (dist<100000) return Widget.formatCoord(dist,10000,1,3)+"k";
                    else if (dist<1000000) return Widget.formatCoord(dist,10000,1,2)+"k";
                    else if (dist<10000000) return Widget.formatCoord(dist,10000,1,1)+"k";
                    else return Widget.formatCoord(dist,10000,1,0)+"k";
                case 1: // statute miles
                    // 16093 tenths of a meter make one statute mile. Below one mile the fourth
                    // argument is 4, and it drops by one per decade of the value.
                    if (dist<16093) return Widget.formatCoord(dist,16093,1,4);
                    else if (dist<160930) return Widget.formatCoord(dist,16093,1,3);
                    else if (dist<1609300) return Widget.formatCoord(dist,16093,1,2);
                    else if (dist<16093000) return Widget.formatCoord(dist,16093,1,1);
                    else return Widget.formatCoord(dist,16093,1,0);
                case 2: // nautical miles
                    // 18520 tenths of a meter make one nautical mile; the steps are the same as
                    // for statute miles.
                    if (dist<18520) return Widget.formatCoord(dist,18520,1,4);
                    else if (dist<185200) return Widget.formatCoord(dist,18520,1,3);
                    else if (dist<1852000) return Widget.formatCoord(dist,18520,1,2);
                    else if (dist<18520000) return Widget.formatCoord(dist,18520,1,1);
                    else return Widget.formatCoord(dist,18520,1,0);
                default:
                    return "";
            }
    
    }

    /**
     * Codes must match formatDistance: 0 m, 1 mi, 2 nm.
     */
    public static String getDistanceUnitName() {
            switch (distanceUnit) {
                case 0: return "m"; // meters
                case 1: return "mi"; // statute miles
                case 2: return "nm"; // nautical miles
                default: return "";
            }
    }
    
    /**
     * Altitude uses only codes 0 and 3, the same ones formatAltitude handles.
     */
    public static String getAltitudeUnitName() {
    switch (altitudeUnit) {
        case 0: return "m";
        case 3: return "ft";
        default: return "";
    }
    }

    public static String getSpeedUnitName() {
        switch (speedUnit) {
            case 0: return "km/h";
            case 1: return "m/s";
            case 2: return "mph";
            case 3: return "kt";
            default: return "";
        }
    }

    /**
     * Sets the valid flag of this point.
     * @param valid true if valid
     */
    public final void setValid(boolean valid) {
        // None of the position setters touch this flag; only setValid changes it.
        this.valid = valid;
    }
    
    /**
     * Returns the valid flag of this point.
     * @return True if this point is marked valid.
     */
    public final boolean isValid() {
        return valid;
    }
    
}
