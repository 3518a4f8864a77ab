// Stand-in for the phone's serial port (a comm: connection) with an NMEA GPS receiver plugged in.
//
// "comm:<PORT>;baudrate=..." opens a port named in the system property microedition.commports.
// Its input plays the NMEA file named by the system property vlkgps.comm.nmea (default
// stubs/nmea-drive.txt) through NmeaFeed; what is written to it is swallowed, as a receiver
// ignores commands it does not know.
package vlkgps.host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.StreamConnection;

final class SerialPort implements StreamConnection {
	private final NmeaFeed feed;
	private boolean closed;

	SerialPort(String url) throws IOException {
		int end = url.indexOf(';');
		String port = url.substring("comm:".length(), end < 0 ? url.length() : end).trim();
		String ports = "," + System.getProperty("microedition.commports", "") + ",";
		if (port.length() == 0 || ports.indexOf("," + port + ",") < 0) {
			throw new ConnectionNotFoundException("no serial port " + port);
		}
		feed = NmeaFeed.fromProperty("vlkgps.comm.nmea");
	}

	public InputStream openInputStream() throws IOException {
		check();
		return feed;
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() throws IOException {
		check();
		return new OutputStream() {
			public void write(int b) throws IOException {
				check();
			}
		};
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	public void close() {
		closed = true;
		feed.close();
	}

	private void check() throws IOException {
		if (closed) throw new IOException("port closed");
	}
}
