/*
 * Month section heading that puts its count in parentheses after its title. For example, "June"
 * with 4 results gives "June (4)".
 */
package de.dalvetro.umkreissuche.android.model;

import com.foound.widget.AmazingListEntry;

public class MonthHeader extends AmazingListEntry {

	private static final long serialVersionUID = 4098271376512644984L;

	private int results;
	
	public MonthHeader(String title, int results) {
		this.title = title;
		this.results = results;
	}
	
	@Override
	public String getLabel() {
		return title + " (" + results + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
