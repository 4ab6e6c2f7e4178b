// Stand-in for the Maps v1 add-on (no tiles drawn): moves and zooms a MapView at once.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public void setZoom(int zoomLevel) {
		mapView.setPendingSpan(null);
		mapView.setZoom(zoomLevel);
	}

	/**
	 * Picks the largest zoom level whose visible area still covers both spans; before the map has
	 * its size, it picks again once it has.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.setPendingSpan(mapView.getWidth() == 0 ? new int[] { latSpanE6, lonSpanE6 } : null);
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM) {
			double e6PerPixel = MapView.e6PerPixel(zoom);
			if (mapView.mapWidth() * e6PerPixel >= lonSpanE6 && mapView.mapHeight() * e6PerPixel >= latSpanE6) {
				break;
			}
			zoom--;
		}
		mapView.setZoom(zoom);
	}
}
