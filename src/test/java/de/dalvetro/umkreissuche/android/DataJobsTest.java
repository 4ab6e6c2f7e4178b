/*
 * Runs the category choice and the three searches end to end. Each test writes backend documents,
 * starts the app (mostly with a fix in Dresden), drives it with the base class's taps and dialogs,
 * and checks the German texts in the title bar, setting rows and result lists. The last test
 * covers the failure paths: no network, no backend, and a backend document without the expected
 * data.
 */
package de.dalvetro.umkreissuche.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import de.dalvetro.umkreissuche.android.model.Category;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The data jobs, each from its search screen to its list, with the backend stand-in serving small
 * documents around a user in Dresden.
 */
public class DataJobsTest extends AppTestCase {

	/**
	 * Reads the selection back from the category loader rather than the dialog, so it checks what
	 * the choice actually stored.
	 */
	private List<String> selectedTitles() {
		List<String> titles = new ArrayList<>();
		for (Category category : app.getCategoryLoader().getSelected()) {
			titles.add(category.getTitle());
		}
		return titles;
	}

	@Test
	public void categoriesAreDownloadedListedWithTheirStateAndChosen() throws Exception {
		serve("categories.json", CATEGORIES);
		startBackend();
		startApp();

		// New categories start selected, so the row reads "3 von 3".
		assertEquals(3, app.getCategoryLoader().getCategoryCount());
		assertTrue(screen().findViewById(R.id.card_partner_search_category_btn).isEnabled());
		assertEquals("3 von 3", settingValue(R.id.card_partner_search_category_btn));

		click(R.id.card_partner_search_category_btn);
		assertEquals(3, dialog().getListView().getCount());
		assertTrue(dialog().getListView().isItemChecked(2));
		// Each tap toggles a row; unchecking the first two leaves only Wellness.
		choose(0);
		choose(1);
		assertEquals(List.of("Wellness"), selectedTitles());
		assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		ok();
		assertEquals("Wellness", settingValue(R.id.card_partner_search_category_btn));

		click(R.id.card_partner_search_category_btn);
		assertFalse(dialog().getListView().isItemChecked(0));
		assertTrue(dialog().getListView().isItemChecked(2));
		choose(2);
		assertEquals(List.of(), selectedTitles());
		// With nothing chosen the OK button is disabled, so an empty selection cannot be
		// confirmed.
		assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
	}

	@Test
	public void cardPartnerSearchListsEachChosenCategoryWithItsPartnersInRangeNearestFirst() throws Exception {
		// Physio (300 m) and Apotheke (800 m) belong to Gesundheit, and Physio also to Wellness.
		// Fitness at 3000 m falls outside the search range, so Sport shows (0) and the no-entries
		// row.
		StringBuilder partners = new StringBuilder(partner("11", "Apotheke", 800, "1") + "," + partner("12", "Physio", 300, "1,3")
				+ "," + partner("13", "Fitness", 3000, "2"));
		for (int i = 0; i < 12; i++) {
			// Sauna i lies 50 × i metres north, from 0 to 550 m, which with Physio makes 13
			// Wellness partners.
			partners.append(',').append(partner("2" + i, "Sauna " + i, 50 * i, "3"));
		}
		serve("categories.json", CATEGORIES);
		serve("cardpartners.json", "partners", partners.toString());
		startInDresden();

		click(R.id.card_partner_search_btn);

		assertEquals("Vorteilspartner", titleBar());
		List<String> rows = rows();
		assertEquals(List.of("Gesundheit (2)", "Physio | 300 m", "Apotheke | 800 m", "Sport (0)", "Keine Einträge gefunden",
				"Wellness (13)", "Sauna 0 | 0 m"), rows.subList(0, 7));
		// Sauna 11 at 550 m is the farthest, so it comes last, shown as "600 m".
		assertEquals("Sauna 11 | 600 m", rows.get(rows.size() - 1));
		ListView list = screen().findViewById(android.R.id.list);
		// The pinned header follows the section of the first visible row, so scrolling to the end
		// switches it to Wellness.
		TextView pinned = ReflectionHelpers.getField(list, "pinnedHeader");
		assertEquals("Gesundheit (2)", pinned.getText().toString());
		list.setSelection(rows.size() - 1);
		settle();
		assertEquals("Wellness (13)", pinned.getText().toString());
	}

	@Test
	public void branchSearchCountsAndListsTheBranchesInRangeNearestFirst() throws Exception {
		// Pirna at 20 km falls outside the range; the other two are sorted by distance.
		serve("branches.json", "branches", branch("1", "Dresden-Nord", 900),
				branch("2", "Dresden", 200),
				branch("3", "Pirna", 20000));
		startInDresden();
		showTab(0);

		click(R.id.agency_search_btn);

		assertEquals("Filialen", titleBar());
		assertEquals(List.of("2 Ergebnisse", "Filiale Dresden | 200 m", "Filiale Dresden-Nord | 900 m"), rows());
	}

	@Test
	public void eventSearchDropsEndedEventsFiltersByRangeAndTimeAndGroupsByMonth() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// Vergangen has already ended, Weit weg at 30 km is out of range and Später lies beyond
		// the selected time span, so only four events remain.
		serve("events.json", "events", event("1", "Yoga", now + 2 * DAY, now + 2 * DAY, 300),
				event("2", "Lauftreff", now + 20 * DAY, now + 21 * DAY, 700),
				event("3", "Vergangen", now - 3 * DAY, now - DAY, 300),
				event("4", "Weit weg", now + 3 * DAY, now + 3 * DAY, 30000),
				event("5", "Später", now + 100 * DAY, now + 100 * DAY, 300),
				withoutPlace(event("6", "Chor", now + 2 * DAY, now + 2 * DAY, 0)),
				withoutPlace(event("7", "Malkurs", now + 2 * DAY, now + 2 * DAY, 0)));
		startInDresden();
		showTab(2);

		click(R.id.event_search_btn);

		// Events without coordinates come first on their day and keep their order among themselves.
		String first = month(now + 2 * DAY);
		// Month headers depend on the day the test runs, so both one-month and two-month layouts
		// are expected.
		String second = month(now + 20 * DAY);
		List<String> expected = first.equals(second)
				? List.of(first + " (4)", "Chor | ", "Malkurs | ", "Yoga | 300 m", "Lauftreff | 700 m")
				: List.of(first + " (3)", "Chor | ", "Malkurs | ", "Yoga | 300 m", second + " (1)", "Lauftreff | 700 m");
		assertEquals(expected, rows());
	}

	private static String withoutPlace(String event) {
		// Blanks both coordinates, e.g. "lat":"51.05" becomes "lat":"".
		return event.replaceAll("\"(long|lat)\":\"[^\"]*\"", "\"$1\":\"\"");
	}

	private static String month(long seconds) {
		// "LLLL" is the standalone full month name in the default locale, matching the headers of
		// the German list.
		return new SimpleDateFormat("LLLL", Locale.getDefault()).format(new Date(seconds * 1000));
	}

	@Test
	public void withoutNetworkOrBackendOrWithABrokenDocumentTheUserIsTold() throws Exception {
		locateAt("Dresden", LAT, LON);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the app reports a missing connection and loads no categories.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		startApp();
		assertTrue(ShadowToast.showedToast("Keine Internetverbindung"));
		assertFalse(screen().findViewById(R.id.card_partner_search_category_btn).isEnabled());
		assertEquals(0, app.getCategoryLoader().getCategoryCount());
		// Finished so that the next startApp builds a new instance.
		main.finish();

		shadowOf(connectivity).setActiveNetworkInfo(network);
		startApp();
		// The network is back but no backend has been started, so loading the categories fails.
		assertTrue(ShadowToast.showedToast("Die Kategorien konnten nicht geladen werden."));

		serve("categories.json", CATEGORIES);
		// "{}" has no data object, so loading the partners fails.
		serve("cardpartners.json", "{}");
		startBackend();
		startApp();
		click(R.id.card_partner_search_btn);
		assertTrue(ShadowToast.showedToast("Die Vorteilspartner konnten nicht geladen werden."));
	}
}
