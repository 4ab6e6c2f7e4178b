package de.dalvetro.umkreissuche.android.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.foound.widget.AmazingListEntry;
import com.foound.widget.AmazingListView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import de.dalvetro.umkreissuche.android.R;
import de.dalvetro.umkreissuche.android.model.Agency;
import de.dalvetro.umkreissuche.android.model.CardPartner;
import de.dalvetro.umkreissuche.android.model.Event;
import de.dalvetro.umkreissuche.android.model.SearchType;
import de.dalvetro.umkreissuche.android.model.SelectedLocation;
import de.dalvetro.umkreissuche.android.utils.map.Bounds;
import de.dalvetro.umkreissuche.android.utils.map.MyItemizedOverlay;
import de.dalvetro.umkreissuche.android.utils.map.MyOverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one search result as a list or a map, switching with the title bar button. Map position,
 * zoom and list/map mode are saved and restored through the abstract accessors, so each subclass
 * keeps its own state.
 */
public abstract class ResultActivity extends BroadCastReceiverMapActivity
		implements View.OnClickListener {

	/*
	 * marks a saved latitude e6, longitude e6 or zoom level of the map as not
	 * set.
	 */
	public static final int INVALID_DUMMY_VALUE = -1000000000;
	public static final String NEW_SEARCH = "newSearch";

	protected AmazingListView lsComposer;
	private List<AmazingListEntry> result = new ArrayList<AmazingListEntry>();
	protected ProgressBar progressBar;
	protected ProgressBar mapProgressBar;
	private ViewSwitcher switcher;
	private boolean showMap;
	private MainActivity mainActivity;
	protected int top;
	private SelectedLocation location;
	protected String currentPositionPropertyName;
	protected int currentScrollPosition = 0;

	public boolean isShowMap() {
		return showMap;
	}

	/**
	 * Redraws the map only when it is showing. Otherwise the data is drawn when the user toggles
	 * to the map.
	 */
	public void setResult(List<AmazingListEntry> result) {
		this.result = result;
		if (showMap) {
			fillMapWithData();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result);
		app = (App) getApplicationContext();
		lsComposer = (AmazingListView) findViewById(android.R.id.list);

		// Configure progress bar outside the map
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);

		// Configure progress bar in map
		mapProgressBar = (ProgressBar) findViewById(R.id.mapProgressBar);
		mapProgressBar.setVisibility(View.VISIBLE);

		// configure map
		map = (MapView) findViewById(R.id.mapview);
		map.setBuiltInZoomControls(false);

		switcher = (ViewSwitcher) findViewById(R.id.profileSwitcher);

	}

	protected void initSubtitleBar(String range, SelectedLocation location) {
		TextView tv = (TextView) findViewById(R.id.resultRangeTv);
		tv.setText(range);
		tv = (TextView) findViewById(R.id.resultLocationTv);
		if (location != null) {
			tv.setText(location.getLabel());
		} else {
			tv.setText("");
		}
		// Stored for fillMapWithData, which reads its coordinates, so it must be non-null before
		// the map is shown.
		this.location = location;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_bar_button:
			showMap = !showMap;
			if (showMap) {
				switcher.setDisplayedChild(1);
				mainActivity.setButtonText(R.string.resultList);
				fillMapWithData();
			} else {
				switcher.setDisplayedChild(0);
				mainActivity.setButtonText(R.string.resultMap);
			}
			break;
		default:
			break;
		}
	}

	protected void initTitleBar(int titleid) {
		// Requires this activity to sit two levels below MainActivity: inside an activity group
		// that is a tab of MainActivity.
		mainActivity = (MainActivity) getParent().getParent();
		mainActivity.setTitleBarText(titleid);
		mainActivity.setButtonVisibility(true);
		mainActivity.setButtonText(R.string.resultMap);
		((Button) mainActivity.findViewById(R.id.title_bar_button))
				.setOnClickListener(this);
	}

	/**
	 * Adds the search result to the map.
	 */
	private void fillMapWithData() {
		List<Overlay> mapOverlays = map.getOverlays();
		// Clears old pins so that toggling to the map repeatedly does not stack overlays.
		if (!mapOverlays.isEmpty()) {
			mapOverlays.clear();
			map.invalidate();
		}

		Double currentLatitude = location.getLatitude();
		Double currentLongitude = location.getLongitude();

		// add current location
		GeoPoint current = getPoint(currentLatitude, currentLongitude);
		Drawable resultPin = getResources().getDrawable(R.drawable.pin_b);
		MyItemizedOverlay resultOverlay = new MyItemizedOverlay(resultPin, map);

		List<GeoPoint> targets = new ArrayList<GeoPoint>();

		addUserPosition(mapOverlays, currentPositionPropertyName,
				currentLatitude, currentLongitude);

		// add results
		GeoPoint uniquePoint;
		MyOverlayItem item;

		// save all points which we already added
		Map<GeoPoint, AmazingListEntry> points = new HashMap<GeoPoint, AmazingListEntry>();

		for (AmazingListEntry entry : result) {
			// init vars
			uniquePoint = null;
			item = null;

			// event
			if (entry instanceof Event) {
				Double latitude = ((Event) entry).getLatitude();
				Double longitude = ((Event) entry).getLongitude();

				// only add items we have LongLat for!
				if (latitude != null && longitude != null) {
					// Events without coordinates never get a point and are skipped below.
					uniquePoint = getUniquePoint((Event) entry, points);
					if (uniquePoint != null) {
						item = new MyOverlayItem(uniquePoint, entry.getTitle(),
								((Event) entry).getTimeSpan(),
								((Event) entry).getUid(), SearchType.EVENTS);
					}
				}
			}

			// cardPartner
			else if (entry instanceof CardPartner) {

				uniquePoint = getUniquePoint((CardPartner) entry, points);

				if (uniquePoint != null) {

					String address = ((CardPartner) entry).getStreet() + ", "
							+ ((CardPartner) entry).getCity();
					item = new MyOverlayItem(uniquePoint, entry.getTitle(),
							address, ((CardPartner) entry).getUid(),
							SearchType.CARD_PARTNER);
				}
			}

			// agency
			else if (entry instanceof Agency) {
				uniquePoint = getUniquePoint((Agency) entry, points);

				if (uniquePoint != null) {
					item = new MyOverlayItem(uniquePoint, entry.getTitle(),
							((Agency) entry).getStreet(),
							((Agency) entry).getUid(), SearchType.AGENCIES);
				}
			}

			// this entry has no valid geopoint - so we cannot continue here.
			if (uniquePoint == null) {
				continue;
			}

			targets.add(uniquePoint);
			resultOverlay.addOverlay(item);

			// register this geopoint in the point-list - so we know it
			// is already taken.
			points.put(uniquePoint, entry);

		}

		// add the current location to the targets
		// The user's position is part of the zoom targets. If it is the only target, no result
		// could be placed on the map.
		targets.add(current);
		mapOverlays.add(resultOverlay);

		// Defaults to true. onPause sets it false, so coming back to this screen keeps the saved
		// view instead of zooming again.
		if (app.getPreferences().getBoolean(NEW_SEARCH, true)) {
			autoZoom(map, targets.toArray(new GeoPoint[] {}));
			centerMap(map, targets.toArray(new GeoPoint[] {}));

			if (targets.size() == 1) {
				Toast.makeText(this, R.string.noResultOnMapWarning,
						Toast.LENGTH_LONG).show();
			}
		}

		mapProgressBar.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		map.invalidate();
	}

	/**
	 * Moves the point by small random steps until it is free. An entry is dropped only when the
	 * entry found at a colliding point is an Event with the same uid.
	 */
	private GeoPoint getUniquePoint(Event event,
			Map<GeoPoint, AmazingListEntry> points) {
		GeoPoint uniquePoint = getPoint(event.getLatitude(),
				event.getLongitude());

		// check if this point is already set in the points we have.
		// if yes, randomize it slightly
		while (points.containsKey(uniquePoint)) {
			AmazingListEntry amazingListEntry = points.get(uniquePoint);
			if (amazingListEntry instanceof Event
					&& ((Event) amazingListEntry).getUid().equals(
							event.getUid())) {
				uniquePoint = null;
				break;
			}
			uniquePoint = randomizeLocation(uniquePoint);
		}
		return uniquePoint;
	}

	private GeoPoint getUniquePoint(Agency agency,
			Map<GeoPoint, AmazingListEntry> points) {
		GeoPoint uniquePoint = getPoint(agency.getLatitude(),
				agency.getLongitude());

		// check if this point is already set in the points we have.
		// if yes, randomize it slightly
		while (points.containsKey(uniquePoint)) {
			AmazingListEntry amazingListEntry = points.get(uniquePoint);
			if (amazingListEntry instanceof Agency
					&& ((Agency) amazingListEntry).getUid().equals(
							agency.getUid())) {
				uniquePoint = null;
				break;
			}
			uniquePoint = randomizeLocation(uniquePoint);
		}
		return uniquePoint;
	}

	private GeoPoint getUniquePoint(CardPartner cardPartner,
			Map<GeoPoint, AmazingListEntry> points) {
		GeoPoint uniquePoint = getPoint(cardPartner.getLatitude(),
				cardPartner.getLongitude());

		// check if this point is already set in the points we have.
		// if yes, randomize it slightly
		while (points.containsKey(uniquePoint)) {
			AmazingListEntry amazingListEntry = points.get(uniquePoint);
			if (amazingListEntry instanceof CardPartner
					&& ((CardPartner) amazingListEntry).getUid().equals(
							cardPartner.getUid())) {
				uniquePoint = null;
				break;
			}
			uniquePoint = randomizeLocation(uniquePoint);
		}
		return uniquePoint;
	}

	private GeoPoint randomizeLocation(GeoPoint seed) {
		// Math.random is in [0,1), so each offset is in -150..149 micro-degrees. For example,
		// 0.999 * 300 gives 299, and 299 - 150 = 149, about 0.00015 degrees.
		int longitude = (int) (Math.random() * 300) - 150;
		int latitude = (int) (Math.random() * 300) - 150;

		return new GeoPoint(seed.getLatitudeE6() + latitude, seed
				.getLongitudeE6() + longitude);
	}

	/**
	 * Checks if the given item is in the current viewport
	 * 
	 * @param item
	 *            the point to check
	 * @return true if item is visible
	 */
	protected final boolean isItemInViewport(final GeoPoint item) {
		final Bounds bounds = getCurBounds();
		return bounds.isInBounds(item);
	}

	/**
	 * Gets the currently visible bounds
	 * 
	 * @return the bounds of the visible map area
	 */
	protected final Bounds getCurBounds() {
		final Projection proj = map.getProjection();
		// Builds the bounds from the top-left pixel to the bottom-right pixel of the map.
		return new Bounds(proj.fromPixels(0, 0), proj.fromPixels(map.getWidth(),
				map.getHeight()));
	}

	private void savePosition() {
		// save the map's location
		this.currentPosition = map.getMapCenter();
		setLat(currentPosition.getLatitudeE6());
		setLong(currentPosition.getLongitudeE6());
		setZoomLevel(map.getZoomLevel());
	}

	private void restorePosition() {
		// restore the zoom level
		int zoomlevel = getZoomlevel();
		// INVALID_DUMMY_VALUE is -1,000,000,000, outside any valid E6 latitude (±90,000,000) or
		// longitude (±180,000,000).
		if (zoomlevel != ResultActivity.INVALID_DUMMY_VALUE) {
			map.getController().setZoom(zoomlevel);
		}

		// restore the selected point on the map
		int lat = getLat();
		int lon = getLong();
		if (lat != ResultActivity.INVALID_DUMMY_VALUE
				&& lon != ResultActivity.INVALID_DUMMY_VALUE) {
			GeoPoint geoPoint = new GeoPoint(lat, lon);
			centerMap(map, new GeoPoint[] { geoPoint });
		} else if (currentPosition != null) {
			centerMap(map, new GeoPoint[] { currentPosition });
		}
	}

	@Override
	protected void onPause() {
		savePosition();

		setShouldDisplayMap(showMap);
		// Cleared before leaving, so the next fillMapWithData does not auto-zoom over the saved
		// position.
		app.setProperty(NEW_SEARCH, false);

		super.onPause();
	}

	@Override
	protected void onResume() {
		// Requires mainActivity to be set by initTitleBar before the first resume.
		showMap = getShouldDisplayMap();

		if (showMap) {
			switcher.setDisplayedChild(1);
			mainActivity.setButtonText(R.string.resultList);
			restorePosition();
		} else {
			switcher.setDisplayedChild(0);
		}

		super.onResume();
	}

	/**
	 * "abstract" methods to save the map positions to and restore them from,
	 * separately for each result activity.
	 */
	abstract int getLat();

	abstract int getLong();

	abstract boolean getShouldDisplayMap();

	abstract int getZoomlevel();

	abstract void setLat(int lat);

	abstract void setLong(int lon);

	abstract void setShouldDisplayMap(boolean shouldDisplayMap);

	abstract void setZoomLevel(int zoomLevel);
}
