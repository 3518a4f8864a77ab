/*
 * Drives the Setup menus of a started program through Phone and checks that each choice takes
 * effect at once. The choices cover overlay layers on the map view, the canvas debug and backlight
 * flags, the phone-type prompt, the units and coordinate format used by GeoPoint3D and GeoMath,
 * and the menu language. The program is started once for the whole class, so each test inherits
 * whatever earlier ones left set. Phone.mainMenu walks a path of item labels from the main menu,
 * and Phone.choose picks an item in the menu left open, which is how several toggles are chained
 * in one menu.
 */
package sk.galvatro.vlkgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ConfigStore;
import unnamed.GeoMath;
import unnamed.GeoPoint3D;
import unnamed.Screen;

/**
 * Job 18: the Setup screens act at once.
 */
public class SetupTest {

    /**
     * One start is shared by all tests here, so a test that leaves a menu or a setting changed
     * hands it to the next one run.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void displayLayersHideAndShow() throws Exception {
        MapOverlayView view = Phone.gps.getNavigator();
        // "Top Status" is a toggle: the first choice hides the status bar and the second, at 33,
        // shows it again.
        Phone.mainMenu("Setup", "Display", "Top Status");
        assertFalse(view.getStatusVisible());
        // Menus are closed before the check so the pixel read by statusBarShown comes from the
        // map, not from a menu drawn over it.
        Phone.screen.clearMenus();
        assertFalse(statusBarShown());
        Phone.mainMenu("Setup", "Display", "Top Status");
        assertTrue(view.getStatusVisible());
        Phone.choose("Speed");
        Phone.choose("Compas");
        Phone.choose("Altitude");
        Phone.choose("Scale");
        // Each of the four choices flips one layer off, so all four getters are expected to be
        // false together.
        assertFalse(view.getInfoVisible() || view.getCompassVisible() || view.getAltitudeVisible() || view.getScaleVisible());
        Phone.choose("Heading");
        assertTrue(VlkGps.navData.getShowBearing());
        Phone.screen.clearMenus();
        assertTrue(statusBarShown());
    }

    private static boolean statusBarShown() {
        // Samples the pixel two rows below the top edge at the middle column of a fresh paint.
        // 0x0F0F0F is the colour StartTest names as the status bar background, and either of the
        // two colours counts as the bar being shown.
        int top = Phone.pixel(Phone.paint(), Screen.width / 2, 2);
        return top == 0x0F0F0F || top == 0xDFDFDF;
    }

    @Test
    public void systemTogglesActOnTheCanvas() throws Exception {
        Phone.mainMenu("Setup", "System", "Debug");
        // Debug is a toggle: it is on after the first choice and off again after the second, at
        // 55.
        assertTrue(Phone.screen.isDebug());
        Phone.choose("Debug");
        assertFalse(Phone.screen.isDebug());
        Phone.choose("Backlight");
        assertTrue(Phone.screen.isBacklightShort());
        Phone.choose("Screen saver OFF");
        assertTrue(Phone.screen.isBacklightLong());
        Phone.choose("Day mode");
        assertTrue(Phone.gps.getNavigator().getDataVisible());
        Phone.choose("Math speed");
        // After "Math speed" no menu is expected to stay open.
        assertEquals(null, Phone.menu());
        Phone.mainMenu("Setup", "System", "Change phone type");
        // "Change phone type" resets the stored type to 0 and brings back the prompt, whose colour
        // fills the screen centre. Keys '1' then '*' answer it the same way StartTest does.
        assertEquals(0, ConfigStore.getPhoneType());
        assertEquals(0xE0E0E0, Phone.pixel(Phone.paint(), Screen.width / 2, Screen.height / 2));
        Phone.key('1');
        Phone.key('*');
        Phone.mainMenu("Setup", "Database");
        // The Records row of the Database screen is expected to end with a space and the record
        // count of the loaded waypoint database.
        assertTrue(Phone.text(Phone.item("Records")).endsWith(" " + VlkGps.waypoints.recordCount));
    }

    @Test
    public void unitsChangeEveryPrintedValue() throws Exception {
        Phone.mainMenu("Setup", "Units", "Distance", "mi");
        Phone.choose("Altitude");
        Phone.choose("ft");
        Phone.choose("Speed");
        Phone.choose("kt");
        Phone.choose("Coordinates");
        Phone.choose("DM");
        assertEquals(1, GeoPoint3D.getDistanceUnit());
        assertEquals(3, GeoPoint3D.getAltitudeUnit());
        assertEquals(3, GeoPoint3D.getSpeedUnit());
        assertEquals(1, GeoMath.getFormatMode());
        // Distances and altitudes are in tenths of a metre. Distance 10000 is 1 km, printed as
        // 0.6213 mi, and altitude 1000 is 100.0 m, printed as 328 ft.
        assertEquals("0.6213mi", GeoPoint3D.formatDistance(10000) + GeoPoint3D.getDistanceUnitName());
        assertEquals("328ft", new GeoPoint3D(0, 0, 1000).formatAltitudeWithUnit());
        assertEquals("5.3kt", GeoPoint3D.formatSpeed(100000) + GeoPoint3D.getSpeedUnitName());
        // In DM format, 0.054220° × 60 = 3.2532 minutes, so N51.054220 prints as N51°03.2532.
        assertEquals("N51\u00b003.2532", new GeoPoint3D("N51.054220", "E013.737641", "0").formatLatitude());

        Phone.mainMenu("Setup", "Units", "Distance", "m, km");
        Phone.choose("Altitude");
        Phone.choose("m, km");
        // Back in metric, the same 10000 prints as 1.000km and altitude 1000 as 100.0m.
        assertEquals("1.000km", GeoPoint3D.formatDistance(10000) + GeoPoint3D.getDistanceUnitName());
        assertEquals("100.0m", new GeoPoint3D(0, 0, 1000).formatAltitudeWithUnit());
    }

    @Test
    public void languageChangesEveryMenuText() throws Exception {
        Phone.mainMenu("Setup", "Language", "Deutsch");
        // Picking a language is expected to close the menu.
        assertEquals(null, Phone.menu());
        Phone.mainMenu("Wegpunkt");
        // The main menu now offers "Wegpunkt" and opens a menu whose title field reads the same,
        // so the texts were swapped at once.
        assertEquals("Wegpunkt", Phone.field(Phone.menu(), "title"));
        Phone.mainMenu("Einstellungen", "Sprache", "English");
        // Reaching "Waypoint" again shows English is back, and the shared program stays in English
        // for the other tests.
        Phone.mainMenu("Waypoint");
    }
}
