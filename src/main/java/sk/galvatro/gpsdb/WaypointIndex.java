/*
 * A two-level spatial index over waypoints, keyed by geohash strings. baseCells groups waypoints
 * by each waypoint's own getGeohash() and serves the duplicate lookup in find. cells groups them
 * by a geohash at the current precision and serves search. precision starts at 2 and grows by one
 * whenever a search cell passes 400 waypoints; every waypoint in cells is then placed again at the
 * new precision. Each added waypoint goes into one bucket of each map, and update and remove keep
 * both maps in step.
 */
package sk.galvatro.gpsdb;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.BoundingBox;
import unnamed.Coordinate;
import unnamed.Geohash;
import unnamed.Log;

public final class WaypointIndex {
    Hashtable baseCells; // Hashtable<String, WaypointBucket>

    int precision; // length of geocode hash

    Hashtable cells; // Hashtable<String, WaypointBucket>

    public WaypointIndex() {
	this.baseCells = new Hashtable();
	this.precision = 2;
	this.cells = new Hashtable();
	new Object();
    }

    /**
     * Add waypoint to index
     * 
     * @param waypoint
     */
    public final void addWaypoint(Waypoint waypoint) {
	WaypointBucket baseCell;
	Waypoint waypoint2 = waypoint;
	WaypointIndex waypointIndex = this;
	Geohash encode = waypoint2.getGeohash();
	if ((baseCell = waypointIndex.getBaseCell(encode)) == null) {
	    encode.getHash();
	    baseCell = new WaypointBucket();
	    waypointIndex.baseCells.put(encode.getHash(), baseCell);
	}
	baseCell.add(waypoint2);
	WaypointBucket bucket;
	// a crowded cell makes all waypoints be indexed again with a longer hash
	if ((bucket = waypointIndex.indexWaypoint(waypoint2)).size() > 400) {
	    WaypointIndex waypointIndex2 = this;
	    Vector vector2 = new Vector();
	    Enumeration elements;
	    Enumeration enumeration = elements = waypointIndex2.cells
		    .elements();
	    while (elements.hasMoreElements()) {
		WaypointBucket waypointBucket;
		Object[] array = (waypointBucket = (WaypointBucket) enumeration
			.nextElement()).toArray();
		for (int i = 0; i < array.length; ++i) {
		    vector2.addElement(array[i]);
		}
	    }
	    // cells is cleared only after every bucket has been copied out, so no waypoint is lost
	    // during the regrouping.
	    waypointIndex2.cells.clear();
	    ++waypointIndex2.precision;
	    Log.log(new StringBuffer().append("Current Precision : ")
		    .append(waypointIndex2.precision).toString());
	    for (int j = 0; j < vector2.size(); ++j) {
		waypointIndex2
			.indexWaypoint((Waypoint) vector2.elementAt(j));
	    }
	    Enumeration elements2 = waypointIndex2.cells.elements();
	    while (elements2.hasMoreElements()) {
		WaypointBucket waypointBucket2;
		Log.log(new StringBuffer().append("New Size : ")
			.append((waypointBucket2 = (WaypointBucket) elements2
				.nextElement()).size()).toString());
	    }
	}
    }

    /**
     * @return number of cells in index
     */
    public final int cellCount() {
	return this.cells.size();
    }

    /**
     * @return current precision
     */
    public final int getPrecision() {
	return this.precision;
    }

    /**
     * @return number of cells with base hash
     */
    public final int baseCellCount() {
	return this.baseCells.size();
    }

    /**
     * Returns the bucket the waypoint went into, so addWaypoint can check its size.
     */
    private WaypointBucket indexWaypoint(Waypoint waypoint) {
	WaypointBucket waypointBucket;
	Geohash encode = Geohash.encode(waypoint.getLatitude(), waypoint.getLongitude(),
		this.precision);
	if ((waypointBucket = (WaypointBucket) this.cells.get(encode.getHash())) == null) {
	    encode.getHash();
	    waypointBucket = new WaypointBucket();
	    this.cells.put(encode.getHash(), waypointBucket);
	}
	waypointBucket.add(waypoint);
	return waypointBucket;
    }

    private WaypointBucket getBaseCell(Geohash geohash) {
	return (WaypointBucket) this.baseCells.get(geohash.getHash());
    }

    /**
     * Only the waypoint's own base cell is searched. Returns null when that cell does not exist
     * yet.
     */
    public final PointDistance find(Waypoint waypoint) {
	WaypointBucket baseCell;
	if ((baseCell = this.getBaseCell(waypoint.getGeohash())) == null) {
	    return null;
	}
	return baseCell.nearest(waypoint);
    }

    /**
     * The position may have moved to other cells, so the waypoint is taken out of every cell and
     * indexed again.
     */
    public final void update(Waypoint waypoint) {
	// Waypoints are removed by equals from every bucket, so this works without knowing the keys of
	// the cells they were in.
	Enumeration buckets = this.baseCells.elements();
	while (buckets.hasMoreElements()) ((WaypointBucket) buckets.nextElement()).remove(waypoint);
	buckets = this.cells.elements();
	while (buckets.hasMoreElements()) ((WaypointBucket) buckets.nextElement()).remove(waypoint);
	addWaypoint(waypoint);
    }

    /**
     * Takes the waypoint out of its search cell and its base cell, which must exist.
     */
    public final boolean remove(Waypoint waypoint) {
	// The search cell is computed from the current position at the current precision. The returned
	// flag reports only the base-cell removal.
	WaypointBucket cell = (WaypointBucket) this.cells.get(Geohash.encode(waypoint.getLatitude(),
		waypoint.getLongitude(), this.precision).getHash());
	if (cell != null) cell.remove(waypoint);
	return this.getBaseCell(waypoint.getGeohash()).remove(waypoint);
    }

    /**
     * Only the box center is used: its cell at the current precision and the cells from
     * neighbors() are gathered, and the box extent does not limit the result. Nothing is sorted
     * here.
     */
    public final Vector search(BoundingBox boundingBox) {
	Coordinate center;
	Geohash encode = Geohash.encode((center = boundingBox.getCenter()).getLatitude(),
		center.getLongitude(), this.precision);
	final Vector searchedWaypoints = new Vector();
	final Vector neighbors;
	(neighbors = encode.neighbors()).addElement(encode);
	for (int i = 0; i < neighbors.size(); ++i) {
	    Geohash cell = (Geohash) neighbors.elementAt(i);
	    WaypointBucket waypointBucket;
	    if ((waypointBucket = (WaypointBucket) this.cells
		    .get(cell.getHash())) != null) {
		final Object[] array = waypointBucket.toArray();
		for (int j = 0; j < array.length; ++j) {
		    searchedWaypoints.addElement(array[j]);
		}
	    }
	}
	return searchedWaypoints;
    }
}
