package sk.galvatro.gpsdb;

import java.io.OutputStream;

/**
 * begin is called once, then writeWaypoint once per waypoint, then end. The exporter flushes the
 * stream afterwards.
 */
public interface WaypointWriter {
	//these methods have to be concretely defined
	abstract void begin(OutputStream out);
	abstract void writeWaypoint(OutputStream out,Waypoint wp);
	abstract void end(OutputStream out);
}
