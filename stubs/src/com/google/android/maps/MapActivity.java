// Stand-in for the Maps v1 add-on (no tiles drawn): the activity base of map screens.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
