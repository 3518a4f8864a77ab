/*
 * Writes one waypoint, or every waypoint from the database when none is given, through the source,
 * which must implement WaypointWriter: begin, writeWaypoint, end, then a flush whose failure is
 * only logged.
 */
package sk.galvatro.gpsdb;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import unnamed.Log;

public final class WaypointExporter extends Exporter {

	private Waypoint waypoint;

	private WaypointDatabase list;

	public WaypointExporter(Named source, Waypoint singleWaypoint,
			WaypointDatabase list) {
		this.source = source;
		this.waypoint = singleWaypoint;
		this.list = list;
	}

	public final void export(OutputStream out) {

		((WaypointWriter) source).begin(out);
		// A null single waypoint selects the whole database.
		if (waypoint == null) {
			Vector wpl = list.loadAll();
			int written = 0;
			int size = wpl.size();

			Log.log("Exporting " + size + " waypoints...");

			// Iterate from the last element to the first
			for (int i = size - 1; i >= 0; --i) {
				((WaypointWriter) source).writeWaypoint(out,
						(Waypoint) wpl.elementAt(i));
				// With 4 waypoints progress goes 0, 25, 50, 75 before end is written.
				ImportProgress.setProgress(written++ * 100 / size);
				
				// Lets other threads run between waypoints.
				Thread.yield();
			}

		} else {
			((WaypointWriter) source).writeWaypoint(out, this.waypoint);
		}

		((WaypointWriter) source).end(out);

		try {
			out.flush();
		} catch (IOException ex) {
			Log.log("Could not write file: " + ex.getMessage());
		}

		Log.log("Exporting done");

	}
}
