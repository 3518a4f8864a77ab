/*
 * Writes one named track, or every record store whose name ends in ".tr" when the name is "all",
 * through the source, which must implement TrackWriter. Calls go begin2, then for each track
 * beginTrack, writePoint per point and endTrack, then end2 and a flush; an IOException is logged
 * and stops the export.
 */
package sk.galvatro.gpsdb;

import java.io.OutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Log;

public final class TrackExporter extends Exporter {

	private String trackName;

	// constructor
	public TrackExporter(Named source, String selectedTrack) {
		this.source = source;
		this.trackName = selectedTrack;
	}

	// concrete implementation
	public final void export(OutputStream out) {
		try {
			// write header
			((TrackWriter) source).begin2(out);
			if (trackName.equals("all")) {
				String[] trackNames = RecordStore.listRecordStores();
				for (int i = 0; i < trackNames.length; i++) {
					if (trackNames[i].endsWith(".tr"))
						exportTrack(trackNames[i], out);
				}
			} else {
				exportTrack(trackName, out);
			}
			((TrackWriter) source).end2(out);
			// as the waypoint exporter, it flushes and leaves closing to the caller
			out.flush();
		} catch (IOException uee) {
			Log.log("Error Exporting Track" + uee.getMessage());
		}
		Log.log("Exporting done");
	}

	private void exportTrack(String name, OutputStream out) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			int trackpoints = rs.getNumRecords();

			// Record 1 holds the track header, so a store with 5 records has 4 points at ids 2 to
			// 5.
			trackpoints--;// the first record is not counted

			Log.log("track records: " + trackpoints);

			((TrackWriter) source).beginTrack(name, out);

			int written = 0;
			
			// the points follow the header at record id 1, oldest first
			for (int id = 2; id <= trackpoints + 1; id++) {
				TrackPoint tp = new TrackPoint(rs.getRecord(id));

				((TrackWriter) source).writePoint(out, tp);

				// With 4 points progress goes 0, 25, 50, 75.
				ImportProgress.setProgress(written++*100/trackpoints);
			}

			rs.closeRecordStore();

		} catch (RecordStoreException re) {
			// On a store error the store is closed quietly and endTrack below is still written.
			Log.log(re.toString());
			WaypointDatabase.closeQuietly(rs);
		}

		((TrackWriter) source).endTrack(out);
	}
}
