/*
 * Static helpers that turn distances and date and time ranges into display strings, using the
 * default locale's short formats.
 */
package de.dalvetro.umkreissuche.android.utils;

import de.dalvetro.umkreissuche.android.model.DistanceAmazingListEntry;

import java.text.DateFormat;
import java.util.Date;

public class FormatterUtil {

	/**
	 * INVALID_LOCATION marks an event without coordinates. Below 1000 m the value is rounded to
	 * hundreds (449 → "400 m", 951 → "1000 m"); otherwise to whole km (1499 → "1 km", 1500 →
	 * "2 km").
	 */
	public static String getFormattedDistance(float distance) {
		if (distance == DistanceAmazingListEntry.INVALID_LOCATION) {
			return "";
		} else if (Math.round(distance) < 1000) {
			return Math.round(distance / 100) * 100 + " m";
		} else {
			return Math.round(distance / 1000) + " km";
		}
	}

	public static String getDateSpan(Date date_from, Date date_to) {
		DateFormat dateFormat;
		dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
		// Date.equals compares exact milliseconds, so two dates on the same day but at different
		// times are still shown as a range.
		return date_from.equals(date_to) ? dateFormat.format(date_from) : dateFormat.format(date_from) + " - "+ dateFormat.format(date_to);
	}

	public static String getTimeSpan(Date date_from, Date date_to, Date time_from, Date time_to) {
		DateFormat dateFormat;
		dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		// Only the time of day of time_from and time_to is printed; the date part comes from
		// date_from and date_to.
		return getDateSpan(date_from, date_to) + ", " 
				+ dateFormat.format(time_from) + " bis " + dateFormat.format(time_to) + " Uhr";
	}
}
