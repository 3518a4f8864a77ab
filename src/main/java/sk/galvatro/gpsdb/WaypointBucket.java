/*
 * A list of waypoints guarded by a private lock, used as one cell in both maps of WaypointIndex.
 * Each method holds the lock for its whole body. toArray returns a copy, so callers can walk it
 * without the lock.
 */
package sk.galvatro.gpsdb;

import java.util.Vector;

import unnamed.BoundingBox;
import unnamed.Coordinate;

public final class WaypointBucket {
    private Vector waypoints = new Vector();

    private Object lock = new Object();

    public final boolean remove(Waypoint waypoint) {
	synchronized (this.lock) {
	    return this.waypoints.removeElement(waypoint);
	}
    }

    /**
     * The waypoint must already be present, found by equals. Otherwise indexOf gives -1 and
     * setElementAt throws.
     */
    public final void replace(Waypoint waypoint) {
	synchronized (this.lock) {
	    this.waypoints.setElementAt(waypoint, this.waypoints
		    .indexOf(waypoint));
	}
    }

    public final void add(Waypoint waypoint) {
	synchronized (this.lock) {
	    this.waypoints.addElement(waypoint);
	}
    }

    /**
     * Pairs the given waypoint with each member, sorts the pairs with DistanceComparator and
     * returns the first. Returns null when the bucket is empty.
     */
    public final PointDistance nearest(Waypoint waypoint) {
	synchronized (this.lock) {
	    final Vector vector = new Vector();
	    for (int i = 0; i < this.waypoints.size(); ++i) {
		vector.addElement(new PointDistance(waypoint,
			(Coordinate) this.waypoints.elementAt(i)));
	    }
	    BoundingBox.sort(vector, new DistanceComparator());
	    if (vector.size() > 0) {
		return (PointDistance) vector.elementAt(0);
	    }
	    return null;
	}
    }

    public final Object[] toArray() {
	final Object lock;
	synchronized (lock = this.lock) {
	    final Object[] array = new Object[this.waypoints.size()];
	    this.waypoints.copyInto(array);
	    return array;
	}
    }

    public final int size() {
	synchronized (this.lock) {
	    return this.waypoints.size();
	}
    }
}
