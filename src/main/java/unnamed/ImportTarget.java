package unnamed;

import sk.galvatro.gpsdb.TrackPoint;

/**
 * Receives the track points of an import.
 */
public interface ImportTarget {
    void addPoint(TrackPoint point);
}
