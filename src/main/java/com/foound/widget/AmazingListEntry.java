/*
 * Holds a title that ORMLite persists in the "title" column. The same title serves as the display
 * label. The class also tells real data rows apart from section markers. Equality and hash code
 * depend only on the title and the exact runtime class.
 */
package com.foound.widget;

import com.j256.ormlite.field.DatabaseField;

import de.dalvetro.umkreissuche.android.model.Category;
import de.dalvetro.umkreissuche.android.model.Header;
import de.dalvetro.umkreissuche.android.model.MonthHeader;

import java.io.Serializable;

public class AmazingListEntry implements Serializable
{
	private static final long serialVersionUID = 2490945671096854717L;
		
	public final static String TITLE_FIELD_NAME = "title";
	
	@DatabaseField(columnName = TITLE_FIELD_NAME)
	protected String title;

	
	public String getTitle()
	{
		return title;
	}
	
	public String getLabel()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public boolean isRealDataObject()
	{
		// Instances of Category, Header or MonthHeader count as section markers, and result
		// adapters group their rows under them. Every other subclass counts as real data.
		return ! (this instanceof Category || this instanceof Header || this instanceof MonthHeader);
	}

	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null title hashes to 31 (31 * 1 + 0), and the title "a" gives 31 + 97 = 128.
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class is compared, so two entries of different subclasses with the same title
		// are not equal.
		if (getClass() != obj.getClass())
			return false;
		AmazingListEntry other = (AmazingListEntry) obj;
		if (title == null)
		{
			if (other.title != null)
				return false;
		}
		else if (!title.equals(other.title))
			return false;
		return true;
	}
}
