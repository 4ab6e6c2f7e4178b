/*
 * Drives the three detail screens from their result lists and checks what they display and which
 * intents their buttons start. Each test serves backend data, starts the app located in Dresden,
 * runs a search, opens a result row and presses buttons, reading the last started intent after
 * each press. The card partner and branch tests go on to the detail map. Back steps return to the
 * list so that a second or third row can be opened in the same run.
 */
package de.dalvetro.umkreissuche.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import de.dalvetro.umkreissuche.android.activities.AgencyMapActivity;
import de.dalvetro.umkreissuche.android.activities.CardPartnerMapActivity;
import de.dalvetro.umkreissuche.android.utils.FormatterUtil;

import java.util.Date;

import org.junit.Test;

/**
 * The detail screens, opened from the result lists, their buttons and the detail maps.
 */
public class DetailJobsTest extends AppTestCase {

	/**
	 * Reads a text view by id anywhere in the front screen's window, so fields are found however
	 * deep the detail layout nests them.
	 */
	private String shown(int id) {
		return text(screen().getWindow().getDecorView(), id);
	}

	/**
	 * Returns the intent the click started. Callers press only enabled buttons this way; disabled
	 * ones are checked through isEnabled instead.
	 */
	private Intent press(int buttonId) {
		click(buttonId);
		return startedIntent();
	}

	@Test
	public void cardPartnerDetailShowsThePartnerAndHandsItsActionsToTheDevice() throws Exception {
		serve("categories.json", CATEGORIES);
		// Three partners at 300, 600 and 900 metres, opened later as rows 1, 2 and 3. The Kiosk
		// copy has its web address and phone removed, and the Optik copy has an https address
		// swapped in.
		serve("cardpartners.json", "partners", partner("1", "Physio", 300, "1"),
				partner("2", "Kiosk", 600, "1").replace("www.example.de", "").replace("0351 1", ""),
				partner("3", "Optik", 900, "1").replace("www.example.de", "https://optik.example.de"));
		startInDresden();
		click(R.id.card_partner_search_btn);
		open(1);

		assertEquals("Details", titleBar());
		assertEquals("Physio", shown(R.id.detailTitle));
		assertEquals("Hauptstraße 1", shown(R.id.street));
		assertEquals("01067 Dresden", shown(R.id.town));
		// The phone row puts a caption before the raw number, while the call intent below drops
		// the space: 0351 1 becomes tel:03511.
		assertEquals("Telefon: 0351 1", shown(R.id.phone));
		assertEquals("10 %", shown(R.id.benefit));
		Intent web = press(R.id.detail_web_button);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// A bare host in the data gets an http scheme prefixed; the Optik case at the end shows
		// that an https address passes unchanged.
		assertEquals("http://www.example.de", web.getDataString());
		Intent call = press(R.id.detail_phone_button);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:03511", call.getDataString());
		Intent contact = press(R.id.detail_save_contact_button);
		assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
		assertEquals("Physio", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("0351 1", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		// Street and town are joined with a newline for the contact's postal field.
		assertEquals("Hauptstraße 1\n01067 Dresden", contact.getStringExtra(ContactsContract.Intents.Insert.POSTAL));

		click(R.id.detail_map_button);
		assertTrue(screen() instanceof CardPartnerMapActivity);
		assertEquals("Physio", titleBar());
		MapView map = screen().findViewById(R.id.mapview);
		assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);
		// The pin lies where the partner's 300 metres north of the start point puts it, and
		// tapping it opens its balloon.
		GeoPoint target = point(north(300), LON);
		tapPin(map, target);
		assertEquals("Physio", text(map, R.id.balloon_item_title));
		assertEquals("Hauptstraße 1, Dresden", text(map, R.id.balloon_item_snippet));
		// The detail map's balloon hides its button, unlike the result map's balloon, whose button
		// opens the detail screen.
		assertEquals(View.GONE, map.findViewById(R.id.balloon_item_button).getVisibility());

		// The first back leaves the map and the second leaves the detail screen, returning to the
		// list for the next row.
		back();
		back();
		open(2);
		assertEquals("Kiosk", shown(R.id.detailTitle));
		// With no web address and no phone in the data, both buttons are disabled.
		assertFalse(screen().findViewById(R.id.detail_web_button).isEnabled());
		assertFalse(screen().findViewById(R.id.detail_phone_button).isEnabled());
		back();
		open(3);
		assertEquals("https://optik.example.de", press(R.id.detail_web_button).getDataString());
	}

	@Test
	public void branchDetailShowsTheBranchAndItsMapShowsUserAndBranch() throws Exception {
		serve("branches.json", "branches", branch("1", "Radebeul", 6000));
		startInDresden();
		showTab(0);
		// Range choice 3 is 10 km (see the range test), so the branch 6 km away is found.
		pick(R.id.agency_search_range_btn, 3);
		click(R.id.agency_search_btn);
		open(1);

		assertEquals("Filiale Radebeul", shown(R.id.detailTitle));
		assertEquals("Am Markt 1", shown(R.id.street));
		assertEquals("01067 Radebeul", shown(R.id.town));
		// The asterisk stays on screen, but the call intent drops it along with the space: 0351 2*
		// dials tel:03512.
		assertEquals("Telefon: 0351 2*", shown(R.id.phone));
		assertEquals("Fax: 0351 3*", shown(R.id.fax));
		assertEquals("Mo-Fr 8-18", shown(R.id.openings));
		assertEquals("tel:03512", press(R.id.detail_phone_button).getDataString());
		Intent contact = press(R.id.detail_save_contact_button);
		// Only the end of the contact name is checked, so the name may carry a prefix before the
		// branch name.
		assertTrue(contact.getStringExtra(ContactsContract.Intents.Insert.NAME).endsWith("Filiale Radebeul"));

		click(R.id.detail_map_button);
		assertTrue(screen() instanceof AgencyMapActivity);
		MapView map = screen().findViewById(R.id.mapview);
		// The map must show both the user and the branch, centred halfway between them: latitude
		// (LAT + north(6000)) / 2 at the same longitude.
		assertTrue(shows(map, point(LAT, LON)) && shows(map, point(north(6000), LON)));
		assertNear(point((LAT + north(6000)) / 2, LON), map.getMapCenter());
	}

	@Test
	public void eventDetailShowsTheEventsFieldsWithCallAndWeb() throws Exception {
		// The start time is in epoch seconds one day ahead, so the event lies in the future; Date
		// needs milliseconds, hence the * 1000 below.
		long start = System.currentTimeMillis() / 1000 + DAY;
		serve("events.json", "events", event("7", "Yoga", start, start + DAY, 300),
				event("8", "Tanz", start, start + DAY, 400).replace("www.example.de", "https://tanz.example.de"));
		startInDresden();
		showTab(2);
		click(R.id.event_search_btn);
		open(1);

		assertEquals("Yoga", shown(R.id.detailTitle));
		Date from = new Date(start * 1000);
		Date to = new Date((start + DAY) * 1000);
		// The expected text comes from the app's own formatter, with the same start and end passed
		// twice.
		assertEquals(FormatterUtil.getTimeSpan(from, to, from, to), shown(R.id.timeSpan));
		assertEquals("Kurs", shown(R.id.description));
		assertEquals("Verein", shown(R.id.organizer));
		assertEquals("Frau Muster", shown(R.id.contactPerson));
		assertEquals("01067 Dresden", shown(R.id.town));
		assertEquals("kurs@example.de", shown(R.id.email));
		assertEquals("http://www.example.de", shown(R.id.link));
		assertEquals("tel:03514", press(R.id.detail_phone_button).getDataString());
		assertEquals("http://www.example.de", press(R.id.detail_web_button).getDataString());
		back();
		open(2);
		// An https link is shown unchanged, whereas the first event's bare host is shown with
		// http.
		assertEquals("https://tanz.example.de", shown(R.id.link));
	}
}
