package sk.galvatro.gpsdb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import sk.galvatro.vlkgps.Widget;
import unnamed.GeoPoint3D;
import unnamed.ExternalGps;

public class ImporterCSV extends ImportHandler {

	/**
	 * Fields are split at comma, semicolon or newline; double quotes and carriage returns are
	 * dropped. Field text is decoded as UTF-8.
	 */
	public final void importFrom(InputStream is) throws IOException {
		ByteArrayOutputStream csvField = new ByteArrayOutputStream(400);
		String[] csvLine = new String[20];

		boolean vlkFormat = false;
		boolean info = true;

		int recordsize;
		recordsize = is.available();
		// total is the byte count from available(), and done counts the bytes read so far.
		this.total = recordsize;
		byte[] data = new byte[400];
		int bytesread = 0;
		int column = 0;
		while (bytesread >= 0) {
			bytesread = is.read(data);
			// At the end of the file a last line without its newline gets one.
			if (bytesread < 0 && column > 0) {
				data[0] = '\n';
				bytesread = 1;
			}

			for (int i = 0; i < bytesread; i++) {
				switch (data[i]) {
				case ',':
				case ';':
				case '\n':
					// A line with more than 20 fields overflows csvLine and throws.
					csvLine[column++] = new String(csvField.toByteArray(), "UTF-8");

					// the first line is the header
					if (info) {
						// This check runs at every separator of the first line. Comparing from the
						// literal tolerates csvLine[5] still being null.
						if ("NAME".equals(csvLine[5])) {
							vlkFormat = true;
						}
					}

					// Only a newline completes a record.
					if (data[i] == '\n') {
						if (!info) {
							if (vlkFormat) {
								Waypoint wp = new Waypoint(
										new GeoPoint3D(//
												ExternalGps.parseInt(csvLine[1]) / 2,
												ExternalGps.parseInt(csvLine[2]) / 2,
												ExternalGps.parseInt(csvLine[3]) / 100),
										new WaypointData(
												0, //
												false, false, false, //
												csvLine[5], //
												csvLine[0], //
												csvLine[7], //
												csvLine[8], //
												csvLine[6]//
										),//
										ExternalGps.parseInt(csvLine[4]) * 10, //
										ExternalGps.parseInt(csvLine[10]) //
										);
								this.database.saveWaypoint(wp);
							} else {
								Waypoint wp = new Waypoint(//
										new GeoPoint3D(csvLine[1], csvLine[2],
												csvLine[3]),//
										new WaypointData(ExternalGps
												.parseInt(csvLine[10]),//
												parseBoolean(csvLine[11]), //
												parseBoolean(csvLine[12]), //
												parseBoolean(csvLine[13]), //
												csvLine[6],//
												csvLine[0],//
												csvLine[7],//
												csvLine[8],//
												csvLine[9])//
										, Widget.parseScaled(csvLine[4], 10),//
										IconSet.getIcon(csvLine[5]));
								this.database.saveWaypoint(wp);
							}
						}
						// The header line itself is never saved as a waypoint.
						info = false;
						column = 0;
					}
					csvField.reset();
					break;
				case '"':
				case '\r':
					break;
				default:
					csvField.write(data[i]);
				}
			}
			this.done = this.total - is.available();
		}

	}

	/**
	 * Only text starting with "true" counts as true, and the check is case-sensitive. A null value
	 * throws.
	 */
	private static boolean parseBoolean(String b) {
		if (b.startsWith("true"))
			return true;
		return false;
	}
}
