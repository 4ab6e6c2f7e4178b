/*
 * Turns a geocoding-style JSON response into SelectedLocation entries. loadAddresses fetches the
 * text with the inherited loadJson and passes it to parseAddresses. parseAddresses keeps only
 * results whose first type is a locality or postal code, and reduces each one to a shortened
 * formatted address plus latitude and longitude.
 */
package de.dalvetro.umkreissuche.android.service;

import android.content.Context;

import de.dalvetro.umkreissuche.android.model.SelectedLocation;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressLoader extends JsonLoader{

	public AddressLoader(Context context) {
		super(context);
	}

	public List<SelectedLocation> loadAddresses(String uri) throws IOException, JSONException, SQLException {
		String result = this.loadJson(uri);
		
		return parseAddresses(result);
	}

	/**
	 * A missing key such as "results", "geometry" or "lat" makes the JSONObject getters throw
	 * JSONException, so one malformed result aborts the whole parse.
	 */
	public List<SelectedLocation> parseAddresses(String result) throws JSONException, SQLException {
		List<SelectedLocation> addressList = new ArrayList<SelectedLocation>();
		JSONObject jsonResponse = new JSONObject(result);
		JSONArray resultSet = jsonResponse.getJSONArray("results");

		for(int i=0; i < resultSet.length(); i++) {
			JSONObject res = resultSet.getJSONObject(i);
			JSONArray adressComponents = res.getJSONArray("address_components");
			// Because of the break below, each result adds at most one location, and a result with
			// an empty address_components array adds none even when its type matches.
			for (int k = 0; k < adressComponents.length(); k++) {
				JSONArray types = res.getJSONArray("types");
				if (types.get(0).equals("locality") || types.get(0).equals("postal_code")) {
					String name = res.getString("formatted_address");
					// Cuts the country suffix, so "10115 Berlin, Deutschland" becomes "10115
					// Berlin"; a name without either suffix is kept whole.
					name = name.split(", Deutschland")[0];
					name = name.split(", Germany")[0];
					JSONObject geo = res.getJSONObject("geometry");
					JSONObject loc = geo.getJSONObject("location");
					
					SelectedLocation selectedLocation = new SelectedLocation(name, loc.getDouble("lat"), loc.getDouble("lng"));
					addressList.add(selectedLocation);
					break;
				}
			}
		}
		return addressList;
	}
	
	
}
