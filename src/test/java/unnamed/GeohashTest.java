/*
 * Tests Geohash with two-character cells. Each of the eight neighbors must equal the cell encoded
 * one cell size away in its direction. Two separate encodings of one point must find the same
 * Hashtable entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class GeohashTest {

    @Test
    public void neighborsLieInTheirNamedDirections() {
        // two characters: cells of 5.625 degrees latitude by 11.25 degrees longitude
        Vector neighbors = Geohash.encode(48.0, 17.0, 2).neighbors();
        // north, northWest, west, southWest, south, northEast, east, southEast
        int[][] steps = {{1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {1, 1}, {0, 1}, {-1, 1}};
        for (int i = 0; i < steps.length; i++) {
            // For i = 1 (northWest), the expected cell is encode(53.625, 5.75, 2).
            assertEquals("neighbor " + i, Geohash.encode(48.0 + steps[i][0] * 5.625, 17.0 + steps[i][1] * 11.25, 2),
                    neighbors.elementAt(i));
        }
    }

    @Test
    public void equalGeohashesFindOneHashtableEntry() {
        Hashtable cells = new Hashtable();
        cells.put(Geohash.encode(48.1486, 17.1077, 6), "Castle");
        assertEquals("Castle", cells.get(Geohash.encode(48.1486, 17.1077, 6)));
    }
}
