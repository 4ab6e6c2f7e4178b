package de.dalvetro.umkreissuche.android.model;

/**
 * A chosen search location: the place name shown to the user and its coordinates.
 */
public class SelectedLocation {

	private String name;
	private double latitude;
	private double longitude;

	public SelectedLocation(String name, double latitude, double longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getLabel() {
		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * The AutoCompleteTextView writes this text into the field when a suggestion is picked.
	 */
	@Override
	public String toString() {
		return name;
	}
}
