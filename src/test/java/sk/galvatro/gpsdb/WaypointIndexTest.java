/*
 * Tests WaypointIndex: search by bounding box, keeping every waypoint findable as the index grows
 * to 450 entries, removal, and nearest-match lookup with find. Waypoints are built by the at
 * helper from decimal degrees, which GeoMathDegrees turns into integer units of 1/1800000 degree.
 */
package sk.galvatro.gpsdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import sk.galvatro.vlkgps.Phone;
import unnamed.BoundingBox;
import unnamed.Coordinate;
import unnamed.GeoPoint3D;

public class WaypointIndexTest {

    /** The index logs, and the log needs the emulated device's fonts. */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static Waypoint at(double lat, double lon) {
        // Each waypoint gets a distinct name built from its coordinates, with rating 0 and
        // category 53 fixed.
        return new Waypoint(new GeoPoint3D(GeoMathDegrees.of(lat), GeoMathDegrees.of(lon), 0),
                new WaypointData(0, "w" + lat + "," + lon, "", "", "", ""), 0, 53);
    }

    /** A box of +-0.01 degree around the point, as MapView.getBounds gives it. */
    private static BoundingBox around(double lat, double lon) {
        return new BoundingBox(new Coordinate(lat - 0.01, lon - 0.01), new Coordinate(lat + 0.01, lon + 0.01));
    }

    static final class GeoMathDegrees {
        static int of(double degrees) {
            // Converts degrees into raw units, so 51.0550 degrees becomes 91899000.
            return (int) Math.round(degrees * 1800000);
        }
    }

    @Test
    public void searchFindsTheNearWaypointAndNotTheFarOne() {
        WaypointIndex index = new WaypointIndex();
        Waypoint near = at(51.0550, 13.7380);
        Waypoint far = at(-33.85, 151.2);
        index.addWaypoint(near);
        index.addWaypoint(far);
        // The box around 51.054220, 13.737641 reaches 0.01 degree each way. The near point is only
        // 0.00078 and 0.00036 degree off, so it is inside, while the point in the southern
        // hemisphere is far outside.
        Vector found = index.search(around(51.054220, 13.737641));
        assertTrue(found.contains(near));
        assertFalse(found.contains(far));
        assertTrue(index.search(around(-33.8, 151.1)).contains(far));
    }

    @Test
    public void growthPastFourHundredKeepsEveryWaypointFindable() {
        WaypointIndex index = new WaypointIndex();
        Vector all = new Vector();
        for (int i = 0; i < 450; i++) {
            // Lays out a grid of 30 latitudes, 0.003 degree apart, by 15 longitudes, 0.004 degree
            // apart, which gives 450 distinct points.
            Waypoint w = at(48.10 + (i % 30) * 0.003, 17.05 + (i / 30) * 0.004);
            all.addElement(w);
            index.addWaypoint(w);
        }
        assertTrue(index.getPrecision() > 2);
        for (int i = 0; i < all.size(); i++) {
            Waypoint w = (Waypoint) all.elementAt(i);
            assertTrue("lost " + i, index.search(around(w.getLatitude(), w.getLongitude())).contains(w));
            assertSame(w, index.find(w).getPoint());
        }
        assertTrue(index.remove((Waypoint) all.elementAt(7)));
        // Waypoint 7 lies at 48.10 + 7 * 0.003 = 48.121, 17.05, so this box is centred on it and
        // must no longer return it after removal.
        assertFalse(index.search(around(48.121, 17.05)).contains(all.elementAt(7)));
    }

    @Test
    public void findTellsADuplicateWithinOneUnit() {
        WaypointIndex index = new WaypointIndex();
        Waypoint stored = at(48.1486, 17.1077);
        index.addWaypoint(stored);
        // A new waypoint at exactly the stored coordinates must resolve to the stored object, at a
        // distance of at most 1.
        PointDistance same = index.find(at(48.1486, 17.1077));
        assertSame(stored, same.getPoint());
        assertTrue(same.getDistance() <= 1.0f);
        Waypoint oneMetreEast = new Waypoint(new GeoPoint3D(stored), stored.getDetails(), 0, 0);
        oneMetreEast.offsetBy(16, 162000000);
        assertTrue(index.find(oneMetreEast).getDistance() > 1.0f);
        // A point far from everything stored gives null, and a single stored waypoint occupies one
        // base cell.
        assertNull(index.find(at(10, 10)));
        assertEquals(1, index.baseCellCount());
    }
}
