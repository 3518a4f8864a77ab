// Stand-in for JSR-179's LocationProvider (the phone's internal GPS), replaying fixes from a
// text file on the host.
//
// The file is named by the system property vlkgps.location.file. It holds one fix per line:
//
//     latitude longitude altitude speed
//
// latitude and longitude in decimal degrees, altitude in metres, speed in m/s, separated by
// spaces or tabs. Blank lines and lines starting with # are ignored. If the property is unset,
// the file is missing or it holds no fixes, getInstance returns null (no internal GPS).
// A malformed line makes getInstance throw LocationException.
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class LocationProvider {
	/** Horizontal accuracy reported with every fix, in metres. */
	private static final float HORIZONTAL_ACCURACY = 5.0f;
	private static final float VERTICAL_ACCURACY = 10.0f;

	private final Location[] fixes;
	private Feeder feeder;

	private LocationProvider(Location[] fixes) {
		this.fixes = fixes;
	}

	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		String path = System.getProperty("vlkgps.location.file");
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		Vector list = new Vector();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(path));
			String line;
			int lineNo = 0;
			while ((line = in.readLine()) != null) {
				lineNo++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				StringTokenizer st = new StringTokenizer(line, " \t");
				if (st.countTokens() != 4) {
					throw new LocationException(path + ":" + lineNo + ": expected 4 fields");
				}
				try {
					double lat = Double.parseDouble(st.nextToken());
					double lon = Double.parseDouble(st.nextToken());
					float alt = Float.parseFloat(st.nextToken());
					float speed = Float.parseFloat(st.nextToken());
					list.addElement(new Location(new QualifiedCoordinates(lat, lon, alt,
							HORIZONTAL_ACCURACY, VERTICAL_ACCURACY), speed, true));
				} catch (NumberFormatException e) {
					throw new LocationException(path + ":" + lineNo + ": " + e.getMessage());
				}
			}
		} catch (IOException e) {
			throw new LocationException(path + ": " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		if (list.size() == 0) {
			return null;
		}
		Location[] fixes = new Location[list.size()];
		list.copyInto(fixes);
		return new LocationProvider(fixes);
	}

	/**
	 * Hands a fix to the listener every interval seconds (interval <= 0 means 1 s), repeating
	 * the last fix after the end of the file. A null listener stops the updates. timeout and
	 * maxAge are ignored.
	 */
	public void setLocationListener(LocationListener listener, int interval, int timeout,
			int maxAge) {
		synchronized (this) {
			if (feeder != null) {
				feeder.running = false;
				feeder.interrupt();
				feeder = null;
			}
			if (listener != null) {
				feeder = new Feeder(listener, interval <= 0 ? 1000L : interval * 1000L);
				feeder.start();
			}
		}
	}

	private final class Feeder extends Thread {
		private final LocationListener listener;
		private final long periodMillis;
		volatile boolean running = true;

		Feeder(LocationListener listener, long periodMillis) {
			super("LocationProvider stand-in");
			this.listener = listener;
			this.periodMillis = periodMillis;
			setDaemon(true);
		}

		public void run() {
			int next = 0;
			while (running) {
				listener.locationUpdated(LocationProvider.this, fixes[next]);
				if (next < fixes.length - 1) {
					next++;
				}
				try {
					Thread.sleep(periodMillis);
				} catch (InterruptedException e) {
					// setLocationListener stopped us; the loop condition ends the thread.
				}
			}
		}
	}
}
