/*
 * Round-trips a fully filled Waypoint through toBytes and the byte-array constructor. It checks
 * that position, altitude, rating, category, every text field, colour, style flags and timestamp
 * come back unchanged, and that the record id passed to the constructor is the one reported.
 */
package sk.galvatro.gpsdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GeoPoint3D;

public class WaypointTest {

    @Test
    public void recordKeepsPositionDetailsAndSymbol() {
        Waypoint w = new Waypoint(new GeoPoint3D("N48.148600", "E017.107700", "140.5"),
                new WaypointData(2, true, false, true, "Bratislava castle", "BACASTLE", "Bratislava", "SK", "A long note"),
                120, 39);
        Waypoint back = new Waypoint(w.toBytes(), 7);
        assertEquals(7, back.getRecordId());
        assertEquals(w.getRawLatitude(), back.getRawLatitude());
        assertEquals(w.getRawLongitude(), back.getRawLongitude());
        // The altitude string 140.5 is held in tenths of a metre, which gives 1405.
        assertEquals(1405, back.getAltitude());
        assertEquals(120, back.getRating());
        assertEquals(39, back.getCategory());
        WaypointData d = back.getDetails();
        assertEquals("Bratislava castle", d.getName());
        assertEquals("BACASTLE", d.getDescription());
        assertEquals("Bratislava", d.getComment());
        assertEquals("SK", d.getCountry());
        assertEquals("A long note", d.getNote());
        assertEquals(2, d.getColor());
        assertTrue(d.isBold() && !d.isLarge() && d.isIdentHidden());
        assertEquals(w.getDetails().getTimestamp(), d.getTimestamp());
    }
}
