// Stand-in for the Maps v1 add-on (no tiles drawn): follows the device's location through the
// system LocationManager and marks the latest fix with a dot.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class MyLocationOverlay extends Overlay {

	private final MapView mapView;
	private final LocationManager manager;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Location fix;
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			fix = location;
			mapView.invalidate();
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		this.manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		paint.setColor(0xFF3366CC);
	}

	/** Listens on every enabled provider and takes the newest last known fix at once. */
	public boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : manager.getProviders(true)) {
			manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
			Location last = manager.getLastKnownLocation(provider);
			if (last != null && (fix == null || last.getTime() > fix.getTime())) {
				fix = last;
			}
			enabled = true;
		}
		return enabled;
	}

	public void disableMyLocation() {
		manager.removeUpdates(listener);
	}

	public GeoPoint getMyLocation() {
		if (fix == null) {
			return null;
		}
		return new GeoPoint((int) (fix.getLatitude() * 1000000), (int) (fix.getLongitude() * 1000000));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint point = getMyLocation();
		if (shadow || point == null) {
			return;
		}
		Point at = mapView.getProjection().toPixels(point, null);
		canvas.drawCircle(at.x, at.y, 8, paint);
	}
}
