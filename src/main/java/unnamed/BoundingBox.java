/*
 * Derives the midpoint of two corner coordinates, and sorts a Vector by copying it to an array,
 * merge-sorting that array with a same-length scratch buffer, then writing it back in place.
 */
package unnamed;

import java.util.Vector;

import sk.galvatro.gpsdb.DistanceComparator;

/**
 * Area between a south-west and a north-east corner.
 */
public final class BoundingBox {
    private Coordinate southWest;
    private Coordinate northEast;

    public BoundingBox(Coordinate southWest, Coordinate northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public final Coordinate getSouthWest() {
        return southWest;
    }

    public final Coordinate getNorthEast() {
        return northEast;
    }

    public final Coordinate getCenter() {
        // Summing as long keeps raw values near the int limit from overflowing before halving; raw
        // latitudes 100 and 300 give 200.
        return new Coordinate((int) (((long) southWest.getRawLatitude() + northEast.getRawLatitude()) / 2),
                (int) (((long) southWest.getRawLongitude() + northEast.getRawLongitude()) / 2));
    }

    /**
     * Sorts the vector in place in the comparator's order (a stable merge sort).
     */
    public static void sort(Vector vector, DistanceComparator comparator) {
        Object[] items = new Object[vector.size()];
        vector.copyInto(items);
        mergeSort(items, new Object[items.length], 0, items.length, comparator);
        for (int i = 0; i < items.length; i++) {
            vector.setElementAt(items[i], i);
        }
    }

    private static void mergeSort(Object[] items, Object[] buffer, int from, int to, DistanceComparator comparator) {
        // Ranges of zero or one element are already sorted, which also ends recursion for an empty
        // vector.
        if (to - from < 2) return;
        int middle = (from + to) / 2;
        mergeSort(items, buffer, from, middle, comparator);
        mergeSort(items, buffer, middle, to, comparator);
        int left = from, right = middle;
        for (int i = from; i < to; i++) {
            // Taking the left item on ties keeps equal items in input order, making the sort
            // stable.
            if (right >= to || (left < middle && comparator.compare(items[left], items[right]) <= 0)) {
                buffer[i] = items[left++];
            } else {
                buffer[i] = items[right++];
            }
        }
        // Only the merged range is copied back, so every recursive call can share one buffer.
        System.arraycopy(buffer, from, items, from, to - from);
    }
}
