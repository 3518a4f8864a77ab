/*
 * Starts the program through Phone and follows the first run. The run goes from the phone-type
 * prompt and its answer stored in ConfigStore, through the first map painted around the DummyGps
 * fix, to the main and waypoint-create menus opened by keys. Two more tests check that a menu's
 * rows are drawn on its very first paint and that a message wrapping over many lines does not hide
 * the message logged after it.
 */
package sk.galvatro.vlkgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.ConfigStore;
import unnamed.Menu;
import unnamed.DummyGps;
import unnamed.Log;
import unnamed.Screen;

/**
 * Job 1: the start, from the phone-type prompt to the map, and the two menus it opens.
 */
public class StartTest {

    @Test
    public void promptThenMapThenMenus() throws Exception {
        Phone.start();
        // Phone.start answered the prompt; ask for it again and see it painted
        ConfigStore.setPhoneType(0);
        // With the type reset to 0 the prompt fills the screen centre. Pressing '1' alone leaves
        // it up, and '*' confirms the answer as type 1.
        assertEquals(0xE0E0E0, Phone.pixel(Phone.paint(), Screen.width / 2, Screen.height / 2));
        Phone.key('1');
        assertEquals(0xE0E0E0, Phone.pixel(Phone.paint(), Screen.width / 2, Screen.height / 2));
        Phone.key('*');
        assertEquals(1, ConfigStore.getPhoneType());

        // The map image and the first fix arrive asynchronously, so the test polls until both
        // exist.
        Phone.waitFor("the first map", new Phone.Condition() {
            public boolean holds() {
                return VlkGps.mapView.getImage() != null
                        && Phone.gps.currentFix.getPosition().getRawLatitude() != 0;
            }
        });
        assertTrue(Phone.gps.currentFix instanceof DummyGps);
        assertEquals(51.054220, Phone.gps.currentFix.getPosition().getLatitude(), 1e-6);
        Image map = Phone.paint();
        // The assertion message reads the debug flag as a sign of a failed paint, so the flag must
        // still be off after painting the map.
        assertFalse("painting failed", Phone.screen.isDebug());
        assertNotEquals(0xE0E0E0, Phone.pixel(map, Screen.width / 2, Screen.height / 2));
        // the status bar background, the compass ring and the scale bar label
        assertEquals(0x0F0F0F, Phone.pixel(map, Screen.width / 2, 2));
        assertEquals("5000km", Phone.field(VlkGps.navData, "scaleLabel"));

        // Key -5 opens the main menu and key -3 closes it, as the assertions after each expect.
        // From the map, '*' then opens the waypoint-create menu.
        Phone.key(-5);
        assertSame(Phone.gps.getMenu().mainMenu, Phone.menu());
        Phone.paint();
        assertFalse(Phone.screen.isDebug());
        Phone.key(-3);
        assertEquals(null, Phone.menu());
        Phone.key('*');
        assertSame(Phone.gps.getMenu().waypointCreateMenu, Phone.menu());
        assertSame(Phone.gps, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aMenuShowsItsRowsAtItsFirstPaint() throws Exception {
        Phone.start();
        Phone.mainMenu();
        Image menu = Phone.paint();
        Phone.screen.clearMenus();
        // Rows are measured from y 22 in steps of the menu's private lineHeight. The scanned band
        // is the one the message calls the second row, inset 12 pixels on each side, and any pure
        // black pixel counts as text.
        int lineHeight = ((Integer) Phone.field(Menu.class, "lineHeight")).intValue();
        int black = 0;
        for (int y = 22 + 2 * lineHeight; y < 22 + 3 * lineHeight; y++) {
            for (int x = 12; x < Screen.width - 12; x++) {
                if (Phone.pixel(menu, x, y) == 0) black++;
            }
        }
        assertTrue("the second row has no text", black > 0);
    }

    @Test
    public void aMessageWrappingPastThirtyLinesIsLogged() throws Exception {
        Phone.start();
        StringBuffer message = new StringBuffer();
        // 100 copies of a 15-character phrase make 1500 characters, enough to wrap past the thirty
        // lines the test name refers to.
        for (int i = 0; i < 100; i++) message.append("a long message ");
        Log.log(message.toString());
        Log.log("after it");
        int lines = ((Integer) Phone.field(Log.class, "lineCount")).intValue();
        // The last stored line, at index lineCount - 1, must be the message logged after the long
        // one.
        assertEquals("after it", ((String[]) Phone.field(Log.class, "logLines"))[lines - 1]);
    }
}
