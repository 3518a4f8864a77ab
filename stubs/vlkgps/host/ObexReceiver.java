// Stand-in for a Bluetooth OBEX Object Push receiver ("OBEX Receiver", address Air.OBEX_ADDRESS),
// such as a PC or another phone, on BlueCove's emulated air: the OPP service (UUID 0x1105)
// accepts CONNECT and PUT and saves each object's bytes under its NAME header (reduced to a plain
// file name) in the folder named by the system property vlkgps.obex.dir (default
// run/obex-received).
//
// Alone: java -cp ... -Dbluecove.stack=emulator vlkgps.host.ObexReceiver (joins the air server)
package vlkgps.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.UUID;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public final class ObexReceiver extends EmulatedDevice {
	public static final UUID OBEX_OBJECT_PUSH = new UUID(0x1105);
	private final List<File> received = new ArrayList<File>();

	public ObexReceiver() {
		super(Air.OBEX_ADDRESS);
	}

	public static void main(String[] args) {
		new ObexReceiver().run();
	}

	protected void serve() throws IOException {
		SessionNotifier notifier = (SessionNotifier) MicroeditionConnector.open(
				"btgoep://localhost:" + OBEX_OBJECT_PUSH + ";name=OPP");
		ready();
		while (true) {
			notifier.acceptAndOpen(new Handler());
		}
	}

	/** The files saved so far, oldest first. */
	public synchronized List<File> getReceived() {
		return new ArrayList<File>(received);
	}

	private final class Handler extends ServerRequestHandler {
		public int onConnect(HeaderSet request, HeaderSet reply) {
			return ResponseCodes.OBEX_HTTP_OK;
		}

		public int onPut(Operation op) {
			try {
				String name = (String) op.getReceivedHeaders().getHeader(HeaderSet.NAME);
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = op.openInputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) > 0;) body.write(buffer, 0, n);
				in.close();
				File dir = new File(System.getProperty("vlkgps.obex.dir", "run/obex-received"));
				dir.mkdirs();
				File file = new File(dir, plainName(name));
				FileOutputStream out = new FileOutputStream(file);
				body.writeTo(out);
				out.close();
				synchronized (ObexReceiver.this) {
					received.add(file);
				}
				System.out.println("OBEX Receiver: got " + body.size() + " bytes as " + file);
				return ResponseCodes.OBEX_HTTP_OK;
			} catch (IOException e) {
				System.out.println("OBEX Receiver: PUT failed: " + e);
				return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
			}
		}
	}

	/** The last path part of the name, with anything but letters, digits, '.', '-', '_' made '_'. */
	static String plainName(String name) {
		if (name == null) name = "";
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		name = name.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "");
		return name.length() == 0 ? "object-" + System.currentTimeMillis() : name;
	}

	public String toString() {
		return "OBEX Receiver";
	}
}
