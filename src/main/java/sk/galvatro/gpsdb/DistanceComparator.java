package sk.galvatro.gpsdb;

/**
 * Orders PointDistance objects by ascending distance. Any other pair of arguments compares as 0.
 */
public class DistanceComparator {
	public int compare(Object o1, Object o2) {
		if (o1 instanceof PointDistance && o2 instanceof PointDistance) {
			PointDistance p1, p2;
			p1 = (PointDistance) o1;
			p2 = (PointDistance) o2;
			// Distances are compared for exact float equality.
			if (p1.getDistance() == p2.getDistance()) {
				// Equal distances are ordered by the points' sort keys,
				// which just gives an arbitrary order
				if (p1.getPoint().getSortKey() < p2.getPoint().getSortKey()) {
					return -1;
				}
				return 1;
			}
			if (p1.getDistance() < p2.getDistance()) {
				return -1;
			}
			return 1;

		}
		return 0;
	}

}
