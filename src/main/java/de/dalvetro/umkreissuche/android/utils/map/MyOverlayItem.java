/*
 * An OverlayItem that also carries the uid and SearchType the balloon uses to open a detail
 * screen. The three-argument constructor leaves both fields null, so the balloon hides its button
 * for such items.
 */
package de.dalvetro.umkreissuche.android.utils.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import de.dalvetro.umkreissuche.android.model.SearchType;

public class MyOverlayItem extends OverlayItem {

	private String uid;
	private SearchType type;

	public MyOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	public MyOverlayItem(GeoPoint point, String title, String snippet, String uid, SearchType type) {
		super(point, title, snippet);
		this.uid = uid;
		this.type = type;
	}

	public String getUid() {
		return uid;
	}

	public SearchType getType() {
		return type;
	}
	
}
