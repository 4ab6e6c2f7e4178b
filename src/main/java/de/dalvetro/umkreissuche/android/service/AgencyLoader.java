/*
 * Keeps a database table and an in-memory list of agencies, and answers radius searches over them.
 * loadAgencies replaces both from the "branches" object of a JSON download. findAgencies reads the
 * list, filling it from the table on first use if this instance has not loaded anything. It
 * returns a header followed by the matches sorted by Agency's natural order, or by a no-result
 * marker. Lookups by id skip the list and query the table.
 */
package de.dalvetro.umkreissuche.android.service;

import android.content.Context;
import android.location.Location;

import com.foound.widget.AmazingListEntry;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import de.dalvetro.umkreissuche.android.model.Agency;
import de.dalvetro.umkreissuche.android.model.Header;
import de.dalvetro.umkreissuche.android.model.NoResultEntry;
import de.dalvetro.umkreissuche.android.model.SelectedLocation;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AgencyLoader extends JsonLoader {

	/**
	 * Null until loadAgencies finds branches or findAgencies builds it from the table; the same
	 * Agency objects are reused across searches.
	 */
	private List<Agency> agencies;

	public AgencyLoader(Context context) {
		super(context);
	}

	public void loadAgencies(String uri) throws IOException, SQLException,
			JSONException {
		Dao<Agency, String> agencyDao = this.getHelper().getAgencyDao();
		String result = this.loadJson(uri);
		JSONObject root = new JSONObject(result);
		JSONObject data = root.getJSONObject("data");

		// Without a "branches" key nothing is deleted and the previous list stays. With it, the
		// rows are cleared first, so a failing create leaves the table and the list holding only
		// the agencies written so far.
		if (data.has("branches")) {
			JSONObject br = data.getJSONObject("branches");
			Iterator<?> iter = br.keys();

			agencies = new ArrayList<Agency>();
			deleteExistingEntries(agencyDao);
			while (iter.hasNext()) {
				String key = (String) iter.next();
				Agency agency = new Agency(key, br.getJSONObject(key));
				agencyDao.create(agency);
				agencies.add(agency);
			}

		}
	}

	private void deleteExistingEntries(Dao<Agency, String> agencyDao)
			throws SQLException {
		DeleteBuilder<Agency, String> deleteQuery = agencyDao.deleteBuilder();
		agencyDao.delete(deleteQuery.prepare());
	}

	public List<AmazingListEntry> findAgencies(SelectedLocation location,
			int range) throws SQLException {
		if (agencies == null) {
			buildMemoryCache();
		}
		List<AmazingListEntry> result = new ArrayList<AmazingListEntry>();
		List<Agency> matchingResults = new ArrayList<Agency>();
		for (Agency agency : agencies) {
			float[] results = new float[1];
			Location.distanceBetween(location.getLatitude(),
					location.getLongitude(), agency.getLatitude(),
					agency.getLongitude(), results);
			// distanceBetween yields metres, so range is in metres: an agency 1500 m away passes a
			// range of 2000 but not 1000. The distance is written onto the shared cached object
			// and overwrites the value from the previous search.
			if (results[0] <= range) {
				agency.setDistance(results[0]);
				matchingResults.add(agency);
			}
		}
		if (matchingResults.size() > 0) {
			Collections.sort(matchingResults);
			result.addAll(matchingResults);
		} else {
			result.add(new NoResultEntry());
		}
		// The header is inserted at index 0 after the loop so it can carry the final count, which
		// is 0 when only the no-result marker follows.
		result.add(0, new Header("Ergebnisse", matchingResults.size()));
		return result;
	}
	
	private void buildMemoryCache() throws SQLException {
		Dao<Agency, String> agencyDao = this.getHelper().getAgencyDao();
		agencies = agencyDao.queryForAll();
	}
	
	public Agency findAgenciesById(String id) throws SQLException {
		Dao<Agency, String> agencyDao = this.getHelper().getAgencyDao();
		return agencyDao.queryForId(id);
	}
}
