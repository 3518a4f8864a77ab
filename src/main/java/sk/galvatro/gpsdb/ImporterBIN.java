package sk.galvatro.gpsdb;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import unnamed.GeoMath;
import unnamed.GeoPoint3D;
import unnamed.Log;

public class ImporterBIN extends ImportHandler {

	// Format:
	// int (4Byte) : size of header [Byte]
	// byte[] header, its first byte selects the version

	// Version 0 , raw import
	// int (4Byte) : size of wp [Byte], a size <= 0 ends the list
	// byte[] (sizeof reported with previous entry) data

	// Version 1 , typed import
	// int (4Byte) : number of records
	// per record: int (4Byte) type (1 = waypoint), then the wp fields

	public final void importFrom(InputStream is) throws IOException {
		// Numbers are read big-endian, as DataInputStream always does. The stream is left open for
		// the caller.
		DataInputStream in = new DataInputStream(is);

		// The header must hold at least one byte because its first byte selects the version. A
		// size of zero or less is rejected before anything is allocated.
		int recordsize = in.readInt();
		if (recordsize < 1) {
			throw new IOException("Invalid header size " + recordsize);
		}
		byte[] header = readBytes(in, recordsize);

		// Header bytes after the first are ignored. An unknown version imports nothing and raises
		// no error.
		switch (header[0]) {
		case 0:
			readRawRecords(in);
			break;
		case 1:
			readTypedRecords(in);
			break;
		default:
			break;
		}

	}

	private void readTypedRecords(DataInputStream in) throws IOException {

		int type;
		// total holds the announced record count, but done grows only for waypoint records.
		total = in.readInt();
		for (int i = 0; i < total; i++) {

			type = in.readInt();

			switch (type) {
			case 1: // waypoint
				done++;
				// A failure to save one waypoint is logged and the loop carries on with the next
				// record. A read failure leaves the stream out of step and ends the import.
				try {
					double lat = in.readDouble();
					double lon = in.readDouble();
					double ele = in.readDouble();
					int rating = in.readInt();
					int category = in.readInt();
					int style = in.readInt();
					// This long is read only to move the stream past it to the name fields.
					in.readLong();
					String name = in.readUTF();
					String desc = in.readUTF();
					String city = in.readUTF();
					String country = in.readUTF();
					String note = in.readUTF();
					GeoPoint3D location = new GeoPoint3D( //
							GeoMath.degreesToInternal(lat),
							GeoMath.degreesToInternal(lon),
							(int) (ele * 10));
					Waypoint wp = new Waypoint(location, new WaypointData(style,
							name, desc, city, country,
							note), rating, category);
					database.saveWaypoint(wp);
					Log.log("Imported " + done);
				} catch (Exception e) {
					Log.log("Fehler beim Inserten " + e.toString());
					Log.logException(e);
					if (e instanceof IOException) throw (IOException) e;
				}
				break;
			default:
				Log.log("Unknown Type " + type);
				break;
			}
		}
	}

	private void readRawRecords(DataInputStream in) throws IOException {
		int count = 0;
		int recordsize;
		// The list ends at the first size of zero or less. If the stream ends before that, readInt
		// throws EOFException.
		while ((recordsize = in.readInt()) > 0) {
			byte[] data = readBytes(in, recordsize);
			Waypoint wp = new Waypoint(data, -1);
			database.saveWaypoint(wp);
			done++;
		}
	}

	/**
	 * read may return fewer bytes than asked for, so this loops until size bytes arrive and throws
	 * EOFException on early end of stream. For example, size 10000 uses a 4096-byte chunk and
	 * takes at least three reads.
	 */
	private static byte[] readBytes(DataInputStream in, int size)
			throws IOException {
		byte[] chunk = new byte[Math.min(size, 4096)];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}


}
