/*
 * Runs the waypoint jobs through the menus of a freshly started program: adding with the form,
 * keypad multi-tap entry, listing with distances, editing, deleting, navigating, projecting, quick
 * add and delete all. Before each test the program is restarted, waits for the DummyGps fix,
 * centres the map on it and empties the waypoint database. Every test therefore begins with no
 * waypoints and the map at N51.054220 E013.737641. The helpers cover the common paths: addNorth
 * fills the add form 1 km north, list opens the waypoint list and waits for it to fill, and type
 * feeds keypad taps into a field. Results are read from the database, the spatial index behind the
 * map, painted pixels and the navigation text drawn into a recording Graphics.
 */
package sk.galvatro.vlkgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import sk.galvatro.gpsdb.TrackPoint;
import sk.galvatro.gpsdb.Waypoint;
import sk.galvatro.gpsdb.WaypointData;
import sk.galvatro.gpsdb.WaypointDatabase;
import unnamed.Menu;
import unnamed.MenuItem;
import unnamed.GeoPoint3D;
import unnamed.InputField;
import unnamed.Screen;
import unnamed.ExternalGps;

/**
 * Jobs 5 to 10: waypoints added, listed, edited, deleted, navigated to, projected, quickly added
 * and all deleted, through the menus of a started program.
 */
public class WaypointJobsTest {

    @Before
    public void start() throws Exception {
        // Unlike in SetupTest, Phone.start runs before every test here.
        Phone.start();
        Phone.waitFor("the dummy fix", new Phone.Condition() {
            public boolean holds() {
                return Phone.gps.currentFix.getPosition().getRawLatitude() != 0;
            }
        });
        Phone.screen.clearMenus();
        // Key '5' recentres the map. The wait compares the private center field with the fix, so
        // later searchAll calls over the map bounds are made around the position.
        Phone.key('5');
        Phone.waitFor("the map at the position", new Phone.Condition() {
            public boolean holds() throws Exception {
                GeoPoint3D center = (GeoPoint3D) Phone.field(VlkGps.mapView, "center");
                return center != null && center.isWithin(VlkGps.navData.getPosition());
            }
        });
        // Delete all replaces the database object, as deleteAllEmptiesOnYesAndKeepsOnNo checks, so
        // the test must wait until the new one has loaded.
        Phone.mainMenu("Waypoint", "Delete all", "Yes");
        waitForDatabase();
    }

    private static void waitForDatabase() throws Exception {
        Phone.waitFor("the database", new Phone.Condition() {
            public boolean holds() {
                return VlkGps.waypoints.isLoaded();
            }
        });
    }

    private static Vector stored() {
        // Tests use both the size of the loadAll result and its elements.
        return VlkGps.waypoints.loadAll();
    }

    /**
     * Adds a waypoint 1 km north of the dummy position (N51.054220 E013.737641) with the form.
     */
    private static void addNorth(String name) throws Exception {
        // N51.063205 is 0.008985° north of the dummy position. That is about 1 km at 360 /
        // 40075017 degrees per metre. Longitude and elevation stay as prefilled from the fix.
        Phone.mainMenu("Waypoint", "Add");
        Phone.enter("Lat", "N51.063205");
        Phone.enter("Name", name);
        Phone.choose("Save!");
    }

    private static Waypoint list(final String label) throws Exception {
        Phone.mainMenu("Waypoint", "Select");
        // The list fills asynchronously, so it is polled until the first row starts with the
        // label. An empty label only waits for any row.
        Phone.waitFor("the waypoint list", new Phone.Condition() {
            public boolean holds() throws Exception {
                Vector items = Phone.items(Phone.menu());
                return items.size() > 0 && Phone.text((MenuItem) items.elementAt(0)).startsWith(label);
            }
        });
        // Phone.item finds the row by its label, and the waypoint is that row's data object.
        return (Waypoint) Phone.item(label).getData();
    }

    @Test
    public void addStoresOnlyWithAnIdentAndShowsOnTheMap() throws Exception {
        Phone.mainMenu("Waypoint", "Add");
        GeoPoint3D here = VlkGps.navData.getPosition();
        // The form opens prefilled from the current position, with elevation shown as the altitude
        // divided by 10.
        assertEquals(here.formatLatitude(), ((InputField) Phone.item("Lat")).getValue());
        assertEquals(here.formatLongitude(), ((InputField) Phone.item("Lon")).getValue());
        assertEquals(here.getAltitude() / 10.0 + "", ((InputField) Phone.item("Elevation")).getValue());
        Menu form = Phone.menu();
        // Saving without an Ident leaves the same form open and stores nothing.
        Phone.choose("Save!");
        assertSame(form, Phone.menu());
        assertEquals(0, stored().size());

        Phone.enter("Lat", "N51.063205");
        Phone.enter("Name", "Dresden Frauenkirche");
        // Typing a Name fills Ident with its first 16 characters.
        assertEquals("Dresden Frauenki", ((InputField) Phone.item("Ident")).getValue());
        Phone.enter("City", "Dresden");
        Phone.choose("Save!");
        assertNull(Phone.menu());
        assertEquals(1, stored().size());
        Waypoint w = (Waypoint) stored().elementAt(0);
        assertEquals("Dresden Frauenkirche", w.getDetails().getName());
        // The City field is stored as the waypoint's comment.
        assertEquals("Dresden", w.getDetails().getComment());
        // 91913769 is N51.063205 at 1,800,000 units per degree. Longitude is allowed to differ by
        // one unit.
        assertEquals(91913769, w.getRawLatitude());
        assertEquals(here.getRawLongitude(), w.getRawLongitude(), 1);
        // The map picks up the new point asynchronously, so its private pois list is polled until
        // it holds the one waypoint.
        Phone.waitFor("the map to show it", new Phone.Condition() {
            public boolean holds() throws Exception {
                Vector pois = (Vector) Phone.field(VlkGps.mapView, "pois");
                return pois != null && pois.size() == 1;
            }
        });
    }

    private static void waitForBothListed() throws Exception {
        Phone.waitFor("both waypoints listed", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.items(Phone.menu()).size() == 2;
            }
        });
    }

    /**
     * Types the taps on the phone keypad into the field; an empty tap is a pause of a second.
     */
    private static String type(InputField field, String... taps) throws Exception {
        // Starts from an empty value, with key -5 pressed before and after the taps. An empty tap
        // sleeps one second, so the pending letter is committed by the pause rather than by the
        // next key.
        field.setValue("");
        Phone.key(-5);
        for (int i = 0; i < taps.length; i++) {
            if (taps[i].length() == 0) Thread.sleep(1000);
            for (int j = 0; j < taps[i].length(); j++) Phone.key(taps[i].charAt(j));
        }
        Phone.key(-5);
        return field.getValue();
    }

    @Test
    public void multiTapCommitsAPendingLetterAfterAPause() throws Exception {
        Phone.mainMenu("Waypoint", "Add");
        InputField name = (InputField) Phone.item("Name");
        // In HOME, 44 gives H and 666 gives O. The pause commits O, so the next 6 starts a new M,
        // and 33 gives E. In ANNA the pause splits "66 66" into two N's, and 222 cycles to C.
        assertEquals("HOME", type(name, "44", "666", "", "6", "33"));
        assertEquals("ANNA", type(name, "2", "66", "", "66", "2"));
        assertEquals("C", type(name, "222"));
    }

    @Test
    public void rightAndDownCommitAPendingLetter() throws Exception {
        Phone.mainMenu("Waypoint", "Add");
        InputField name = (InputField) Phone.item("Name");
        name.setValue("");
        // Three taps of '2' without a commit would cycle to a single C. Keys -4 and -2 between the
        // taps each commit the pending A, giving AAA.
        Phone.key(-5);
        Phone.key('2');
        Phone.key(-4);
        Phone.key('2');
        Phone.key(-2);
        Phone.key('2');
        Phone.key(-5);
        assertEquals("AAA", name.getValue());
    }

    @Test
    public void selectListsTrueDistanceEditsAndDeletes() throws Exception {
        addNorth("Frauenkirche");
        Waypoint w = list("Frauenkirche");
        // The row shows the ident and the distance from the current position, here 1 km for the
        // point addNorth made.
        assertEquals("Frauenkirche (1.000km)", Phone.text(Phone.item("Frauenkirche")));
        Phone.choose("Frauenkirche");
        assertEquals("Frauenkirche", ((InputField) Phone.item("Name")).getValue());
        assertEquals("N51.063205", ((InputField) Phone.item("Lat")).getValue());
        Phone.enter("Country", "DE");
        Phone.enter("Ident", "Kirche");
        // Moving the latitude another 0.008985° north doubles the distance, so the row reads
        // 2.000km. The new Ident is stored as the description.
        Phone.enter("Lat", "N51.072190");
        Phone.choose("Save!");
        assertEquals("Kirche (2.000km)", Phone.text(Phone.item("Kirche")));
        // The edited waypoint is still the same object in the spatial index over the map bounds.
        // The delete at 507 must also take it out of that index.
        assertTrue(VlkGps.waypoints.searchAll(VlkGps.mapView.getBounds()).contains(w));
        assertEquals("DE", ((Waypoint) stored().elementAt(0)).getDetails().getCountry());
        assertEquals("Kirche", ((Waypoint) stored().elementAt(0)).getDetails().getDescription());

        Phone.choose("Kirche");
        Phone.choose("Delete!");
        assertEquals(0, stored().size());
        assertFalse(VlkGps.waypoints.searchAll(VlkGps.mapView.getBounds()).contains(w));
        // Cancel after the delete returns to a list that is now empty.
        Phone.choose("Cancel");
        assertEquals(0, Phone.items(Phone.menu()).size());
    }

    @Test
    public void listIsDrawnAtOnceAfterADelete() throws Exception {
        addNorth("One");
        Phone.key('*');
        Phone.choose("Quick add waypoint");
        list("");
        waitForBothListed();
        Phone.item("One");
        // The list is painted once before the row is opened and deleted.
        Phone.paint();
        Phone.key(-5);
        Phone.choose("Delete!");
        Phone.choose("Cancel");
        assertEquals(1, Phone.items(Phone.menu()).size());
        // The first paint after returning is set aside and the second is inspected. The band from
        // 22 + lineHeight to 22 + 2 * lineHeight holds the one remaining row, which must contain
        // black text pixels.
        Phone.paint();
        Image image = Phone.paint();
        int lineHeight = ((Integer) Phone.field(Menu.class, "lineHeight")).intValue();
        int black = 0;
        for (int y = 22 + lineHeight; y < 22 + 2 * lineHeight; y++) {
            for (int x = 12; x < Screen.width - 12; x++) {
                if (Phone.pixel(image, x, y) == 0) black++;
            }
        }
        assertTrue("the remaining row has no text", black > 0);
    }

    @Test
    public void aListScrolledToItsEndIsDrawnAfterItsLastIsDeleted() throws Exception {
        // rows is how many rows the list shows at once. Inserting rows + 1 waypoints straight into
        // the database makes the list longer than one screen.
        final int rows = Phone.menu().getMaxVisible();
        for (int i = 0; i <= rows; i++) {
            // Each point lies 0.001° further north than the one before, so W0 is closest to the
            // position and is expected first.
            VlkGps.waypoints.insertRecord(new Waypoint(new GeoPoint3D("N51.06" + i + "000", "E013.737641", "0"),
                    new WaypointData(0, false, false, false, "W" + i, "W" + i, "", "", ""), 0, 0));
        }
        list("W0");
        Phone.waitFor("all listed", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.items(Phone.menu()).size() == rows + 1;
            }
        });
        // Key -1 on the first row is expected to reach the last one, leaving the list scrolled to
        // its end before that row is deleted.
        Phone.key(-1);
        Phone.key(-5);
        Phone.choose("Delete!");
        int lineHeight = ((Integer) Phone.field(Menu.class, "lineHeight")).intValue();
        // The touch falls mid-row at index rows below y 22. After it the list must hold one
        // waypoint less and be painted, which is checked by a pixel near the right edge of the
        // first row.
        Phone.touch(50, 22 + rows * lineHeight + lineHeight / 2);
        assertEquals(rows, Phone.items(Phone.menu()).size());
        assertEquals("the list is drawn", 0xBFBFBF, Phone.pixel(Phone.paint(), Screen.width - 20, 22 + lineHeight + lineHeight / 2));
    }

    @Test
    public void navigateShowsDistanceBearingAndEtaAndGoToMovesTheView() throws Exception {
        addNorth("Kirche");
        Waypoint w = list("Kirche");
        Phone.choose("Kirche");
        Phone.choose("Navigate to");
        assertSame(w, VlkGps.navData.getSelected());
        // Bearing display is switched on and the track log is reset to one point carrying 36000,
        // so the text drawTarget produces, including 16 min for 1 km, is predictable.
        VlkGps.navData.setShowBearing(true);
        VlkGps.trackLog.clear();
        VlkGps.trackLog.addPoint(new TrackPoint(new GeoPoint3D(), 36000, 0));
        final StringBuffer text = new StringBuffer();
        // The recording Graphics keeps only the strings passed to drawString, joined in drawing
        // order, and ignores colour, font and triangles.
        Graphics recorder = new Graphics() {
            public void setColor(int r, int g, int b) {
            }

            public void setFont(Font font) {
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
            }

            public void drawString(String s, int x, int y, int anchor) {
                text.append(s);
            }
        };
        VlkGps.navData.drawTarget(recorder);
        // angleTo returns units of 1/1,800,000 degree, so integer division by 1800000 gives the
        // whole degrees that drawTarget prints.
        int bearing = VlkGps.navData.getPosition().angleTo(w, VlkGps.navData.getPosition().distanceTo(w)) / 1800000;
        assertEquals(" " + bearing + "\u00b0 1.000km (Kirche) 16min", text.toString());

        // 60 times the distance passes the int range beyond 3579 km
        VlkGps.navData.setSelected(new Waypoint(new GeoPoint3D("S10.000000", "E013.737641", "0"), w.getDetails(), 0, 0));
        text.setLength(0);
        VlkGps.navData.drawTarget(recorder);
        assertTrue(text.toString(), text.toString().matches(".*\\(Kirche\\) \\d+min"));

        // "Hide navigate to" clears the selected target.
        Phone.mainMenu("Waypoint", "Hide navigate to");
        assertNull(VlkGps.navData.getSelected());

        list("Kirche");
        Phone.choose("Kirche");
        // Go to turns off auto-centring and moves the position onto the waypoint.
        Phone.choose("Go to");
        assertFalse(VlkGps.navData.getAutoCenter());
        assertTrue(VlkGps.navData.getPosition().isWithin(w));
    }

    @Test
    public void projectionStoresAWaypointAtDistanceAndDirection() throws Exception {
        addNorth("Kirche");
        Waypoint w = list("Kirche");
        Phone.choose("Kirche");
        Phone.choose("Project Waypoint");
        Phone.choose("Project Dist./Dir.");
        // Direction 90 and distance 1000 place the new point 1000 m east. In display units that is
        // 10000, and its bearing from the source, divided by 1,800,000, must read 90.0°.
        Phone.enter("Direction", "90");
        Phone.enter("Distance", "1000");
        Phone.choose("Add");
        assertEquals(2, stored().size());
        Waypoint p = (Waypoint) stored().elementAt(0);
        // Either stored waypoint may come first, so the one not at the source's position is taken
        // as the projected point.
        if (p.isWithin(w)) p = (Waypoint) stored().elementAt(1);
        int distance = w.distanceTo(p);
        assertEquals(10000, unnamed.Coordinate.toDisplay(distance), 2);
        assertEquals(90.0, w.angleTo(p, distance) / 1800000.0, 0.01);

        // The new waypoint has details of its own: renaming it leaves its source alone.
        list("Kirche");
        Vector items = Phone.items(Phone.menu());
        waitForBothListed();
        // The projected row is found from the row data in the same way, then selected and opened
        // with key -5.
        int index = ((MenuItem) items.elementAt(0)).getData() == w ? 1 : 0;
        Waypoint projected = (Waypoint) ((MenuItem) items.elementAt(index)).getData();
        Phone.menu().selectIndex(index);
        Phone.key(-5);
        Phone.enter("Name", "Projected");
        Phone.choose("Save!");
        assertEquals("Projected", projected.getDetails().getName());
        assertEquals("Kirche", w.getDetails().getName());
    }

    @Test
    public void quickAddStoresTheCurrentPositionNamedByTime() throws Exception {
        // The first 12 characters of ExternalGps.format for the present moment are taken before
        // the add and must begin the new waypoint's description.
        String time = ExternalGps.format(Calendar.getInstance()).substring(0, 12);
        Phone.screen.clearMenus();
        Phone.key('*');
        Phone.choose("Quick add waypoint");
        assertEquals(1, stored().size());
        Waypoint w = (Waypoint) stored().elementAt(0);
        // The quick-added point is stored at the current fix position.
        assertTrue(w.isWithin(Phone.gps.currentFix.getPosition()));
        assertTrue(w.getDetails().getDescription().startsWith(time));
    }

    @Test
    public void deleteAllEmptiesOnYesAndKeepsOnNo() throws Exception {
        addNorth("One");
        Phone.key('*');
        Phone.choose("Quick add waypoint");
        WaypointDatabase before = VlkGps.waypoints;
        // No keeps the same database object with both waypoints. Yes replaces the object, so the
        // new one is awaited before counting.
        Phone.mainMenu("Waypoint", "Delete all", "No");
        assertSame(before, VlkGps.waypoints);
        assertEquals(2, stored().size());
        Phone.mainMenu("Waypoint", "Delete all", "Yes");
        assertNotSame(before, VlkGps.waypoints);
        waitForDatabase();
        assertEquals(0, stored().size());
        assertEquals(0, VlkGps.waypoints.searchAll(VlkGps.mapView.getBounds()).size());
        Phone.mainMenu("Setup", "Database");
        // After delete all the spatial index is also empty, and the Database screen reports zero
        // index bignodes.
        assertEquals("Index Bignodes   0", Phone.text(Phone.item("Index Bignodes")));
    }
}
