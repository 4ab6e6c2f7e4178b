package de.dalvetro.umkreissuche.android.model;

import com.foound.widget.AmazingListEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row of the "categories" table. In the card partner result list it heads the section of its
 * partners; its title is the "title" column of AmazingListEntry.
 */
@DatabaseTable(tableName = "categories")
public class Category extends AmazingListEntry {

	private static final long serialVersionUID = -3184467920427137723L;

	public static final String ID_FIELD_NAME = "_id"; //$NON-NLS-1$
	public static final String SELECTED_FIELD_NAME = "selected"; //$NON-NLS-1$

	@DatabaseField(columnName = ID_FIELD_NAME, id = true)
	private String id;
	@DatabaseField(columnName = SELECTED_FIELD_NAME)
	private boolean selected;

	/**
	 * Number of partners found for this category by the last search; not stored.
	 */
	private int results;

	/**
	 * No-argument constructor that ORMLite uses when it reads rows.
	 */
	public Category() {
	}

	/**
	 * A new category starts selected, so a first search covers every category.
	 */
	public Category(String id, String title) {
		this.id = id;
		this.title = title;
		this.selected = true;
	}

	public void setResults(int results) {
		this.results = results;
	}

	@Override
	public String getLabel() {
		// The section label puts the count after the title, e.g. "Sport" with 2 gives "Sport (2)".
		return title + " (" + results + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
