package de.dalvetro.umkreissuche.android.service;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the loaders: downloads JSON documents and gives access to the database helper.
 */
public class JsonLoader {

	protected Context context;

	public JsonLoader(Context context) {
		this.context = context;
	}

	protected DataBaseHelper getHelper() {
		return DataBaseHelper.getHelper(context);
	}

	/**
	 * Reads the whole response of a GET request; an HTTP error status throws IOException.
	 */
	protected String loadJson(String uri) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			InputStream instream = connection.getInputStream();
			try {
				return convertStreamToString(instream);
			} finally {
				instream.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	protected String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8")); //$NON-NLS-1$
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}
}
