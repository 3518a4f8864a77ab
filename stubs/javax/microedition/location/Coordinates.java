// Stand-in for JSR-179's Coordinates (the phone's location API is not available on the host).
package javax.microedition.location;

public class Coordinates {
	/** Mean earth radius in metres (spherical model, not the WGS84 ellipsoid). */
	private static final double EARTH_RADIUS = 6371000.0;

	private double latitude;
	private double longitude;
	private float altitude;

	public Coordinates(double latitude, double longitude, float altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getAltitude() {
		return altitude;
	}

	public void setAltitude(float altitude) {
		this.altitude = altitude;
	}

	/** Great-circle (haversine) distance in metres on a sphere of radius 6371000 m. */
	public float distance(Coordinates to) {
		double lat1 = Math.toRadians(latitude);
		double lat2 = Math.toRadians(to.latitude);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(to.longitude - longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return (float) (2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	/** Initial great-circle bearing in degrees, 0 = north, 90 = east, in [0, 360). */
	public float azimuthTo(Coordinates to) {
		double lat1 = Math.toRadians(latitude);
		double lat2 = Math.toRadians(to.latitude);
		double dLon = Math.toRadians(to.longitude - longitude);
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		double deg = Math.toDegrees(Math.atan2(y, x));
		if (deg < 0) {
			deg += 360.0;
		}
		float result = (float) deg;
		return result >= 360.0f ? 0.0f : result;
	}
}
