// Stand-in part: the serial output of an NMEA GPS receiver, shared by the comm: port stand-in
// (SerialPort) and the Bluetooth GPS stand-in (NmeaGpsDevice).
//
// Plays the lines of an NMEA text file as a stream, looping at the end: one line about every
// 100 ms, and each $GPGGA (the start of a fix) no sooner than 1 s after the previous one, so a
// log with one fix per second plays in real time. available() counts only bytes already "sent".
package vlkgps.host;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class NmeaFeed extends InputStream {
	public static final String DEFAULT_FILE = "stubs/nmea-drive.txt";
	private static final long LINE_MS = 100;
	private static final long FIX_MS = 1000;

	private final String[] lines;
	private int next;
	private byte[] line = new byte[0];
	private int pos;
	private long nextDue;
	private long lastFix = -FIX_MS;
	private boolean closed;

	/** Reads the non-empty lines of the file; the first is due at once. */
	public NmeaFeed(String path) throws IOException {
		Vector list = new Vector();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "ISO-8859-1"));
		try {
			String s;
			while ((s = in.readLine()) != null) {
				if (s.trim().length() > 0) list.addElement(s.trim());
			}
		} finally {
			in.close();
		}
		if (list.isEmpty()) throw new IOException("no NMEA lines in " + path);
		lines = new String[list.size()];
		list.copyInto(lines);
		nextDue = System.currentTimeMillis();
	}

	/** The file named by the system property, or the default log. */
	public static NmeaFeed fromProperty(String property) throws IOException {
		return new NmeaFeed(System.getProperty(property, DEFAULT_FILE));
	}

	public synchronized int available() {
		if (closed) return 0;
		long now = System.currentTimeMillis();
		if (pos == line.length && now >= nextDue) {
			// Keeps the schedule, unless the reader fell far behind it.
			long start = now - nextDue > FIX_MS ? now : nextDue;
			if (lines[next].startsWith("$GPGGA")) lastFix = start;
			line = (lines[next] + "\r\n").getBytes();
			pos = 0;
			next = (next + 1) % lines.length;
			nextDue = start + LINE_MS;
			if (lines[next].startsWith("$GPGGA")) nextDue = Math.max(nextDue, lastFix + FIX_MS);
		}
		return line.length - pos;
	}

	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
	}

	/** Blocks until the current line has bytes, then returns at most the rest of that line. */
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		while (true) {
			synchronized (this) {
				if (closed) return -1;
				int n = Math.min(available(), len);
				if (n > 0) {
					System.arraycopy(line, pos, b, off, n);
					pos += n;
					return n;
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IOException("interrupted");
			}
		}
	}

	public synchronized void close() {
		closed = true;
	}
}
