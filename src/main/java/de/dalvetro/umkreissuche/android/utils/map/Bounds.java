/*
 * Tests whether a point lies in the rectangle between a top-left and a bottom-right corner,
 * comparing microdegree values with inclusive edges: latitude between bottom and top, longitude
 * between left and right.
 */
package de.dalvetro.umkreissuche.android.utils.map;

import com.google.android.maps.GeoPoint;

/**
 * A map area between its top-left and its bottom-right corner.
 */
public class Bounds {

	private GeoPoint topLeft;
	private GeoPoint bottomRight;

	public Bounds(GeoPoint topLeft, GeoPoint bottomRight) {
		this.topLeft = topLeft;
		this.bottomRight = bottomRight;
	}

	public boolean isInBounds(GeoPoint point) {
		int lat = point.getLatitudeE6();
		int lon = point.getLongitudeE6();
		return lat <= topLeft.getLatitudeE6() && lat >= bottomRight.getLatitudeE6()
				&& lon >= topLeft.getLongitudeE6() && lon <= bottomRight.getLongitudeE6();
	}
}
