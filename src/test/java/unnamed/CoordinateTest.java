/*
 * Checks Coordinate and GeoMath directly: parsing decimal, degree-minute and degree-minute-second
 * text with hemisphere letters or signs, formatting back in each mode, and distance, bearing and
 * offset between points. Raw positions are in units of 1/1,800,000 degree, as 48.1486 × 1,800,000
 * = 86667480 shows. Angles use the same scale, so dividing by 1800000.0 gives degrees.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoordinateTest {

    @Test
    public void parsesEveryTextFormAndHemisphere() {
        assertEquals(86667480, new Coordinate("N48.148600", "E017.107700").getRawLatitude());
        Coordinate c = new Coordinate("S33.5", "W070.25");
        assertEquals(-33.5, c.getLatitude(), 1e-9);
        assertEquals(-70.25, c.getLongitude(), 1e-9);
        c = new Coordinate("48.5", "-123.450000");
        assertEquals(48.5, c.getLatitude(), 1e-9);
        assertEquals(-123.45, c.getLongitude(), 1e-6);
        // 48°30'36" is 48 + 30/60 + 36/3600 = 48.51, and 48°30.6' is the same value in
        // degree-minute form.
        c = new Coordinate("N48\u00b030'36.00", "W123\u00b027'00.00");
        assertEquals(48.51, c.getLatitude(), 1e-6);
        assertEquals(-123.45, c.getLongitude(), 1e-6);
        c = new Coordinate("S48\u00b030.6000", "E017\u00b006.4620");
        assertEquals(-48.51, c.getLatitude(), 1e-6);
        assertEquals(17.1077, c.getLongitude(), 1e-6);
        // A trailing hemisphere letter is accepted too, in lower case as well.
        c = new Coordinate("48.5N", "12.5w");
        assertEquals(-12.5, c.getLongitude(), 1e-9);
    }

    @Test
    public void parsesANegativeLongitudeOverOneHundredDegrees() {
        assertEquals(GeoMath.degreesToInternal(-123.45), GeoMath.parseCoordinate("-123.450000"));
    }

    @Test
    public void formatsAndParsesBackInEveryMode() {
        Coordinate c = new Coordinate(-33.8568, -123.4500);
        assertEquals("S33.856800", c.formatLatitude(0));
        assertEquals("W123.450000", c.formatLongitude(0));
        assertEquals("-33.856800", c.formatLatitude(4));
        assertEquals("-123.450000", c.formatLongitude(4));
        // Mode 1 is degrees with decimal minutes, where 0.8568° × 60 = 51.408'. Mode 2 adds
        // seconds, and modes 0 and 4 are decimal with a letter or a sign.
        assertEquals("S33\u00b051.4080", c.formatLatitude(1));
        assertEquals("W123\u00b027'00.00", c.formatLongitude(2));
        // The step jumps from 2 to 4, so modes 0, 1, 2 and 4 are each formatted and parsed back to
        // within 1e-5°.
        for (int mode = 0; mode <= 4; mode += (mode == 2 ? 2 : 1)) {
            Coordinate back = new Coordinate(c.formatLatitude(mode), c.formatLongitude(mode));
            assertEquals(c.getLatitude(), back.getLatitude(), 1e-5);
            assertEquals(c.getLongitude(), back.getLongitude(), 1e-5);
        }
        assertEquals("17.107700", new Coordinate(48.1486, 17.1077).formatLongitude(4));
    }

    @Test
    public void oneKilometreNorthReadsOneKilometre() {
        Coordinate start = new Coordinate(48.1486, 17.1077);
        Coordinate north = new Coordinate(48.1486, 17.1077);
        // 360 / 40075017 degrees is one metre along a 40,075,017 m circumference, so this moves
        // the point 1 km north.
        north.offsetBy(GeoMath.degreesToInternal(360.0 / 40075017.0 * 1000), 0);
        int distance = start.distanceTo(north);
        // toDisplay gives the 10000 that formatDistance prints as "1.000k"; the unit name adds the
        // "m", as in SetupTest.
        assertEquals("1.000k", GeoPoint3D.formatDistance(Coordinate.toDisplay(distance)));
        assertEquals(0, start.angleTo(north, distance));
        // The bearing back south is 180° × 1,800,000 = 324000000, allowed to be off by 2 units.
        assertEquals(324000000, north.angleTo(start, distance), 2);
    }

    @Test
    public void distanceAndBearingBetweenKnownCities() {
        Coordinate dresden = new Coordinate(51.054220, 13.737641);
        Coordinate prague = new Coordinate(50.087465, 14.421254);
        int distance = dresden.distanceTo(prague);
        // 1179724 display units is about 117.97 km, at a bearing of about 155.55°.
        assertEquals(1179724, Coordinate.toDisplay(distance), 2);
        assertEquals(155.5502, dresden.angleTo(prague, distance) / 1800000.0, 1e-4);
        Coordinate moved = new Coordinate(51.054220, 13.737641);
        // Offsetting Dresden by that distance and bearing must land within 20 raw distance units
        // of Prague.
        moved.offsetBy(distance, dresden.angleTo(prague, distance));
        assertTrue(moved.distanceTo(prague) < 20);
        assertTrue(dresden.isWithin(new Coordinate(51.054220, 13.737641)));
        // isWithin returns false for a null point.
        assertFalse(dresden.isWithin(null));
    }
}
