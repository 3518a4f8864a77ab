// Stand-in for JSR-179's Location (one fix handed out by the LocationProvider stand-in).
package javax.microedition.location;

public class Location {
	private final QualifiedCoordinates coordinates;
	private final float speed;
	private final boolean valid;

	/** speed in m/s, Float.NaN when unknown. */
	Location(QualifiedCoordinates coordinates, float speed, boolean valid) {
		this.coordinates = coordinates;
		this.speed = speed;
		this.valid = valid;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	/** Ground speed in m/s, Float.NaN when unknown. */
	public float getSpeed() {
		return speed;
	}

	public boolean isValid() {
		return valid;
	}
}
