/*
 * List section heading that puts its result count before its title. For example, the title
 * "Events" with 3 results gives "3 Events".
 */
package de.dalvetro.umkreissuche.android.model;

import com.foound.widget.AmazingListEntry;

public class Header extends AmazingListEntry {

	private static final long serialVersionUID = -7847714928856812751L;

	private int results;
	
	public Header(String title, int results) {
		this.title = title;
		this.results = results;
	}
	
	@Override
	public String getLabel() {
		return results + " " + title; //$NON-NLS-1$
	}
}
