/*
 * Checks the imprint, the options menu of each screen and the back key. Menus are built by calling
 * the screen's panel callbacks the way the framework does, so the items reflect both creation and
 * preparation. The imprint text comes from a served JSON body whose brace markup divides it into
 * blocks, and the screen sets a style and a link type for each block. Back is walked from detail
 * to result to search before the main activity finishes.
 */
package de.dalvetro.umkreissuche.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dalvetro.umkreissuche.android.activities.CardPartnerDetailActivity;
import de.dalvetro.umkreissuche.android.activities.CardPartnerResultActivity;
import de.dalvetro.umkreissuche.android.activities.CardPartnerSearchActivity;
import de.dalvetro.umkreissuche.android.activities.ImprintActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/**
 * The imprint, the menus of the screens and the back key.
 */
public class NavigationTest extends AppTestCase {

	/**
	 * Each brace group is one block, b bold and n normal; the phone, mail and web blocks are the
	 * ones checked for link masks.
	 */
	private static final String IMPRINT = "{bMuster GmbH}{nMusterweg 2, 01067 Dresden}{nTelefon: 0351 123}"
			+ "{nE-Mail: info@example.de}{nWeb: www.example.de}";

	/** The options menu as the framework builds it for the screen in front. */
	private Menu preparedMenu() {
		// Creates and then prepares the panel, so items added or changed in the prepare step count
		// too.
		Menu menu = new RoboMenu(screen());
		screen().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/**
	 * Returns the item ids in menu order, so the assertions also check the order.
	 */
	private List<Integer> menu() {
		Menu menu = preparedMenu();
		List<Integer> items = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			items.add(menu.getItem(i).getItemId());
		}
		return items;
	}

	private void select(int itemId) {
		// Selects through onMenuItemSelected as the framework would, then settles so that any
		// started activity or switch of screen has finished.
		screen().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, preparedMenu().findItem(itemId));
		settle();
	}

	private ImprintActivity openImprint() {
		select(R.id.menuImprintButton);
		// Selecting the item only records an intent; the test checks its target and builds the
		// imprint screen from that intent itself.
		Intent intent = startedIntent();
		assertEquals(ImprintActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ImprintActivity.class, intent).setup().get();
	}

	private List<TextView> blocks(ImprintActivity imprint) {
		LinearLayout layout = imprint.findViewById(R.id.LL_Inprint);
		List<TextView> blocks = new ArrayList<>();
		// Each child of the imprint layout is taken as one text block, in source order.
		for (int i = 0; i < layout.getChildCount(); i++) {
			blocks.add((TextView) layout.getChildAt(i));
		}
		return blocks;
	}

	@Test
	public void theDownloadedImprintIsShownInItsBlocks() throws Exception {
		serve("imprint.json", "{\"data\":{\"elementUid\":{\"13737\":{\"bodytext\":\"" + IMPRINT + "\"}}}}");
		startBackend();
		startApp();
		// The body found under the element id is stored as served, markup included.
		assertEquals(IMPRINT, app.getImprint());

		ImprintActivity imprint = openImprint();
		assertEquals("Impressum", text(imprint.getWindow().getDecorView(), R.id.title_bar));
		List<TextView> blocks = blocks(imprint);
		assertEquals(5, blocks.size());
		assertEquals("Muster GmbH", blocks.get(0).getText().toString());
		assertEquals(Typeface.BOLD, blocks.get(0).getTypeface().getStyle());
		assertEquals("Musterweg 2, 01067 Dresden", blocks.get(1).getText().toString());
		// The address block has no link mask, while the phone, mail and web blocks each get their
		// own.
		assertEquals(0, blocks.get(1).getAutoLinkMask());
		assertEquals(Linkify.PHONE_NUMBERS, blocks.get(2).getAutoLinkMask());
		assertEquals(Linkify.EMAIL_ADDRESSES, blocks.get(3).getAutoLinkMask());
		assertEquals(Linkify.WEB_URLS, blocks.get(4).getAutoLinkMask());
	}

	@Test
	public void aShortImprintIsNotKeptAndAFreshOneIsNotDownloadedAgain() throws Exception {
		serve("imprint.json", "{\"data\":{\"elementUid\":{\"13737\":{\"bodytext\":\"{bKurz}\"}}}}");
		startBackend();
		startApp();
		// A body this short is not kept, and the app keeps its fallback imprint.
		assertEquals(app.getString(R.string.imprintFallback), app.getImprint());
		assertEquals("Beispiel Service GmbH", blocks(openImprint()).get(0).getText().toString());

		serve("imprint.json", "{\"data\":{\"elementUid\":{\"13737\":{\"bodytext\":\"" + IMPRINT + "\"}}}}");
		// A second start with a full body served still leaves the fallback in place.
		startApp();
		assertEquals(app.getString(R.string.imprintFallback), app.getImprint());
	}

	@Test
	public void eachScreenOffersTheMenuThatFitsItAndNewSearchGoesBackToTheSearch() throws Exception {
		serve("categories.json", CATEGORIES);
		serve("cardpartners.json", "partners", partner("1", "Physio", 300, "1"));
		startInDresden();
		// The search screen offers only the imprint.
		assertEquals(List.of(R.id.menuImprintButton), menu());

		click(R.id.card_partner_search_btn);
		assertEquals(List.of(R.id.menuNewSearchButton, R.id.menuImprintButton), menu());
		main.findViewById(R.id.title_bar_button).performClick();
		// The map view adds the centre item between new search and imprint.
		assertEquals(List.of(R.id.menuNewSearchButton, R.id.menuCenterMapButton, R.id.menuImprintButton), menu());

		select(R.id.menuNewSearchButton);
		assertTrue(screen() instanceof CardPartnerSearchActivity);
		// New search returns to the search screen of the same tab.
		assertEquals("Vorteilssuche", titleBar());
	}

	@Test
	public void backWalksTheTabsHistoryAndLeavesAtItsStart() throws Exception {
		serve("categories.json", CATEGORIES);
		serve("cardpartners.json", "partners", partner("1", "Physio", 300, "1"));
		startInDresden();
		click(R.id.card_partner_search_btn);
		open(1);
		assertTrue(screen() instanceof CardPartnerDetailActivity);

		back();
		assertTrue(screen() instanceof CardPartnerResultActivity);
		// The result list is still filled when coming back from the detail screen.
		assertEquals("Physio | 300 m", rows().get(1));
		back();
		assertTrue(screen() instanceof CardPartnerSearchActivity);
		// At the start of the tab's history, back does not finish the main activity; the next back
		// does.
		assertTrue(!main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}
}
