/*
 * Pairs a coordinate with its distance from a reference, computed once in the constructor;
 * DistanceComparator orders these pairs.
 */
package sk.galvatro.gpsdb;

import unnamed.Coordinate;

public final class PointDistance {
	float distance;

	private Coordinate point;

	public final Coordinate getPoint() {
		return point;
	}

	public PointDistance(Coordinate reference, Coordinate point) {
		this.distance = reference.distanceTo(point);
		this.point = point;
	}

	public final float getDistance() {
		return distance;
	}
}
