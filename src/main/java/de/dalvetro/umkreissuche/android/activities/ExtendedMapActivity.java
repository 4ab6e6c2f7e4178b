/*
 * Base for map screens. It shows either a live device-position overlay or a fixed pin, and it can
 * fit or centre the map on a set of points. Subclasses must set map and app before calling
 * addUserPosition. Any live overlay created there is turned on in onResume and off in onPause.
 * center() uses the fixed pin's point, or the overlay's current fix when no pin was placed.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import de.dalvetro.umkreissuche.android.R;
import de.dalvetro.umkreissuche.android.utils.map.MyItemizedOverlay;
import de.dalvetro.umkreissuche.android.utils.map.MyOverlayItem;

import java.util.List;

public abstract class ExtendedMapActivity extends MapActivity {

    /** MapView where the map will be drawn */
    protected MapView map;

    /** Global application object */
    protected App app;

    /** MyLocationOverlay required when current location is displayed */
    protected MyLocationOverlay myLocationOverlay;

    /** GeoPoint of the user */
    protected GeoPoint currentPosition;

    protected boolean isRouteDisplayed() {
        return false;
    }

    protected GeoPoint getPoint(double lat, double lon) {
        // Converts degrees to the integer microdegrees GeoPoint expects, truncating the rest:
        // 52.5123456 becomes 52512345.
        return (new GeoPoint((int) (lat * 1000000), (int) (lon * 1000000)));
    }

    /**
     * Zooms to the points' bounding box, widened by 20 percent. Example: latitudes from 52,000,000
     * to 52,100,000 give a span of 100,000 and a requested span of 120,000.
     */
    protected void autoZoom(MapView map, GeoPoint[] points) {
        int maxLat = Integer.MIN_VALUE;
        int minLat = Integer.MAX_VALUE;
        int maxLon = Integer.MIN_VALUE;
        int minLon = Integer.MAX_VALUE;

        for (GeoPoint gP : points) {
            int lat = gP.getLatitudeE6();
            int lon = gP.getLongitudeE6();
            maxLat = Math.round(Math.max(lat, maxLat));
            minLat = Math.round(Math.min(lat, minLat));
            maxLon = Math.round(Math.max(lon, maxLon));
            minLon = Math.round(Math.min(lon, minLon));
        }
        final double perc = 1.2;
        int latDiff = (int) ((maxLat - minLat) * perc);
        int lonDiff = (int) ((maxLon - minLon) * perc);
        map.getController().zoomToSpan(Math.abs(latDiff), Math.abs(lonDiff));
    }

    protected void centerMap(MapView map, GeoPoint[] points) {
        int maxLat = Integer.MIN_VALUE;
        int minLat = Integer.MAX_VALUE;
        int maxLon = Integer.MIN_VALUE;
        int minLon = Integer.MAX_VALUE;

        for (GeoPoint gP : points) {
            int lat = gP.getLatitudeE6();
            int lon = gP.getLongitudeE6();
            maxLat = Math.round(Math.max(lat, maxLat));
            minLat = Math.round(Math.min(lat, minLat));
            maxLon = Math.round(Math.max(lon, maxLon));
            minLon = Math.round(Math.min(lon, minLon));
        }

        // Moves smoothly to the middle of the bounding box. For a single point, that is the point
        // itself.
        map.getController().animateTo(
                new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (myLocationOverlay != null) {
            myLocationOverlay.disableMyLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (myLocationOverlay != null) {
            myLocationOverlay.enableMyLocation();
        }
    }

    protected void addUserPosition(List<Overlay> mapOverlays,
            String positionPropertyName, Double latitude, Double longitude) {

        // Defaults to true, so the live position is used unless the stored option is false.
        boolean gpsActive = app.getPreferences().getBoolean(
                positionPropertyName, true);

        if (gpsActive) {
            myLocationOverlay = new MyLocationOverlay(this, map);
            mapOverlays.add(myLocationOverlay);
            myLocationOverlay.enableMyLocation();
        } else {
            Drawable pin = getResources().getDrawable(R.drawable.pin_a);
            MyItemizedOverlay itemizedoverlay = new MyItemizedOverlay(pin, map);
            // The coordinates are only used in this branch. currentPosition stays null when the
            // live overlay is used, and center() relies on that.
            currentPosition = getPoint(latitude, longitude);
            MyOverlayItem overlayItem = new MyOverlayItem(currentPosition,
                    getResources().getString(R.string.mapPosition), null);
            itemizedoverlay.addOverlay(overlayItem);
            mapOverlays.add(itemizedoverlay);
        }

    }

    public void center() {
        // With no fixed pin, the overlay's fix is used. If there is no overlay or no fix, the
        // exception is caught and ignored, and the map does not move.
        if (currentPosition == null) {
            try {
                centerMap(map,
                        new GeoPoint[] { myLocationOverlay.getMyLocation() });
            } catch (Exception e) {
            }
        } else {
            centerMap(map, new GeoPoint[] { currentPosition });
        }
    }
}
