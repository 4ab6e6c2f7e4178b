/*
 * Checks how each search screen gets its location, range and time span, and how those choices are
 * stored and reach the search. Tests either seed preferences through app.setProperty before
 * startApp, or drive the location dialog, the pickers and the geocoder after it. Each then runs a
 * search and compares the result header and rows. Positions are built with north(metres) from the
 * Dresden start point, so an expected row distance is the gap between a result and the chosen
 * location.
 */
package de.dalvetro.umkreissuche.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;

import de.dalvetro.umkreissuche.android.activities.App;
import de.dalvetro.umkreissuche.android.host.HostGeocoder;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The search location, range and time span rows of the three search screens.
 */
public class LocationJobsTest extends AppTestCase {

	/**
	 * A semicolon-separated place list served as places.csv: Dresden at the start point,
	 * Dresden-Neustadt 2 km north and Radebeul 6 km north, so typed text can match by name or by
	 * zip.
	 */
	private static final String PLACES = "name;zip;latitude;longitude\nDresden;01067;" + LAT + ";" + LON
			+ "\nDresden-Neustadt;01097;" + north(2000) + ";" + LON + "\nRadebeul;01445;" + north(6000) + ";" + LON + "\n";

	private String resultLocation() {
		return text(screen().getWindow().getDecorView(), R.id.resultLocationTv);
	}

	/**
	 * Types into the dialog's autocomplete field and settles, so the suggestion adapter has been
	 * refilled before the caller counts it.
	 */
	private AutoCompleteTextView typeLocation(String text) {
		AutoCompleteTextView input = dialog().findViewById(R.id.searchLocationPopupLocationInput);
		input.setText(text);
		settle();
		return input;
	}

	/**
	 * Reports whether the dialog's OK button is enabled; the lookups below check it at each step,
	 * since it stays off until a place is fixed.
	 */
	private boolean okEnabled() {
		return dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
	}

	@Test
	public void theCurrentLocationIsNamedByTheGeocoderAndSearchedFrom() throws Exception {
		serve("branches.json", "branches", branch("1", "Dresden", 200));
		startBackend();
		startApp();
		showTab(0);
		// Before any fix, the location setting shows a waiting text instead of a place.
		assertEquals("Standort wird ermittelt …", settingValue(R.id.agency_search_location_btn));

		click(R.id.agency_search_location_btn);
		assertTrue(((CheckBox) dialog().findViewById(R.id.searchLocationPopupCurrentLocationCheckBox)).isChecked());
		ok();
		// The fix arrives after OK, and the setting then shows the place name handed to locateAt.
		locateAt("Dresden", LAT, LON);
		assertEquals("Dresden", settingValue(R.id.agency_search_location_btn));

		click(R.id.agency_search_btn);
		assertEquals("Dresden", resultLocation());
		// The branch 200 m from the located point is the only hit.
		assertEquals(List.of("1 Ergebnisse", "Filiale Dresden | 200 m"), rows());
	}

	@Test
	public void aTypedPlaceOrZipIsLookedUpPickedStoredAndSearchedFrom() throws Exception {
		serve("places.csv", PLACES);
		serve("categories.json", CATEGORIES);
		serve("cardpartners.json", "partners", partner("1", "Physio", 6300, "1"));
		startBackend();
		startApp();

		click(R.id.card_partner_search_location_btn);
		((CheckBox) dialog().findViewById(R.id.searchLocationPopupCurrentLocationCheckBox)).performClick();
		// Unticking current location reveals the input group, and OK stays disabled until a place
		// is picked.
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.searchLocationPopupInputGroup).getVisibility());
		assertFalse(okEnabled());
		AutoCompleteTextView input = typeLocation("Hamburg");
		// No place in the list matches Hamburg, so nothing is offered.
		assertEquals(0, input.getAdapter().getCount());
		assertFalse(okEnabled());
		input = typeLocation("Dres");
		// Dres matches Dresden and Dresden-Neustadt; both are offered, but OK still waits for a
		// choice.
		assertEquals(2, input.getAdapter().getCount());
		assertFalse(okEnabled());
		// Position 1 is the second suggestion, Dresden-Neustadt.
		input.getOnItemClickListener().onItemClick(null, null, 1, 1);
		assertTrue(okEnabled());
		ok();
		assertEquals("Dresden-Neustadt", settingValue(R.id.card_partner_search_location_btn));

		click(R.id.card_partner_search_location_btn);
		// The zip yields a single match, which enables OK without a click.
		assertEquals(1, typeLocation("01445").getAdapter().getCount());
		assertTrue(okEnabled());
		ok();
		assertEquals("01445 Radebeul", settingValue(R.id.card_partner_search_location_btn));
		// The setting shows zip and name, and the same text is stored under the card partner key.
		assertEquals("01445 Radebeul", app.getPreferences().getString(App.LAST_SEARCH_LOCATION_FOR_CARDPARTNER, ""));

		click(R.id.card_partner_search_btn);
		assertEquals("01445 Radebeul", resultLocation());
		// The partner 6300 m north lies 300 m from Radebeul at 6000 m; the first row is the
		// category header.
		assertEquals(List.of("Gesundheit (1)", "Physio | 300 m"), rows().subList(0, 2));
	}

	@Test
	public void aStoredPlaceIsGeocodedAgainWhenTheAppStartsAgain() throws Exception {
		Address radebeul = new Address(Locale.GERMANY);
		radebeul.setLocality("Radebeul");
		radebeul.setLatitude(north(6000));
		radebeul.setLongitude(LON);
		// Radebeul is the only place the geocoder knows, so the stored text can only resolve to
		// it, through its locality.
		HostGeocoder.setPlaces(radebeul);
		app.setProperty(App.USE_CURRENT_LOCATION_FOR_AGENCY, false);
		app.setProperty(App.LAST_SEARCH_LOCATION_FOR_AGENCY, "01445 Radebeul");
		serve("branches.json", "branches", branch("1", "Radebeul", 6500));
		startBackend();
		startApp();
		showTab(0);
		assertEquals("01445 Radebeul", settingValue(R.id.agency_search_location_btn));

		click(R.id.agency_search_btn);
		// The result header shows the geocoded locality, not the stored zip-and-name text.
		assertEquals("Radebeul", resultLocation());
		// The branch at 6500 m minus Radebeul at 6000 m gives 500 m.
		assertEquals(List.of("1 Ergebnisse", "Filiale Radebeul | 500 m"), rows());
	}

	@Test
	public void eachScreenStoresItsRangeShowsItAndSearchesWithinItsMetres() throws Exception {
		serve("branches.json", "branches", branch("1", "Dresden", 200), branch("2", "Freital", 4000));
		// Range index 4 is preset for events, and the event screen must read it back as 25 km.
		app.setProperty(App.SELECTED_RANGE_FOR_EVENT, 4);
		startInDresden();
		pick(R.id.card_partner_search_range_btn, 3);
		assertEquals("10 km", settingValue(R.id.card_partner_search_range_btn));
		// The choice is made by index, but this getter answers in metres: choice 3 gives 10 km,
		// which is 10000.
		assertEquals(10000, app.getSelectedCardPartnerRange());
		showTab(2);
		click(R.id.event_search_range_btn);
		// Opening the picker and confirming without a change keeps the preset.
		ok();
		assertEquals("25 km", settingValue(R.id.event_search_range_btn));
		pick(R.id.event_search_range_btn, 6);
		assertEquals("unbegrenzt", settingValue(R.id.event_search_range_btn));
		// The last choice, 6, means unlimited and is reported as -1 metres.
		assertEquals(-1, app.getSelectedEventRange());
		showTab(0);
		pick(R.id.agency_search_range_btn, 2);
		assertEquals("5 km", settingValue(R.id.agency_search_range_btn));
		// The agency getter returns the index itself, here 2 for 5 km.
		assertEquals(2, app.getSelectedAgencyRangeIndexOrDefault());

		click(R.id.agency_search_btn);
		// At 5 km both branches qualify, and Freital at 4000 m is shown in whole kilometres.
		assertEquals(List.of("2 Ergebnisse", "Filiale Dresden | 200 m", "Filiale Freital | 4 km"), rows());
	}

	@Test
	public void theTimeSpanKeepsItsChoiceAndLimitsTheEventsByMonthsAhead() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// One event is 50 days ahead and one 200 days ahead, on either side of a three-month
		// limit.
		serve("events.json", "events", event("1", "Yoga", now + 50 * DAY, now + 50 * DAY, 300),
				event("2", "Später", now + 200 * DAY, now + 200 * DAY, 300));
		startBackend();
		locateAt("Dresden", LAT, LON);
		// Time index 2, preset before start, shows as six months.
		app.setProperty(App.SELECTED_TIME_FOR_EVENT, 2);
		startApp();
		showTab(2);
		assertEquals("6 Monate", settingValue(R.id.event_search_time_btn));
		click(R.id.event_search_time_btn);
		ok();
		assertEquals("6 Monate", settingValue(R.id.event_search_time_btn));

		pick(R.id.event_search_time_btn, 1);
		assertEquals("3 Monate", settingValue(R.id.event_search_time_btn));
		// The getter returns months, not the index: index 1 gives 3.
		assertEquals(3, app.getSelectedEventTime());
		click(R.id.event_search_btn);
		assertEquals("Yoga | 300 m", rows().get(1));
		// Only the header and Yoga remain; the event 200 days ahead falls outside three months.
		assertEquals(2, rows().size());
	}

	@Test
	public void withoutNetworkTheUserIsToldAndWithoutLocationTheSearchAsksForOne() {
		startApp();
		// Without a located point, the search button opens the location dialog instead of
		// searching.
		click(R.id.card_partner_search_btn);
		assertTrue(dialog().isShowing());
		assertTrue(dialog().findViewById(R.id.searchLocationPopupCurrentLocationCheckBox) != null);
		dialog().dismiss();

		// With no active network, the location button shows a toast and opens no dialog.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(R.id.card_partner_search_location_btn);
		assertTrue(ShadowToast.showedToast("Keine Internetverbindung"));
		assertFalse(dialog().isShowing());
	}
}
