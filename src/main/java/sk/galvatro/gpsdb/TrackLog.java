/*
 * Keeps the latest track points in a window of at most 100, plus running statistics over every
 * point ever added: distance, count, and the sum and maximum of the point values. addPoint updates
 * the statistics and then trims the oldest points. load appends stored points to the window, and
 * recalcTotal then replaces the distance with one measured over the window alone. Count, sum and
 * maximum keep their earlier values after a load.
 */
package sk.galvatro.gpsdb;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Coordinate;
import unnamed.Log;

public final class TrackLog {
    private Vector points; // Vector<TrackPoint>

    private TrackPoint last;

    private int totalDistance;

    private int count;

    private int sumValue;

    private int maxValue;

    public TrackLog() {
	this.points = new Vector(128, 16);
	this.last = null;
	this.totalDistance = 0;
	this.count = 0;
	this.sumValue = 0;
	this.maxValue = 0;
    }

    public final void addPoint(final TrackPoint trackPoint) {
	int value = trackPoint.getValue();
	points.addElement(trackPoint);
	if (last == null) {
	    last = trackPoint;
	}
	// For the first point, last is that same point, so this step measures a point against itself.
	totalDistance += last.distanceTo(trackPoint);
	sumValue += value;
	if (value > maxValue) {
	    maxValue = value;
	}
	++count;
	last = trackPoint;
	// The statistics above already include the dropped points; only the stored window shrinks.
	while (points.size() > 100) {
	    points.removeElementAt(0);
	}
    }

    public final TrackPoint getPoint(int position) {
	return (TrackPoint) points.elementAt(position);
    }

    public final void clear() {
	points.removeAllElements();
	totalDistance = 0;
	count = 0;
	sumValue = 0;
	maxValue = 0;
    }

    public final int size() {
	return points.size();
    }

    public final void load(String name) {
	RecordStore openRecordStore = null;
	try {
	    final int n = (openRecordStore = RecordStore
		    .openRecordStore(name, false)).getNumRecords();
	    Log.log(new StringBuffer().append("track records: ")
		    .append(n).toString());
	    // Reading starts at record id 2, skipping the header at id 1. With over 100 records only every second
	    // one is read. load() appends and leaves count, sum and maximum unchanged.
	    for (int n2 = 2; n2 <= n; ++n2) {
		points.addElement(new TrackPoint(openRecordStore
			.getRecord(n2)));
		if (n > 100) {
		    ++n2;
		}
		while (this.points.size() > 100) {
		    this.points.removeElementAt(0);
		}
	    }
	    openRecordStore.closeRecordStore();
	} catch (RecordStoreException ee) {
	    Log.log(ee.toString());
	    WaypointDatabase.closeQuietly(openRecordStore);
	}
	recalcTotal();
    }

    /**
     * Walks the window from newest to oldest and adds only hops longer than 10. A shorter hop
     * leaves the reference point where it is, so small steps build up until they pass 10. Example
     * with positions 0, 4, 8, 12 on a line, newest at 12: 8 is 4 away, skipped; 4 is 8 away,
     * skipped; 0 is 12 away, added; total 12.
     */
    private void recalcTotal() {
	int distance = 0;
	int n = points.size();
	Coordinate coordinate = null;
	while (n-- > 0) {
	    final TrackPoint point = getPoint(n);
	    if (coordinate == null) {
		coordinate = point;
	    }
	    final int d;
	    if ((d = coordinate.distanceTo(point)) > 10) {
		distance += d;
		coordinate = point;
	    }
	}
	this.totalDistance = distance;
    }

    public final int getTotalDistance() {
	return this.totalDistance;
    }

    /**
     * Integer division truncates, so a sum of 7 over 2 points gives 3. With no points counted it
     * returns 0.
     */
    public final int getAverage() {
	if (this.count > 0) {
	    return this.sumValue / this.count;
	}
	return 0;
    }
}
