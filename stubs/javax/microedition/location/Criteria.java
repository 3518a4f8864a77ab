// Stand-in for JSR-179's Criteria; the LocationProvider stand-in ignores it.
package javax.microedition.location;

public class Criteria {
	public Criteria() {
	}
}
