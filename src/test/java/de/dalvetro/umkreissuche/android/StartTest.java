/*
 * Starts the app and checks the first screen through Start's helpers: the three tab labels in
 * order, the middle tab (index 1) selected with the card partner search in front, its title, and
 * its three setting captions in order.
 */
package de.dalvetro.umkreissuche.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dalvetro.umkreissuche.android.activities.CardPartnerSearchActivity;

import java.util.List;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void appStartsOnTheCardPartnerSearchBetweenItsThreeTabs() {
		startApp();

		assertEquals(List.of("Filialsuche", "Vorteilssuche", "Veranstaltungen"), Start.tabLabels(main));
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertTrue(screen() instanceof CardPartnerSearchActivity);
		assertEquals("Vorteilssuche", titleBar());
		assertEquals(List.of("Suchort", "Umkreis", "Kategorien"), Start.settingRows(screen()).keySet().stream().toList());
	}
}
