/*
 * Map screen that shows the user's position and, when both target coordinates are given, a pin for
 * the target, all read from intent extras under the key constants. onCreate sets the layout,
 * disables the built-in zoom controls, shows a progress bar and takes the title bar text from the
 * TARGET_TITLE extra. fillMapWithData is protected and is not called in this class. When it runs,
 * it hides the progress bar, adds the user's position overlay and, if a target is present, adds
 * its pin and zooms and centers on both points.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.dalvetro.umkreissuche.android.R;
import de.dalvetro.umkreissuche.android.utils.map.MyItemizedOverlay;
import de.dalvetro.umkreissuche.android.utils.map.MyOverlayItem;

import java.util.List;

public class DetailMapActivity extends ExtendedMapActivity {

	public static String CURRENT_LONGTITUDE = "currentLongitude";
	public static final String CURRENT_LATITUDE = "currentLatitude";

	public static final String TARGET_LATITUDE = "targetLatitude";
	public static String TARGET_LONGTITUDE = "targetLongitude";

	public static String TARGET_TITLE = "targetTitle";
	public static String TARGET_ADDRESS = "targetAddress";

	private ProgressBar mapProgressBar;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map);

		// app and map are inherited fields that later methods, such as fillMapWithData, rely on.
		app = (App) getApplicationContext();

		this.map = (MapView) this.findViewById(R.id.mapview);
		this.map.setBuiltInZoomControls(false);

		this.mapProgressBar = (ProgressBar) this.findViewById(R.id.mapProgressBar);
		this.mapProgressBar.setVisibility(View.VISIBLE);

		initTitleBar();
	}

	protected void initTitleBar() {
		MainActivity mainActivity = (MainActivity) getParent().getParent();
		// The title extra must be a String; any other serializable type fails this cast.
		mainActivity.setTitleBarText((String) getIntent().getSerializableExtra(TARGET_TITLE));
		mainActivity.setButtonVisibility(false);
	}

	protected void fillMapWithData(String propertyName) {

		// The progress bar shown in onCreate is hidden here, once the data is placed.
		this.mapProgressBar.setVisibility(View.GONE);

		// A missing extra yields null.
		Double currentLatitude = (Double) getIntent().getSerializableExtra(DetailMapActivity.CURRENT_LATITUDE);
		Double currentLongitude = (Double) getIntent().getSerializableExtra(DetailMapActivity.CURRENT_LONGTITUDE);

		Double targetLatitude = (Double) getIntent().getSerializableExtra(DetailMapActivity.TARGET_LATITUDE);
		Double targetLongitude = (Double) getIntent().getSerializableExtra(DetailMapActivity.TARGET_LONGTITUDE);

		GeoPoint current = getPoint(currentLatitude, currentLongitude);

		List<Overlay> mapOverlays = this.map.getOverlays();

		// own position
		addUserPosition(mapOverlays, propertyName, currentLatitude, currentLongitude);

		// The target pin, zoom and centering happen only when both target coordinates are present;
		// otherwise the map shows just the user's position.
		if (targetLatitude != null && targetLongitude != null) {

			Drawable resultPin = this.getResources().getDrawable(R.drawable.pin_b);
			// The overlay gets the map view as well as the pin drawable; its one item carries the
			// target's title and address extras.
			MyItemizedOverlay resultOverlay = new MyItemizedOverlay(resultPin, this.map);

			GeoPoint target = getPoint(targetLatitude, targetLongitude);

			MyOverlayItem resultOverlayItem = new MyOverlayItem(
				target,
				(String) getIntent().getSerializableExtra(DetailMapActivity.TARGET_TITLE),
				(String) getIntent().getSerializableExtra(DetailMapActivity.TARGET_ADDRESS));

			resultOverlay.addOverlay(resultOverlayItem);
			mapOverlays.add(resultOverlay);

			// zoom with bounds of current user and target
			autoZoom(this.map, new GeoPoint[] { current, target });
			centerMap(this.map, new GeoPoint[] { current, target });
		}
	}
}
