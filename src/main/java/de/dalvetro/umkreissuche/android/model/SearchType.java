/*
 * Lists the three search kinds: card partners, agencies and events.
 */
package de.dalvetro.umkreissuche.android.model;

public enum SearchType {
	CARD_PARTNER,
	AGENCIES,
	EVENTS;
}
