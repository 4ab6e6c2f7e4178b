/*
 * Downloads JSON through the inherited loadJson and returns the "bodytext" string of the element
 * under the fixed key "13737" inside data.elementUid.
 */
package de.dalvetro.umkreissuche.android.service;

import android.content.Context;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ImprintLoader extends JsonLoader {
	
	public ImprintLoader(Context context) {
		super(context);
	}
	
	public String loadImprint(String url) throws IOException, JSONException, SQLException {
		
		String result = loadJson(url);
		
		return parseImprint(result);
	}

	public String parseImprint(String result) throws JSONException,	SQLException {
		// Stays empty if elementUid, the element or bodytext is missing. A missing "data" object
		// instead makes getJSONObject throw JSONException.
		String imprint = "";
		JSONObject jsonObject = new JSONObject(result).getJSONObject("data");
		if (jsonObject.has("elementUid")) {
		    JSONObject elements = jsonObject.getJSONObject("elementUid");
		    if (elements.has("13737")) {
		    	JSONObject element = elements.getJSONObject("13737");
		    	if (element.has("bodytext")) {
		    		imprint = element.getString("bodytext");
		    	}
		    }
		}
		return imprint;
	}

}
