/*
 * Drives the external GPS through the emulated phone: discovering a Bluetooth NMEA device, reading
 * moving fixes, storing the connection settings, switching to a serial port, turning the
 * connection off and on, and stopping it around a sync. The tests run in name order, a_ to d_,
 * because each relies on the GPS choice and connection state left by the one before. The emulated
 * device list is installed once, before all of them.
 */
package sk.galvatro.vlkgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.SppConnection;
import unnamed.ExternalGps;
import vlkgps.host.EmulatedDevice;
import vlkgps.host.NmeaGpsDevice;

/**
 * Job 17: the external GPS over Bluetooth (a stand-in NMEA device on BlueCove's emulated air) and
 * over a serial port (the comm: stand-in), chosen from Setup > GPS.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothGpsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the phone once with an emulated NMEA GPS device that Bluetooth discovery can
        // find.
        Phone.start(new EmulatedDevice[] {new NmeaGpsDevice()});
    }

    static long fixTime() {
        return Phone.gps.currentFix.getCalendar().getTime().getTime();
    }

    /**
     * First waits for any fixed external fix with satellites. It then waits for a later fix whose
     * time and raw latitude both differ, which shows fixes keep arriving from a moving source.
     */
    static void waitForMovingFix() throws Exception {
        Phone.waitFor("an external fix", new Phone.Condition() {
            public boolean holds() {
                return Phone.gps.currentFix instanceof ExternalGps && Phone.gps.currentFix.isFixed()
                        && Phone.gps.currentFix.getSatelliteCount() > 0;
            }
        });
        final long time = fixTime();
        final int latitude = Phone.gps.currentFix.getPosition().getRawLatitude();
        Phone.waitFor("the next fix", new Phone.Condition() {
            public boolean holds() {
                return fixTime() != time && Phone.gps.currentFix.getPosition().getRawLatitude() != latitude;
            }
        });
    }

    @Test
    public void a_bluetoothGpsFromDiscoveryToFix() throws Exception {
        Phone.mainMenu("Setup", "GPS", "Find Bluetooth");
        FilesTest.waitItem("NMEA GPS");
        Phone.choose("NMEA GPS");
        waitForMovingFix();
        assertEquals(51.05, Phone.gps.currentFix.getPosition().getLatitude(), 0.02);
        assertTrue(Phone.gps.currentFix.getSpeed() > 100000);
        assertTrue(Phone.gps.currentFix.getHdopString().startsWith("HDOP: 1."));
        // Key 5 is expected to move the map position onto the current fix, as the next line
        // checks.
        Phone.key('5');
        assertTrue(VlkGps.navData.getPosition().isWithin(Phone.gps.currentFix.getPosition()));

        // the URL is kept with the connection's settings for the next start
        Phone.gps.currentFix.close();
        RecordStore store = RecordStore.openRecordStore("extgps.conf", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The stored record holds an int, a boolean and a UTF string in that order. The string is
        // the btspp URL carrying the address found by discovery.
        assertEquals(1, saved.readInt());
        assertTrue(saved.readBoolean());
        assertTrue(saved.readUTF().startsWith("btspp://0B1000000011:"));
        // After close, the static reading thread of SppConnection must return to null before
        // setActive starts the connection again.
        Phone.waitFor("the connection to stop", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.field(SppConnection.class, "thread") == null;
            }
        });
        Phone.gps.currentFix.setActive(true);
        waitForMovingFix();
    }

    @Test
    public void b_serialGpsFromTheComPortAndConnectOffStops() throws Exception {
        Phone.mainMenu("Setup", "GPS", "Select COM-Port", "COM1");
        Phone.waitFor("the serial port", new Phone.Condition() {
            public boolean holds() throws Exception {
                // Reaches the serial connection through private fields, and its url must start
                // with comm:COM1.
                return String.valueOf(Phone.field(Phone.field(Phone.gps.currentFix, "connection"), "url")).startsWith("comm:COM1");
            }
        });
        waitForMovingFix();

        Phone.mainMenu("Setup", "GPS", "Connect");
        assertFalse(Phone.gps.currentFix.isActive());
        // The first 1.5 s lets any fix already in flight arrive. The fix time must then stay
        // unchanged for another 2.5 s, which shows reading has really stopped.
        Thread.sleep(1500);
        long stopped = fixTime();
        Thread.sleep(2500);
        assertEquals(stopped, fixTime());
        Phone.choose("Connect");
        assertTrue(Phone.gps.currentFix.isActive());
        waitForMovingFix();
    }

    @Test
    public void c_syncStopsTheIdleConnectionAndItStartsAgain() throws Exception {
        Phone.mainMenu("Setup", "GPS", "Connect");
        // Waits until the link reports closed, so Syncronize finds an idle connection.
        Phone.waitFor("the link to close", new Phone.Condition() {
            public boolean holds() throws Exception {
                return !((SppConnection) Phone.field(Phone.gps.currentFix, "connection")).isConnected();
            }
        });
        // The first Syncronize must end the connection's thread. After a second Syncronize,
        // Connect brings it back, and new fixes confirm that.
        Phone.mainMenu("Syncronize");
        Phone.waitFor("the connection to stop", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.field(SppConnection.class, "thread") == null;
            }
        });
        Phone.mainMenu("Syncronize");
        Phone.mainMenu("Setup", "GPS", "Connect");
        waitForMovingFix();
    }

    @Test
    public void d_connectOffIsKeptForTheNextStart() throws Exception {
        // Connect switches the GPS off before Exit! saves the settings.
        Phone.mainMenu("Setup", "GPS", "Connect");
        assertFalse(Phone.gps.currentFix.isActive());
        Phone.mainMenu("Exit!");
        // a new start builds the connection from the stored settings
        assertFalse(new ExternalGps(new SppConnection()).isActive());
    }
}
