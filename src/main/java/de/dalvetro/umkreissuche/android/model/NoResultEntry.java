/*
 * Adds no fields or behavior to AmazingListEntry, so only its type sets it apart from other
 * entries.
 */
package de.dalvetro.umkreissuche.android.model;

import com.foound.widget.AmazingListEntry;

public class NoResultEntry extends AmazingListEntry {

	private static final long serialVersionUID = -5482133534034316347L;
	
}
