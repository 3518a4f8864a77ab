// Stand-in for a Bluetooth NMEA GPS receiver ("NMEA GPS", address Air.GPS_ADDRESS) on BlueCove's
// emulated air: a Serial Port service (UUID 0x1101) that streams the NMEA file named by the
// system property vlkgps.bt.nmea (default stubs/nmea-drive.txt) to each client, about one fix a
// second, looping, until the client goes away.
//
// Alone: java -cp ... -Dbluecove.stack=emulator vlkgps.host.NmeaGpsDevice (joins the air server)
package vlkgps.host;

import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public final class NmeaGpsDevice extends EmulatedDevice {
	public static final UUID SERIAL_PORT = new UUID(0x1101);

	public NmeaGpsDevice() {
		super(Air.GPS_ADDRESS);
	}

	public static void main(String[] args) {
		new NmeaGpsDevice().run();
	}

	protected void serve() throws IOException {
		StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open(
				"btspp://localhost:" + SERIAL_PORT + ";name=NMEA GPS");
		ready();
		while (true) {
			final StreamConnection client = notifier.acceptAndOpen();
			Air.fork(new Runnable() {
				public void run() {
					stream(client);
				}
			}, "NMEA GPS client");
		}
	}

	private void stream(StreamConnection client) {
		System.out.println(this + ": client connected");
		NmeaFeed feed = null;
		OutputStream out = null;
		try {
			feed = NmeaFeed.fromProperty("vlkgps.bt.nmea");
			out = client.openOutputStream();
			byte[] buffer = new byte[256];
			while (true) {
				int n = feed.read(buffer, 0, buffer.length);
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			System.out.println(this + ": client gone (" + e.getMessage() + ")");
		} finally {
			if (feed != null) feed.close();
			try {
				// BlueCove drops the link only when the streams are closed too.
				if (out != null) out.close();
				client.close();
			} catch (IOException e) {
			}
		}
	}

	public String toString() {
		return "NMEA GPS";
	}
}
