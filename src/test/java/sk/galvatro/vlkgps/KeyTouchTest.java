/*
 * Presses keys and touches the screen of the running phone, then reads private fields of NavData
 * and of the overlay view to check the effect. The checks cover panning, zooming, rotating and
 * recentring the map, switching the data panel and bottom views, auto zoom, and menus opened or
 * focused by touch. All tests share the MIDlet's NavData, so scale, rotation and centring left by
 * one test carry into the next. Several tests press '5' first, to recentre before they measure.
 */
package sk.galvatro.vlkgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Menu;
import unnamed.Screen;
import unnamed.ZoomLevel;

/**
 * Jobs 2, 3 and 4: what each key and touch on the map does.
 */
public class KeyTouchTest {
    private static NavData nav;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        nav = VlkGps.navData;
        // Later checks compare the map against the fix, so this waits for its first position.
        Phone.waitFor("the dummy fix", new Phone.Condition() {
            public boolean holds() {
                return Phone.gps.currentFix.getPosition().getRawLatitude() != 0;
            }
        });
    }

    /**
     * Reads a private int of NavData through Phone.field, which also searches superclasses.
     */
    private static int intField(String name) throws Exception {
        return ((Integer) Phone.field(nav, name)).intValue();
    }

    @Test
    public void keysPanZoomRotateAndRecentre() throws Exception {
        Phone.key('5');
        java.lang.reflect.Field scale = NavData.class.getDeclaredField("scale");
        scale.setAccessible(true);
        // A known starting scale. '3' multiplies it by 4/5, from 100000000 to 80000000, labelled
        // 5000km; two more presses give 51200000, labelled 2000km. '1' multiplies by 5/4, giving
        // 64000000.
        scale.setInt(nav, 100000000);
        assertTrue(nav.getAutoCenter());
        Phone.key('3');
        assertEquals(80000000, intField("scale"));
        assertEquals("5000km", Phone.field(nav, "scaleLabel"));
        Phone.key('3');
        Phone.key('3');
        assertEquals("2000km", Phone.field(nav, "scaleLabel"));
        Phone.key('1');
        assertEquals(64000000, intField("scale"));

        int latitude = nav.getPosition().getRawLatitude();
        // Key -1 pans north and turns auto centre off; -4 raises the longitude and -3 lowers it.
        Phone.key(-1);
        assertFalse(nav.getAutoCenter());
        assertTrue(nav.getPosition().getRawLatitude() > latitude);
        int longitude = nav.getPosition().getRawLongitude();
        Phone.key(-4);
        assertTrue(nav.getPosition().getRawLongitude() > longitude);
        longitude = nav.getPosition().getRawLongitude();
        Phone.key(-3);
        assertTrue(nav.getPosition().getRawLongitude() < longitude);
        // Turned a quarter clockwise, north is at the right of the screen.
        java.lang.reflect.Field rotation = NavData.class.getDeclaredField("rotation");
        rotation.setAccessible(true);
        // At 1800000 units per degree, 162000000 is a quarter turn, so the pan that raised the
        // longitude now raises the latitude.
        rotation.setInt(nav, 162000000);
        latitude = nav.getPosition().getRawLatitude();
        Phone.key(-4);
        assertTrue(nav.getPosition().getRawLatitude() > latitude);
        rotation.setInt(nav, 0);

        Phone.key('4');
        // '4' and '6' each turn by 9000000, five degrees; holding '5' resets the rotation to 0.
        assertEquals(9000000, intField("rotation"));
        Phone.key('6');
        Phone.key('6');
        assertEquals(-9000000, intField("rotation"));
        Phone.screen.keyRepeated('5');
        assertEquals(0, intField("rotation"));

        Phone.key('5');
        assertTrue(nav.getAutoCenter());
        assertTrue(nav.getPosition().isWithin(Phone.gps.currentFix.getPosition()));
        // The test expects auto centre back on after a pan with -2 followed by '2'.
        Phone.key(-2);
        Phone.key('2');
        assertTrue(nav.getAutoCenter());
    }

    @Test
    public void keysSwitchModes() throws Exception {
        MapOverlayView view = Phone.gps.getNavigator();
        boolean day = view.getDataVisible();
        // '7' toggles the data panel, and the second press restores it.
        Phone.key('7');
        assertEquals(!day, view.getDataVisible());
        Phone.key('7');
        int mode = ((Integer) Phone.field(view, "bottomViewMode")).intValue();
        // '#' steps bottomViewMode modulo 7, so seven presses come back to the start, and each
        // mode is painted once.
        for (int i = 1; i <= 7; i++) {
            Phone.key('#');
            assertEquals((mode + i) % 7, ((Integer) Phone.field(view, "bottomViewMode")).intValue());
            Phone.paint();
            assertFalse(Phone.screen.isDebug());
        }

        Phone.key('8');
        assertTrue(((Boolean) Phone.field(nav, "autoZoom")).booleanValue());
        int level = intField("zoomLevel");
        assertTrue(level >= 5);
        // Auto zoom sets the scale from the zoom level: ZoomLevel.scaleFor at the current
        // latitude, times the screen width.
        assertEquals((int) (ZoomLevel.scaleFor(nav.getPosition().getLatitude(), level) * Screen.width), intField("scale"));
        // With auto zoom on, '3' and '1' step the zoom level rather than the scale; '5' then ends
        // auto zoom.
        Phone.key('3');
        assertEquals(level + 1, intField("zoomLevel"));
        Phone.key('1');
        Phone.key('1');
        assertEquals(level - 1, intField("zoomLevel"));
        Phone.key('5');
        assertFalse(((Boolean) Phone.field(nav, "autoZoom")).booleanValue());
    }

    @Test
    public void touchesOpenMenusAndPress() throws Exception {
        int top = StatusBarView.getBarHeight();
        // The top right corner opens the main menu, and the top left corner opens the waypoint
        // create menu.
        Phone.touch(Screen.width - 5, 3);
        assertSame(Phone.gps.getMenu().mainMenu, Phone.menu());
        Phone.screen.clearMenus();
        Phone.touch(5, 3);
        assertSame(Phone.gps.getMenu().waypointCreateMenu, Phone.menu());
        Phone.screen.clearMenus();

        Phone.key('5');
        int scale = intField("scale");
        // Icons in the row under the status bar: 18 px right of centre zooms by 4/5, 36 px left
        // rotates by -9000000, and 36 px right rotates by +9000000.
        Phone.touch(Screen.width / 2 + 18, top + 10);
        assertEquals(scale * 4 / 5, intField("scale"));
        Phone.touch(Screen.width / 2 - 36, top + 10);
        assertEquals(-9000000, intField("rotation"));
        Phone.touch(Screen.width / 2 + 36, top + 10);
        assertEquals(0, intField("rotation"));

        MapOverlayView view = Phone.gps.getNavigator();
        boolean day = view.getDataVisible();
        // The bottom left corner toggles the data panel, and the bottom right corner changes the
        // bottom view.
        Phone.touch(5, Screen.height - 5);
        assertEquals(!day, view.getDataVisible());
        Object mode = Phone.field(view, "bottomViewMode");
        Phone.touch(Screen.width - 5, Screen.height - 5);
        assertNotEquals(mode, Phone.field(view, "bottomViewMode"));

        int latitude = nav.getPosition().getRawLatitude();
        // Dragging down by 40 px moves the map north; dragging right lowers the longitude.
        Phone.screen.pointerPressed(Screen.width / 2, Screen.height / 2);
        Phone.screen.pointerDragged(Screen.width / 2, Screen.height / 2 + 20);
        Phone.screen.pointerReleased(Screen.width / 2, Screen.height / 2 + 40);
        assertFalse(nav.getAutoCenter());
        assertTrue(nav.getPosition().getRawLatitude() > latitude);
        int longitude = nav.getPosition().getRawLongitude();
        Phone.screen.pointerPressed(Screen.width / 2, Screen.height / 2);
        Phone.screen.pointerReleased(Screen.width / 2 + 40, Screen.height / 2);
        assertTrue(nav.getPosition().getRawLongitude() < longitude);
        // Touching the centre of the icon row recentres the map.
        Phone.touch(Screen.width / 2, top + 10);
        assertTrue(nav.getAutoCenter());
    }

    /**
     * Paints, closes the menus and gives the colour inside the bottom row of the menu that was open.
     */
    private static int bottomRow() throws Exception {
        // Samples the middle of row maxVisible, counted from y 22, which is the row just below the
        // visible items.
        int lineHeight = ((Integer) Phone.field(Menu.class, "lineHeight")).intValue();
        int color = Phone.pixel(Phone.paint(), 100, 22 + Phone.menu().getMaxVisible() * lineHeight + lineHeight / 2);
        Phone.screen.clearMenus();
        return color;
    }

    @Test
    public void theCloseIconOnTheAddFormShowsItsFocusedLastRow() throws Exception {
        Phone.mainMenu("Waypoint", "Add");
        // Touches the close icon near the top right of the Waypoint Add form.
        Phone.touch(Screen.width - 15, 28);
        assertEquals(0x9F9FFF, bottomRow());
    }

    @Test
    public void touchesMoveTheMenuFocus() throws Exception {
        Phone.mainMenu("Waypoint", "Add");
        // Touches the up icon, 60 px from the right edge.
        Phone.touch(Screen.width - 60, 28);
        assertEquals("the up icon scrolls to the last row", 0x9F9FFF, bottomRow());
        int lineHeight = ((Integer) Phone.field(Menu.class, "lineHeight")).intValue();
        Phone.mainMenu();
        // Touches the third row of the main menu and then presses key -3; that row must keep the
        // focus colour.
        Phone.touch(100, 20 + 2 * lineHeight + lineHeight / 2);
        Phone.key(-3);
        assertEquals("a touched row keeps the focus", 0x9F9FFF, Phone.pixel(Phone.paint(), 100, 22 + 2 * lineHeight + lineHeight / 2));
        Phone.screen.clearMenus();
    }
}
