// Stand-in for the PC side of the MIDlet's "Syncronize" ("Sync PC", address Air.SYNC_ADDRESS) on
// BlueCove's emulated air: an SPP service with the sync UUID that the MIDlet searches. For each
// connection it runs one session of the protocol the MIDlet's UploadThread answers (it sends
// "int type, int length, bytes" and reads "int code, UTF text" or the record-store stream):
// greeting (0), one waypoint "From PC" (3), track stores (4), waypoint stores (5), removing the
// tracks (6), an unknown type (99). The service asks for no security itself (a device that
// advertises the sync id need not), and the session notes whether the phone asked for an
// authenticated and encrypted link. The session's log goes to stdout and to the file named by
// the system property vlkgps.sync.report (default run/sync-report.txt).
//
// Alone: java -cp ... -Dbluecove.stack=emulator vlkgps.host.SyncPeer (joins the air server)
package vlkgps.host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

import sk.galvatro.gpsdb.Waypoint;
import sk.galvatro.gpsdb.WaypointData;
import unnamed.GeoMath;

public final class SyncPeer extends EmulatedDevice {
	public static final UUID SYNC = new UUID("223f2f70653211de8a390800200c9a66", false);
	public static final String WAYPOINT_NAME = "From PC";
	private Session last;

	/** What one session sent and got back. */
	public static final class Session {
		private final List<String> log = new ArrayList<String>();
		private final List<String> answers = new ArrayList<String>();
		private final Map<String, Integer> stores = new LinkedHashMap<String, Integer>();
		private boolean complete;
		private boolean secure;

		/** Lines like "> 3 waypoint From PC (54 bytes)" and "< 2 Added From PC". */
		public List<String> getLog() {
			return log;
		}

		/** The "code text" answers to the messages 0, 3, 6 and 99, in order. */
		public List<String> getAnswers() {
			return answers;
		}

		/** Store name to the number of records the phone sent for it (for 4 and 5). */
		public Map<String, Integer> getStores() {
			return stores;
		}

		/** Whether the whole script ran. */
		public boolean isComplete() {
			return complete;
		}

		/** Whether the phone's link was authenticated and encrypted. */
		public boolean isSecure() {
			return secure;
		}

		public String toString() {
			StringBuilder text = new StringBuilder("Sync session" + (complete ? "" : " (incomplete)") + "\n");
			for (String line : log) text.append(line).append('\n');
			return text.toString();
		}
	}

	public SyncPeer() {
		super(Air.SYNC_ADDRESS);
	}

	public static void main(String[] args) {
		new SyncPeer().run();
	}

	protected void serve() throws IOException {
		StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open(
				"btspp://localhost:" + SYNC.toString() + ";name=Sync");
		ready();
		while (true) {
			serve(notifier.acceptAndOpen());
		}
	}

	/** Runs one session on the connection, closes it, reports and returns what happened. */
	public Session serve(StreamConnection connection) {
		Session s = new Session();
		DataInputStream in = null;
		DataOutputStream out = null;
		try {
			in = connection.openDataInputStream();
			out = connection.openDataOutputStream();
			RemoteDevice phone = RemoteDevice.getRemoteDevice(connection);
			s.secure = phone.isAuthenticated() && phone.isEncrypted();
			s.log.add("link authenticated and encrypted: " + s.secure);
			send(s, out, 0, "Sync PC".getBytes("UTF-8"), "greeting");
			answer(s, in);
			Waypoint wpt = new Waypoint(GeoMath.degreesToInternal(51.06), GeoMath.degreesToInternal(13.74), 1150,
					new WaypointData(0, false, false, false, WAYPOINT_NAME, "PC", "Dresden", "", ""), 0, 53);
			send(s, out, 3, wpt.toBytes(), "waypoint " + WAYPOINT_NAME);
			answer(s, in);
			send(s, out, 4, new byte[0], "track stores");
			stores(s, in);
			send(s, out, 5, new byte[0], "waypoint stores");
			stores(s, in);
			send(s, out, 6, new byte[0], "remove tracks");
			answer(s, in);
			send(s, out, 99, new byte[0], "unknown type");
			answer(s, in);
			s.complete = true;
		} catch (IOException e) {
			s.log.add("! " + e);
		} finally {
			// BlueCove drops the link only when the streams are closed too.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
				connection.close();
			} catch (IOException e) {
			}
		}
		report(s);
		return s;
	}

	/** Waits for the next session to end (or returns the last one if none comes). */
	public synchronized Session awaitSession(long millis) throws InterruptedException {
		Session before = last;
		long end = System.currentTimeMillis() + millis;
		while (last == before && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
		return last;
	}

	private synchronized void report(Session s) {
		last = s;
		notifyAll();
		System.out.print(s);
		File file = new File(System.getProperty("vlkgps.sync.report", "run/sync-report.txt"));
		try {
			if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
			FileWriter w = new FileWriter(file);
			w.write(s.toString());
			w.close();
		} catch (IOException e) {
			System.out.println("Sync PC: cannot write " + file + ": " + e);
		}
	}

	private static void send(Session s, DataOutputStream out, int type, byte[] body, String what) throws IOException {
		out.writeInt(type);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
		s.log.add("> " + type + " " + what + " (" + body.length + " bytes)");
	}

	private static void answer(Session s, DataInputStream in) throws IOException {
		String a = in.readInt() + " " + in.readUTF();
		s.answers.add(a);
		s.log.add("< " + a);
	}

	/** Reads: 9, count of the stores sent, per store 7 length UTF (8 length bytes)* 2, then 2. */
	private static void stores(Session s, DataInputStream in) throws IOException {
		int head = in.readInt();
		if (head != 9) {
			s.log.add("< " + head + " " + in.readUTF());
			return;
		}
		int count = in.readInt();
		s.log.add("< 9 " + count + " record stores");
		for (int n = 0; n < count; n++) {
			int tag = in.readInt();
			if (tag != 7) throw new IOException("expected 7, got " + tag);
			in.readInt();
			String name = in.readUTF();
			int records = 0;
			for (int t; (t = in.readInt()) != 2; records++) {
				if (t == 1) {
					s.log.add("< 1 " + in.readUTF());
					break;
				}
				if (t != 8) throw new IOException("expected 8, 2 or 1, got " + t);
				byte[] record = new byte[in.readInt()];
				in.readFully(record);
				if (name.endsWith(".wp")) s.log.add("  record: waypoint " + new Waypoint(record, -1).getDetails().getName());
			}
			s.stores.put(name, Integer.valueOf(records));
			s.log.add("< 7 " + name + ": " + records + " records < 2");
		}
		if (in.readInt() != 2) throw new IOException("expected 2 after " + count + " stores");
		s.log.add("< 2 end");
	}

	public String toString() {
		return "Sync PC";
	}
}
