/*
 * Changes a set of settings through keys and menus, then exits with the Hungarian Exit! item. It
 * then builds a fresh view, navigation data, controller and locale strings, and checks that each
 * reads back the saved value. The distance unit and debug flag are reset in memory beforehand, so
 * only the stored settings can restore them.
 */
package sk.galvatro.vlkgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GeoPoint3D;

/**
 * Job 20: Exit! saves every setting and the next start reads them back.
 */
public class ExitRestoreTest {

    @Test
    public void exitThenStartRestoresTheSettings() throws Exception {
        Phone.start();
        Phone.key('7');
        Phone.key('#');
        Phone.key('#');
        Phone.key('3');
        Phone.key(-1);
        Phone.key('8');
        Phone.mainMenu("Setup", "Units", "Distance", "nm");
        Phone.mainMenu("Setup", "System", "Debug");
        Phone.mainMenu("Track", "Autorecord");
        Phone.mainMenu("Setup", "Language", "Magyar");
        NavData nav = VlkGps.navData;
        // Scale and position are captured before exit, to compare with the NavData built
        // afterwards.
        int scale = ((Integer) Phone.field(nav, "scale")).intValue();
        GeoPoint3D position = new GeoPoint3D(nav.getPosition());

        // Once Magyar is chosen, the Exit! item carries its Hungarian label.
        Phone.mainMenu("Kil\u00e9p\u00e9s!");

        // a new start builds its parts from the stored settings
        GeoPoint3D.setDistanceUnit(0);
        Phone.screen.setDebug(false);
        MapOverlayView view = new MapOverlayView(Phone.gps);
        assertTrue(view.getDataVisible());
        assertEquals(2, ((Integer) Phone.field(view, "bottomViewMode")).intValue());
        assertTrue(Phone.screen.isDebug());
        NavData restored = new NavData(Phone.gps);
        assertEquals(scale, ((Integer) Phone.field(restored, "scale")).intValue());
        assertTrue(restored.getPosition().isWithin(position));
        assertTrue(!restored.getAutoCenter());
        // no waypoint is selected, so the record ends with the auto zoom fields
        assertTrue(((Boolean) Phone.field(restored, "autoZoom")).booleanValue());
        assertEquals(Phone.field(nav, "zoomLevel"), Phone.field(restored, "zoomLevel"));
        GpsController controller = new GpsController(Phone.gps);
        assertEquals(2, GeoPoint3D.getDistanceUnit());
        assertTrue(controller.isTracking());
        assertTrue(controller.isRecording());
        // String 8 of the restored locale must read Útpont, which shows the language choice
        // survived.
        assertEquals("\u00datpont", new LocaleStrings().getLocalized(8));
    }
}
