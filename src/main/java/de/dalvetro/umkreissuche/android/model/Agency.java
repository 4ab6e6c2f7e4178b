/*
 * Holds one branch office row, which ORMLite maps to the "agencies" table, keyed by a string id
 * that is passed in separately from the JSON. The JSON constructor copies the address and contact
 * strings and parses the "long" and "lat" strings into doubles. The getters expose the stored
 * values, and getTitle builds a display title from the city. The inherited distance is only set
 * from outside through setDistance, so callers must compute it before sorting or formatting
 * entries.
 */
package de.dalvetro.umkreissuche.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "agencies")
public class Agency extends DistanceAmazingListEntry {

	private static final long serialVersionUID = 3395847195440899592L;
	
	public static final String ID_FIELD_NAME = "_id"; //$NON-NLS-1$
	public static final String CITY_FIELD_NAME = "city"; //$NON-NLS-1$
	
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
	private String fax;
	@DatabaseField
	private String opening;
	@DatabaseField
	private String foreign_id;
	@DatabaseField(columnName = "longitude")
	private double longitude;
	@DatabaseField(columnName = "latitude")
	private double latitude;
	
	/**
	 * No-argument constructor that ORMLite uses to create instances when it reads rows.
	 */
	public Agency() {
	}
	
	public Agency(String uid, JSONObject json) throws JSONException {
		this.uid = uid;
		street = json.getString("street"); //$NON-NLS-1$
		zip =  json.getString("zip"); //$NON-NLS-1$
		city = json.getString("city"); //$NON-NLS-1$
		phone = json.getString("phone"); //$NON-NLS-1$
		fax = json.getString("fax"); //$NON-NLS-1$
		opening = json.getString("opening"); //$NON-NLS-1$
		foreign_id = json.getString("foreign_id"); //$NON-NLS-1$
		
		String longValue = json.getString("long"); //$NON-NLS-1$
		String latValue = json.getString("lat"); //$NON-NLS-1$
		
		// If either coordinate string is empty, both become 0, so a 0/0 position marks a branch
		// without a location. A non-numeric string makes Double.valueOf throw
		// NumberFormatException.
		if(longValue.isEmpty() || latValue.isEmpty()){
			longitude = 0;
			latitude = 0;
		}else{
			longitude = Double.valueOf(json.getString("long")); //$NON-NLS-1$
			latitude = Double.valueOf(json.getString("lat")); //$NON-NLS-1$
		}
	}

	public String getUid() {
		return uid;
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
	
	public String getFax(){
		return fax;
	}
	
	public String getOpening(){
		return opening;
	}
	
	public String getForeign_id(){
		return foreign_id;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	@Override
	public String getTitle(){
		// Example: the city "Berlin" gives "Filiale Berlin".
		return "Filiale " + city; //$NON-NLS-1$
	}
	
	public void setDistance(float distance) {
		this.distance = distance;
	}
}
