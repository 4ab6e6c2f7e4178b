/*
 * Checks the maps behind the result lists: which overlays each screen adds, how the view is
 * framed, and how balloons lead to detail screens. Each test searches first, then flips the result
 * screen to its map through the title bar button. The card partner and event maps put the device
 * location overlay first and the result pins second. The branch map instead pins the user in its
 * own item overlay ahead of the branch pins.
 */
package de.dalvetro.umkreissuche.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ViewSwitcher;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import de.dalvetro.umkreissuche.android.activities.App;
import de.dalvetro.umkreissuche.android.activities.CardPartnerDetailActivity;
import de.dalvetro.umkreissuche.android.activities.CardPartnerResultActivity;
import de.dalvetro.umkreissuche.android.activities.EventDetailActivity;
import de.dalvetro.umkreissuche.android.utils.map.MyItemizedOverlay;

import java.util.List;

import org.junit.Test;

/**
 * The result maps of the three result screens and their balloons.
 */
public class MapJobsTest extends AppTestCase {

	private MapView showMap() {
		// The title bar button switches the result screen to its map, and settle lets the switch
		// finish before the map view is looked up.
		main.findViewById(R.id.title_bar_button).performClick();
		settle();
		return screen().findViewById(R.id.mapview);
	}

	private static MyItemizedOverlay pins(Overlay overlay) {
		// The cast gives access to the pin count; an overlay of another type fails the test here.
		return (MyItemizedOverlay) overlay;
	}

	@Test
	public void theResultMapShowsUserAndResultsAndKeepsItsViewWhenComingBack() throws Exception {
		serve("categories.json", CATEGORIES);
		// Physio sits in two categories but is still one pin, so three partners give three pins.
		serve("cardpartners.json", "partners", partner("1", "Physio", 300, "1,3"),
				partner("2", "Apotheke", 800, "1"),
				partner("3", "Sauna", 600, "3"));
		startInDresden();
		click(R.id.card_partner_search_btn);
		assertEquals("Karte", text(main.getWindow().getDecorView(), R.id.title_bar_button));

		MapView map = showMap();
		assertEquals("Liste", text(main.getWindow().getDecorView(), R.id.title_bar_button));
		assertEquals(1, ((ViewSwitcher) screen().findViewById(R.id.profileSwitcher)).getDisplayedChild());
		List<Overlay> overlays = map.getOverlays();
		assertTrue(overlays.get(0) instanceof MyLocationOverlay);
		assertEquals(3, pins(overlays.get(1)).size());
		GeoPoint apotheke = point(north(800), LON);
		// The expected centre averages the E6 latitudes of the user and of Apotheke, the farthest
		// result at 800 m, with integer division, at the user's longitude.
		assertNear(new GeoPoint((point(LAT, LON).getLatitudeE6() + apotheke.getLatitudeE6()) / 2, point(LAT, LON).getLongitudeE6()),
				map.getMapCenter());
		assertTrue(shows(map, point(LAT, LON)) && shows(map, apotheke));

		// Moving the map away first shows that the centre menu item brings it back to the user.
		map.getController().animateTo(point(51.1, 13.8));
		shadowOf(screen()).clickMenuItem(R.id.menuCenterMapButton);
		assertNear(point(LAT, LON), map.getMapCenter());

		// The zoom is set before the tap so that the view restored after back can be compared with
		// it.
		map.getController().setZoom(14);
		tapPin(map, apotheke);
		assertEquals("Apotheke", text(map, R.id.balloon_item_title));
		assertEquals("Hauptstraße 1, Dresden", text(map, R.id.balloon_item_snippet));
		map.findViewById(R.id.balloon_item_button).performClick();
		settle();
		assertTrue(screen() instanceof CardPartnerDetailActivity);

		back();
		assertTrue(screen() instanceof CardPartnerResultActivity);
		assertEquals("Liste", text(main.getWindow().getDecorView(), R.id.title_bar_button));
		map = screen().findViewById(R.id.mapview);
		assertEquals(14, map.getZoomLevel());
		// Coming back restores the map page, its zoom and the centre left at the tapped pin, with
		// all pins present.
		assertNear(apotheke, map.getMapCenter());
		assertEquals(3, pins(map.getOverlays().get(1)).size());
	}

	@Test
	public void branchAndEventMapsPinTheUserAndEachResultWithCoordinates() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		serve("branches.json", "branches", branch("1", "Dresden", 200), branch("2", "Dresden-Nord", 900));
		serve("events.json", "events", event("1", "Yoga", now + DAY, now + DAY, 300),
				event("2", "Online-Kurs", now + DAY, now + DAY, 0).replace("\"" + LON + "\"", "\"\"").replace("\"" + north(0) + "\"", "\"\""));
		startBackend();
		locateAt("Dresden", LAT, LON);
		app.setProperty(App.USE_CURRENT_LOCATION_FOR_AGENCY, false);
		app.setProperty(App.LAST_SEARCH_LOCATION_FOR_AGENCY, "Dresden");
		startApp();
		showTab(0);
		click(R.id.agency_search_btn);
		MapView map = showMap();
		// On the branch map, the user is a pin in the first overlay and the two branches are pins
		// in the second.
		assertEquals(1, pins(map.getOverlays().get(0)).size());
		assertEquals(2, pins(map.getOverlays().get(1)).size());
		tapPin(map, point(LAT, LON));
		assertEquals("Ihre Position", text(map, R.id.balloon_item_title));

		showTab(2);
		click(R.id.event_search_btn);
		// The header plus both events, the one without coordinates included.
		assertEquals(3, rows().size());
		map = showMap();
		assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);
		// Only Yoga has coordinates, so there is one pin.
		assertEquals(1, pins(map.getOverlays().get(1)).size());
		tapPin(map, point(north(300), LON));
		assertEquals("Yoga", text(map, R.id.balloon_item_title));
		map.findViewById(R.id.balloon_item_button).performClick();
		settle();
		assertTrue(screen() instanceof EventDetailActivity);
		assertEquals("Yoga", text(screen().getWindow().getDecorView(), R.id.detailTitle));
	}
}
