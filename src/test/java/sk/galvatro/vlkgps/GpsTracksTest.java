/*
 * Drives the NMEA receiver and the GPS controller by hand. Sentences are built with their checksum
 * and fed byte by byte into one shared ExternalGps, which each test installs as the phone's
 * current fix in place of the running provider. The screen's tick listener is removed during each
 * test, and tick() feeds an RMC fix and then calls the controller's onTick itself, so the track
 * log grows only when a test asks. Later tests use the phone's menus to set the thinning threshold
 * and to record a track store, which they then show, delete and clear. The last test switches to
 * the internal GPS, which reads a fix file.
 */
package sk.galvatro.vlkgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import sk.galvatro.gpsdb.TrackLog;
import unnamed.BaseGps;
import unnamed.InternalGps;
import unnamed.SppConnection;
import unnamed.ExternalGps;

/**
 * Jobs 14, 15 (show, delete), 16 and 17 without Bluetooth: NMEA parsing, the internal GPS, the
 * thinning of fixes into the track log and recording into a track store.
 */
public class GpsTracksTest {
    /**
     * Created once and never reset, so the position, time and fix flag left by one test's
     * sentences carry into the next test.
     */
    private static ExternalGps nmea;
    /**
     * The fix source in place before the test, put back by restore().
     */
    private BaseGps before;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        nmea = new ExternalGps(new SppConnection());
    }

    /**
     * The NMEA receiver stands in for the GPS; the tests tick the controller themselves.
     */
    @Before
    public void useNmea() {
        before = Phone.gps.currentFix;
        // Without the listener, the painter's tick no longer calls the controller, so only tick()
        // below adds fixes to the log.
        Phone.screen.setTickListener(null);
        Phone.gps.currentFix = nmea;
    }

    @After
    public void restore() {
        Phone.gps.currentFix = before;
        // Hands the ticks back to the controller that useNmea took them from.
        Phone.screen.setTickListener(VlkGps.gpsController);
    }

    /**
     * @return the sentence with its checksum
     */
    static String sentence(String body) {
        // The checksum is the XOR of every character between '$' and '*'. OR-ing 0x100 always
        // gives three hex digits, so dropping the first keeps a leading zero: a sum of 0x0A
        // becomes "10a", then "0A".
        int sum = 0;
        for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
        return "$" + body + "*" + Integer.toHexString(0x100 | sum).substring(1).toUpperCase();
    }

    static void feed(ExternalGps gps, String body) {
        // CRLF ends the line so handleByte sees a complete sentence; the checksum test passes a
        // line without it to processSentence.
        String line = sentence(body) + "\r\n";
        for (int i = 0; i < line.length(); i++) gps.handleByte((byte) line.charAt(i));
    }

    @Test
    public void nmeaSentencesSetTheFix() {
        // Coordinates are degrees and minutes, so 4807.038 is 48 + 7.038/60 = 48.1173 and
        // 01131.000 is 11 + 31/60. The altitude of 545.4 m is held in tenths as 5454.
        feed(nmea, "GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,");
        assertEquals(48.1173, nmea.getPosition().getLatitude(), 1e-6);
        assertEquals(11.516667, nmea.getPosition().getLongitude(), 1e-6);
        assertEquals(5454, nmea.getPosition().getAltitude());
        assertTrue(nmea.isFixed());
        assertEquals("HDOP: 0.9m", nmea.getHdopString());

        // RMC carries no altitude, so 5454 from the GGA stays. 22.4 knots is 22.4 × 1.852 =
        // 41.4848 km/h, held as 414848, and the bearing is held at 1800000 units per degree.
        feed(nmea, "GPRMC,101010,A,5103.2532,N,01344.2585,E,022.4,084.4,171226,003.1,W");
        // The time is read in UTC so the hour check does not depend on the JVM's zone.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        utc.setTime(nmea.getCalendar().getTime());
        assertEquals(2026, utc.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, utc.get(Calendar.MONTH));
        assertEquals(10, utc.get(Calendar.HOUR_OF_DAY));
        assertEquals(51.054220, nmea.getPosition().getLatitude(), 1e-6);
        assertEquals(5454, nmea.getPosition().getAltitude());
        assertEquals(414848, nmea.getSpeed());
        assertEquals(84.4, nmea.getBearing() / 1800000.0, 1e-6);

        // The GSA lists the satellites in use and an HDOP of 1.3, which replaces the 0.9 from the
        // GGA. The two GSV parts list eight satellites.
        feed(nmea, "GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1");
        feed(nmea, "GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45");
        feed(nmea, "GPGSV,2,2,08,04,60,090,38,05,30,180,33,09,10,270,20,24,05,010,15");
        assertEquals(8, nmea.getSatelliteCount());
        // Index 2 is PRN 12, which the GSA lists, so it has status 2; index 0 is PRN 01, which the
        // GSA does not list, so it has 1. Index 4 is PRN 04, with elevation 60 and signal 38.
        assertEquals(12, nmea.getSatellite(2).getPrn());
        assertEquals(344, nmea.getSatellite(2).getAzimuth());
        assertEquals(2, nmea.getSatellite(2).getStatus());
        assertEquals(1, nmea.getSatellite(0).getStatus());
        assertEquals(38, nmea.getSatellite(4).getSignal());
        assertEquals(60, nmea.getSatellite(4).getElevation());
        assertEquals("HDOP: 1.3m", nmea.getHdopString());
    }

    @Test
    public void badChecksumAndVoidFixLeaveThePositionAlone() {
        feed(nmea, "GPRMC,101010,A,5103.2532,N,01344.2585,E,022.4,084.4,171226,003.1,W");
        int latitude = nmea.getPosition().getRawLatitude();
        long time = nmea.getCalendar().getTime().getTime();
        String bad = sentence("GPRMC,101011,A,4000.0000,N,01000.0000,E,022.4,084.4,171226,003.1,W");
        // Replaces the last checksum digit with a different one, so the sentence fails its check
        // and must not move the position to 40° N.
        nmea.processSentence(bad.substring(0, bad.length() - 1) + (bad.endsWith("0") ? "1" : "0"));
        assertEquals(latitude, nmea.getPosition().getRawLatitude());
        assertTrue(nmea.isFixed());
        // Status V marks a void fix: isFixed turns false while the position and the time of the
        // last valid fix stay.
        feed(nmea, "GPRMC,101012,V,4000.0000,N,01000.0000,E,,,171226,,");
        assertEquals(latitude, nmea.getPosition().getRawLatitude());
        assertEquals(time, nmea.getCalendar().getTime().getTime());
        assertFalse(nmea.isFixed());
        // A GGA with fix quality 0 also leaves the position alone.
        feed(nmea, "GPGGA,101013,4000.0000,N,01000.0000,E,0,00,,,M,,M,,");
        assertEquals(latitude, nmea.getPosition().getRawLatitude());
    }

    /**
     * Feeds an RMC fix to the controller the way the painter's tick does.
     */
    static void tick(int second, String lat, String lon, String knots, String course) {
        // The seconds are zero-padded so the hhmmss field keeps six digits, e.g. second 5 gives
        // 100005.
        feed(nmea, "GPRMC,1000" + (second < 10 ? "0" : "") + second + ",A," + lat + ",N," + lon + ",E," + knots + "," + course + ",171226,,");
        VlkGps.gpsController.onTick(Phone.screen);
    }

    @Test
    public void thinningKeepsEveryMoveAtZeroAndOnlyTurnsAtTwo() throws Exception {
        // At threshold 0 every fix that moves is logged. Ticks 1 and 2 share a position, so four
        // ticks give three points.
        VlkGps.trackLog.clear();
        VlkGps.gpsController.setThreshold(0);
        tick(1, "5103.0000", "01344.0000", "0.0", "0.0");
        tick(2, "5103.0000", "01344.0000", "0.0", "0.0");
        tick(3, "5103.0010", "01344.0000", "0.0", "0.0");
        tick(4, "5103.0020", "01344.0000", "0.0", "0.0");
        assertEquals(3, VlkGps.trackLog.size());

        // The threshold is set through the Track menu's input field, which checks that the field
        // reaches the controller.
        Phone.mainMenu("Track");
        Phone.enter("Trace compression", "2");
        assertEquals(2, VlkGps.gpsController.getThreshold());
        // At threshold 2, moving straight on course 0 adds nothing. The turn to 60 degrees at tick
        // 7 adds one point, and the further turn at tick 8 adds none.
        tick(5, "5103.1000", "01344.0000", "10.0", "0.0");
        tick(6, "5103.2000", "01344.0000", "10.0", "0.0");
        assertEquals(3, VlkGps.trackLog.size());
        tick(7, "5103.3000", "01344.1000", "10.0", "60.0");
        assertEquals(4, VlkGps.trackLog.size());
        tick(8, "5103.3000", "01344.1050", "10.0", "120.0");
        assertEquals(4, VlkGps.trackLog.size());
    }

    @Test
    public void aTurnBelowFourDegreesToTheRightIsNoTurnAtTwo() throws Exception {
        VlkGps.trackLog.clear();
        VlkGps.gpsController.setThreshold(0);
        // The first point is logged at threshold 0 so that the later counts start from one.
        tick(30, "5104.0000", "01344.0000", "10.0", "0.0");
        VlkGps.gpsController.setThreshold(2);
        // At threshold 2 a one-degree change of course is not logged, while a change of ten
        // degrees is.
        tick(31, "5104.1000", "01344.0000", "10.0", "1.0");
        assertEquals(1, VlkGps.trackLog.size());
        tick(32, "5104.2000", "01344.0000", "10.0", "10.0");
        assertEquals(2, VlkGps.trackLog.size());
    }

    @Test
    public void recordingFillsAStoreThatShowsDeletesAndClears() throws Exception {
        VlkGps.gpsController.setThreshold(0);
        Phone.mainMenu("Track", "Record new/Stop");
        assertTrue(VlkGps.gpsController.isRecording());
        // The test expects the new store's name to start with these 13 characters of the current
        // formatted time.
        String name = ExternalGps.formatDate(Calendar.getInstance()).substring(0, 13);
        // Latitudes run from 5103.2520 to 5103.2524, one per tick, and at threshold 0 each one is
        // recorded.
        for (int i = 20; i < 25; i++) tick(i, "5103.25" + i, "01344.2585", "1.0", "0.0");
        assertEquals(5, VlkGps.gpsController.getTrackFile().getSize());
        Phone.screen.clearMenus();
        // '*' opens the menu that holds Record new/Stop.
        Phone.key('*');
        Phone.choose("Record new/Stop");
        assertFalse(VlkGps.gpsController.isRecording());
        // After stopping, a new fix no longer reaches the store, so its size stays 5.
        tick(25, "5103.2525", "01344.2585", "1.0", "0.0");
        assertEquals(5, VlkGps.gpsController.getTrackFile().getSize());

        TrackLog log = new TrackLog();
        String[] stores = RecordStore.listRecordStores();
        String store = null;
        // Picks the .tr store with the recording's prefix; if several match, the last one listed
        // wins.
        for (int i = 0; i < stores.length; i++) if (stores[i].startsWith(name) && stores[i].endsWith(".tr")) store = stores[i];
        log.load(store);
        assertEquals(5, log.size());
        // Point 4 is 5103.2524, which is 51 + 3.2524/60 = 51.0542067.
        assertEquals(51.0542067, log.getPoint(4).getLatitude(), 1e-6);

        Phone.mainMenu("Track", "Select");
        // The Select menu lists the store without its .tr suffix.
        final String label = store.substring(0, store.length() - 3);
        FilesTest.waitItem(label);
        Phone.choose(label);
        Phone.choose("Show");
        assertEquals(5, VlkGps.trackLog.size());
        assertTrue(VlkGps.navData.getShowDistance());
        Phone.gps.getNavigator().setDataVisible(false);
        // Paints each of the seven bottom view modes with the data panel hidden and checks that
        // isDebug stays false.
        for (int mode = 0; mode < 7; mode++) {
            Phone.key('#');
            Phone.paint();
            assertFalse(Phone.screen.isDebug());
        }
        Phone.mainMenu("Track", "Select");
        FilesTest.waitItem(label);
        Phone.choose(label);
        Phone.choose("Delete!");
        assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains(store));

        Phone.mainMenu("Track", "Last track", "Show");
        boolean shown = VlkGps.navData.getShowSpeed();
        // Choosing Show again in the Last track menu flips whether speed is shown.
        Phone.choose("Show");
        assertEquals(!shown, VlkGps.navData.getShowSpeed());
        Phone.choose("Clear");
        assertEquals(0, VlkGps.trackLog.size());
    }

    @Test
    public void internalGpsMovesThePosition() throws Exception {
        // The internal GPS plays the fixes in the file named by this property.
        System.setProperty("vlkgps.location.file", new File("stubs/location-fixes.txt").getAbsolutePath());
        Phone.mainMenu("Setup", "GPS", "Internal GPS");
        // Choosing the source closes every menu.
        assertNull(Phone.menu());
        Phone.waitFor("the internal GPS", new Phone.Condition() {
            public boolean holds() {
                return Phone.gps.currentFix instanceof InternalGps;
            }
        });
        final int start = Phone.gps.currentFix.getPosition().getRawLatitude();
        // Waits for a later fix that both moves the latitude and reports a speed.
        Phone.waitFor("a second fix", new Phone.Condition() {
            public boolean holds() {
                return Phone.gps.currentFix.getPosition().getRawLatitude() != start
                        && Phone.gps.currentFix.getSpeed() > 0;
            }
        });
        assertEquals(51.0543, Phone.gps.currentFix.getPosition().getLatitude(), 0.001);
        // '5' recentres the map on the current fix.
        Phone.key('5');
        assertTrue(VlkGps.navData.getPosition().isWithin(Phone.gps.currentFix.getPosition()));
    }
}
