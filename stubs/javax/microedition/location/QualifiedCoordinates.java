// Stand-in for JSR-179's QualifiedCoordinates (coordinates with accuracy).
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
	private float horizontalAccuracy;
	private float verticalAccuracy;

	/**
	 * Checks no ranges, unlike JSR-179, which throws IllegalArgumentException.
	 */
	public QualifiedCoordinates(double latitude, double longitude, float altitude,
			float horizontalAccuracy, float verticalAccuracy) {
		super(latitude, longitude, altitude);
		this.horizontalAccuracy = horizontalAccuracy;
		this.verticalAccuracy = verticalAccuracy;
	}

	/** Horizontal accuracy in metres. */
	public float getHorizontalAccuracy() {
		return horizontalAccuracy;
	}
}
