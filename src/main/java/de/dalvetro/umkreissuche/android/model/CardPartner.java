/*
 * Holds one card partner row, which ORMLite maps to the "cardpartners" table, keyed by a string id
 * that is passed in separately from the JSON. The constructor copies the strings, including the
 * inherited title. It normalizes the homepage to a URL with a scheme or an empty string. It parses
 * "coordinate_x" as longitude and "coordinate_y" as latitude. getLabel shows the title, and
 * callers set the distance through setDistance before the entries are sorted.
 */
package de.dalvetro.umkreissuche.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "cardpartners")
public class CardPartner extends DistanceAmazingListEntry {

	private static final long serialVersionUID = 4774650931898397039L;

	public static final String ID_FIELD_NAME = "_id"; //$NON-NLS-1$
	public static final String CITY_FIELD_NAME = "city"; //$NON-NLS-1$
	public static final String STREET_FIELD_NAME = "street"; //$NON-NLS-1$
	
	@DatabaseField(columnName = ID_FIELD_NAME, id = true)
	private String uid;
	@DatabaseField
	private String street;
	@DatabaseField
	private String zip;
	@DatabaseField(columnName = CITY_FIELD_NAME)
	private String city;
	@DatabaseField
	private String phone;
	@DatabaseField
	private String homepage;
	@DatabaseField
	private String benefit;
	@DatabaseField
	private String region;
	@DatabaseField(columnName = "longitude")
	private double longitude;
	@DatabaseField(columnName = "latitude")
	private double latitude;
	
	/**
	 * No-argument constructor that ORMLite uses to create instances when it reads rows.
	 */
	public CardPartner() {
	}
	
	public CardPartner(String uid, JSONObject json) throws JSONException {
		this.uid = uid;
		// title is inherited from AmazingListEntry, and getLabel returns it.
		title = json.getString("title"); //$NON-NLS-1$
		street = json.getString("street"); //$NON-NLS-1$
		zip =  json.getString("zip"); //$NON-NLS-1$
		city = json.getString("city"); //$NON-NLS-1$
		phone = json.getString("phone"); //$NON-NLS-1$
		String homepageRaw = json.getString("homepage"); //$NON-NLS-1$
		if(homepageRaw.startsWith("http://") || homepageRaw.startsWith("https://")){ //$NON-NLS-1$ //$NON-NLS-2$
			homepage = homepageRaw;
		}else if(homepageRaw.startsWith("www.")){ //$NON-NLS-1$
			homepage = "http://" + homepageRaw; //$NON-NLS-1$
		}else{
			homepage = ""; //$NON-NLS-1$
		}
		benefit = json.getString("benefit"); //$NON-NLS-1$
		region = json.getString("region"); //$NON-NLS-1$
		
		String longitudeAsString = json.getString("coordinate_x"); //$NON-NLS-1$
		String latitudeAsString = json.getString("coordinate_y"); //$NON-NLS-1$
		
		// If either coordinate string is empty, both become 0. Otherwise a non-numeric string
		// makes Double.valueOf throw NumberFormatException.
		if(longitudeAsString.isEmpty() || latitudeAsString.isEmpty()){
			longitude = 0;
			latitude = 0;
		}else{
			longitude = Double.valueOf(longitudeAsString);
			latitude = Double.valueOf(latitudeAsString);
		}
	}
	
	public String getUid() {
		return uid;
	}
	
	@Override
	public String getLabel(){
		return title;
	}

	public String getStreet(){
		return street;
	}
	
	public String getZip(){
		return zip;
	}

	public String getCity(){
		return city;
	}
	
	public String getPhone(){
		return phone;
	}
	
	public String getHomepage(){
		return homepage;
	}
	
	public String getBenefit(){
		return benefit;
	}
	
	public String getRegion(){
		return region;
	}

	public double getLongitude() {
		return longitude;
	}
	
	public double getLatitude() {
		return latitude;
	}

	/**
	 * Unlike Agency and Event, this takes a boxed Float and stores that reference as it is.
	 */
	public void setDistance(Float distanceToUsersLocation) {
		distance = distanceToUsersLocation;
	}
}
