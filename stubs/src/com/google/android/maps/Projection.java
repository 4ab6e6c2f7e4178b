// Stand-in for the Maps v1 add-on (no tiles drawn): converts between pixels and points.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	GeoPoint fromPixels(int x, int y);

	Point toPixels(GeoPoint in, Point out);
}
