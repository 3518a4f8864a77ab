/*
 * Exercises two Bluetooth paths against emulated devices passed to Phone.start. One path sends
 * exported files to an OBEX receiver, which keeps every file it gets. The other runs a Syncronize
 * session with a PC peer, which records the answers and the record-store counts it sees. The tests
 * run in name order on one started program: a_ and b_ use the waypoints and track made in setup,
 * and c_ compares against the session b_ left. Sends are confirmed by polling the receiver.
 */
package sk.galvatro.vlkgps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import sk.galvatro.gpsdb.GpxFormat;
import sk.galvatro.gpsdb.ImportProgress;
import sk.galvatro.gpsdb.TrackPoint;
import unnamed.GeoPoint3D;
import unnamed.TrackFile;
import vlkgps.host.EmulatedDevice;
import vlkgps.host.ObexReceiver;
import vlkgps.host.SyncPeer;

/**
 * Jobs 12, 15 (Bluetooth export) and 19: sending files to the stand-in OBEX receiver and the
 * Syncronize session with the stand-in PC peer, both on BlueCove's emulated air.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncObexTest {
    /**
     * Both emulated devices live for the whole class, so later tests can read the files and
     * sessions collected by earlier ones.
     */
    private static ObexReceiver receiver = new ObexReceiver();
    private static SyncPeer peer = new SyncPeer();

    @BeforeClass
    public static void start() throws Exception {
        // A folder named by nanoTime gives each run its own receive directory and sync report
        // file.
        File received = new File("target/obex-" + System.nanoTime());
        System.setProperty("vlkgps.obex.dir", received.getPath());
        System.setProperty("vlkgps.sync.report", new File(received, "sync-report.txt").getPath());
        Phone.start(new EmulatedDevice[] {receiver, peer});
        Phone.waitFor("the database", new Phone.Condition() {
            public boolean holds() {
                return VlkGps.waypoints.isLoaded();
            }
        });
        // Two waypoints and a three-point track give the export and sync tests known content. The
        // track points step north by 1000 raw units from 86667480, which is N48.148600 at
        // 1,800,000 units per degree.
        FilesTest.add("N48.148600", "E017.107700", "Castle");
        FilesTest.add("N51.054220", "E013.737641", "Dresden");
        TrackFile track = new TrackFile("walk.tr");
        for (int i = 0; i < 3; i++) {
            track.addPoint(new TrackPoint(new GeoPoint3D(86667480 + i * 1000, 30793860, 1400), 36000, 1000L * i));
        }
    }

    private static void send(final String name) throws Exception {
        FilesTest.waitItem("OBEX Receiver");
        Phone.choose("OBEX Receiver");
        Phone.waitFor("the receiver to get " + name, new Phone.Condition() {
            public boolean holds() {
                List<File> files = receiver.getReceived();
                // The send counts as done only when ImportProgress is idle and the newest file the
                // receiver holds has the expected name.
                return ImportProgress.isIdle() && files.size() > 0 && files.get(files.size() - 1).getName().equals(name);
            }
        });
    }

    private static byte[] lastReceived() throws Exception {
        List<File> files = receiver.getReceived();
        return Files.readAllBytes(files.get(files.size() - 1).toPath());
    }

    @Test
    public void a_obexSendsWhatTheFileExportWrites() throws Exception {
        Phone.mainMenu("Waypoint", "Export", "File format", "GPX");
        Phone.choose("Find Bluetooth");
        send("all_waypoints.gpx");
        byte[] sent = lastReceived();
        FilesTest.export(new GpxFormat(), null, null, "all_waypoints");
        // The OBEX payload must match, byte for byte, what a file export in the same format writes
        // to disk.
        assertArrayEquals(Files.readAllBytes(new File(Phone.files, "all_waypoints.gpx").toPath()), sent);
        assertTrue(new String(sent, "UTF-8").contains("<name>Castle</name>"));

        Phone.mainMenu("Track", "Select");
        FilesTest.waitItem("walk");
        Phone.choose("walk");
        Phone.choose("Export");
        Phone.choose("Find Bluetooth");
        send("walk.gpx");
        String track = new String(lastReceived(), "UTF-8");
        // Splitting on "<trkpt " gives one more piece than there are points, so 3 means all three
        // track points were sent.
        assertEquals(3, track.split("<trkpt ").length - 1);
    }

    @Test
    public void b_syncExchangesWaypointsAndStoresWithThePeer() throws Exception {
        Phone.mainMenu("Syncronize");
        // Waits up to 60 seconds for the peer's session. Its answers are checked by index, and
        // both stores are expected to have been reported with 3 records.
        SyncPeer.Session session = peer.awaitSession(60000);
        assertNotNull("no sync session", session);
        assertTrue(session.toString(), session.isComplete());
        assertEquals("2 Added From PC", session.getAnswers().get(1));
        assertEquals("1 Unknown MSG", session.getAnswers().get(3));
        assertTrue(session.getAnswers().get(2).startsWith("2 Removed"));
        assertEquals(Integer.valueOf(3), session.getStores().get("walk.tr"));
        assertEquals(Integer.valueOf(3), session.getStores().get("default.wp"));
        assertNotNull(FilesTest.named("From PC"));
        // After the session, walk.tr is no longer among the phone's record stores.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("walk.tr"));

        // Choosing Syncronize a second time is expected to leave the GPS fix active.
        Phone.mainMenu("Syncronize");
        assertTrue(Phone.gps.currentFix.isActive());
    }

    @Test
    public void c_syncAsksForAnAuthenticatedEncryptedLink() throws Exception {
        // awaitSession(0) takes the peer's latest session, the one b_ produced, without waiting,
        // so the next session can be told apart from it by identity.
        SyncPeer.Session before = peer.awaitSession(0);
        Phone.mainMenu("Syncronize");
        SyncPeer.Session session = peer.awaitSession(60000);
        assertNotSame("no new sync session", before, session);
        assertTrue(session.toString(), session.isSecure());
        // As in b_, Syncronize is chosen a second time after the session.
        Phone.mainMenu("Syncronize");
    }
}
