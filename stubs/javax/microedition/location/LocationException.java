// Stand-in for JSR-179's LocationException.
package javax.microedition.location;

public class LocationException extends Exception {
	public LocationException() {
		super();
	}

	public LocationException(String message) {
		super(message);
	}
}
