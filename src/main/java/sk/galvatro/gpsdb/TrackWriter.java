/*
 * Output callbacks TrackExporter drives in order: begin2 once, then beginTrack, writePoint for
 * each point and endTrack per track, then end2 once.
 */
package sk.galvatro.gpsdb;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public interface TrackWriter {
	//these methods have to be concretely defined
	abstract void begin2(OutputStream out) throws UnsupportedEncodingException;
	abstract void beginTrack(String name, OutputStream out);
	abstract void writePoint(OutputStream out, TrackPoint tp);
	abstract void endTrack(OutputStream out);
	abstract void end2(OutputStream out) throws UnsupportedEncodingException;
}
