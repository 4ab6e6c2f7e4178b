/*
 * Holds one event row, which ORMLite maps to the "events" table and which is built from JSON. The
 * constructor turns Unix-second timestamps into Dates, normalizes the link to a URL with a scheme
 * or "", and parses the coordinates into nullable Doubles. getStartTime and getEndTime reduce the
 * time fields to milliseconds since midnight, and getTimeSpan passes all four dates to
 * FormatterUtil. compareTo orders events by start date first and then falls back to distance.
 */
package de.dalvetro.umkreissuche.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.dalvetro.umkreissuche.android.utils.FormatterUtil;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "events")
public class Event extends DistanceAmazingListEntry {

	private static final long serialVersionUID = 7192527137253472256L;

	public static final String ID_FIELD_NAME = "_id"; //$NON-NLS-1$
	public static final String CITY_FIELD_NAME = "city"; //$NON-NLS-1$

	@DatabaseField(columnName = ID_FIELD_NAME, id = true)
	private String uid;
	
	/**
	 * Default access; compareTo reads this field from the other Event.
	 */
	@DatabaseField
	Date date_from;
	@DatabaseField
	private Date date_to;
	@DatabaseField
	private Date time_to;
	@DatabaseField
	private Date time_from;
	@DatabaseField
	private String zip;
	@DatabaseField(columnName = CITY_FIELD_NAME)
	private String city;
	@DatabaseField
	private String phone;
	@DatabaseField
	private String description;
	@DatabaseField
	private String email;
	@DatabaseField
	private String organizer;
	@DatabaseField
	private String contactPerson;
	@DatabaseField
	private String link;
	@DatabaseField(columnName = "longitude")
	private Double longitude;
	@DatabaseField(columnName = "latitude")
	private Double latitude;

	public Event() {
	}

	public Event(String uid, JSONObject json) throws JSONException {
		this.uid = uid;
		title = json.getString("title"); //$NON-NLS-1$
		// The JSON values are seconds since the epoch, and Date needs milliseconds. For example,
		// 3600 becomes 3,600,000 ms, which is one hour after the epoch.
		date_from = new Date(json.getLong("date_from")*1000); //$NON-NLS-1$
		date_to = new Date(json.getLong("date_to")*1000); //$NON-NLS-1$
		time_to = new Date(json.getLong("time_to")*1000); //$NON-NLS-1$
		time_from = new Date(json.getLong("time_from")*1000); //$NON-NLS-1$
		zip = json.getString("zip"); //$NON-NLS-1$
		city = json.getString("city"); //$NON-NLS-1$
		phone = json.getString("phone"); //$NON-NLS-1$
		description = json.getString("description"); //$NON-NLS-1$
		email = json.getString("email"); //$NON-NLS-1$
		organizer = json.getString("organizer"); //$NON-NLS-1$
		contactPerson = json.getString("contact_person"); //$NON-NLS-1$
		
		String linkRaw = json.getString("link"); //$NON-NLS-1$
		
		if(linkRaw.startsWith("http://") || linkRaw.startsWith("https://")){ //$NON-NLS-1$ //$NON-NLS-2$
			link = linkRaw;
		}else if(linkRaw.startsWith("www.")){ //$NON-NLS-1$
			link = "http://" + linkRaw; //$NON-NLS-1$
		}else{
			link = ""; //$NON-NLS-1$
		}
		
		String longitudeAsString = json.getString("long"); //$NON-NLS-1$
		String latitudeAsString = json.getString("lat"); //$NON-NLS-1$

		// Unlike Agency and CardPartner, missing coordinates become null here, so getLongitude and
		// getLatitude can return null.
		if (longitudeAsString.isEmpty() || latitudeAsString.isEmpty()) {
			longitude = null;
			latitude = null;
		} else {
			longitude = Double.valueOf(json.getString("long")); //$NON-NLS-1$
			latitude = Double.valueOf(json.getString("lat")); //$NON-NLS-1$
		}
	}

	public String getUid() {
		return uid;
	}

	public Date getDate_from() {
		return date_from;
	}

	public Date getDate_to() {
		return date_to;
	}
	
	/**
	 * Uses the hour and minute of time_from in the default time zone and drops the seconds. For
	 * example, 14:30 gives 14*3600000 + 30*60000 = 52,200,000 ms.
	 */
	public long getStartTime() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(time_from);
		return cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + cal.get(Calendar.MINUTE) * 60 * 1000; 
	}
	
	public long getEndTime() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(time_to);
		return cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + cal.get(Calendar.MINUTE) * 60 * 1000; 
	}

	public String getZip() {
		return zip;
	}

	public String getCity() {
		return city;
	}

	public String getPhone() {
		return phone;
	}

	public String getDescription() {
		return description;
	}

	public String getEmail() {
		return email;
	}

	public String getOrganizer() {
		return organizer;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	public String getLink() {
		return link;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}
	
	public String getTimeSpan(){
		return FormatterUtil.getTimeSpan(date_from, date_to, time_from, time_to);
	}

	@Override
	public int compareTo(DistanceAmazingListEntry another) {
		int result = 0;
		
		// Dates are compared only when the other entry is also an Event. Otherwise, or when the
		// dates are equal, result stays 0 and the distance ordering of the superclass decides.
		if(this.getClass() == another.getClass()) {
			result = date_from.compareTo(((Event)another).date_from);
		}
		
		if(result == 0) {
			result = super.compareTo(another);
		}
		
		return result;
	}
	
}
