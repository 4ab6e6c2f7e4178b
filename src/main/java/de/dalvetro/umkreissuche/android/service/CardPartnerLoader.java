/*
 * Downloads card partners, stores them with their category links, and answers per-category radius
 * searches from a cache keyed by category. loadCardPartners fetches the JSON over HTTP, replaces
 * the partner rows, and writes one link row for each listed category id. It then rebuilds the
 * cache, where each entry comes from a query that joins the link table to the partner table. The
 * search walks the requested categories and emits each category followed by its sorted matches or
 * a no-result marker. CategoryLoader.parseCategoriesFromJson deletes every link row, so categories
 * have to be loaded before partners for the links to survive.
 */
package de.dalvetro.umkreissuche.android.service;

import android.content.Context;
import android.location.Location;

import com.foound.widget.AmazingListEntry;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import de.dalvetro.umkreissuche.android.model.CardPartner;
import de.dalvetro.umkreissuche.android.model.CardPartnerCategory;
import de.dalvetro.umkreissuche.android.model.Category;
import de.dalvetro.umkreissuche.android.model.NoResultEntry;
import de.dalvetro.umkreissuche.android.model.SelectedLocation;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CardPartnerLoader extends JsonLoader {
	/**
	 * Maps each category that existed when the cache was built to its partners; null until the
	 * first load or search.
	 */
	private HashMap<Category, List<CardPartner>> cardPartners;

	public CardPartnerLoader(Context context) {
		super(context);
	}

	public void loadCardPartners(String uri) throws IOException, SQLException,
			JSONException {
		HttpClient httpclient = new DefaultHttpClient();

		HttpGet httpget = new HttpGet(uri);
		HttpResponse response = httpclient.execute(httpget);
		HttpEntity entity = response.getEntity();
		Dao<CardPartner, String> cardPartnerDao = this.getHelper()
				.getCardPartnerDao();
		Dao<CardPartnerCategory, String> cardPartnerCategoryDao = this
				.getHelper().getCardPartnerCategoryDao();
		Dao<Category, String> categoryDao = this.getHelper().getCategoryDao();

		// A response without an entity leaves the tables and the cache untouched.
		if (entity != null) {
			InputStream instream = entity.getContent();
			String result = this.convertStreamToString(instream);
			instream.close();

			JSONObject root = new JSONObject(result);
			JSONObject data = root.getJSONObject("data");

			if (data.has("partners")) {
				JSONObject partners = data.getJSONObject("partners");
				Iterator<?> iter = partners.keys();

				// Only partner rows are cleared here; link rows from earlier loads remain, and the
				// new ones are added next to them.
				deleteExistingEntries(cardPartnerDao);
				while (iter.hasNext()) {
					String key = (String) iter.next();
					CardPartner newpartner = new CardPartner(key,
							partners.getJSONObject(key));
					cardPartnerDao.create(newpartner);
					// category_links is a comma-separated id list, so "3,7" creates two link rows,
					// for categories 3 and 7. An id with no category row makes queryForId return
					// null, and the link row is still created.
					String[] links = partners.getJSONObject(key)
							.getString("category_links").split(",");
					for (String link : links) {
						Category category = categoryDao.queryForId(link);
						CardPartnerCategory cardPartnerCategory = new CardPartnerCategory(
								newpartner, category);
						cardPartnerCategoryDao.create(cardPartnerCategory);
					}
				}
				// Rebuilt after the writes so that later searches see the new partners.
				buildMemoryCache();
			}
		}
	}

	private void deleteExistingEntries(Dao<CardPartner, String> cardPartnerDao)
			throws SQLException {
		DeleteBuilder<CardPartner, String> deleteQuery = cardPartnerDao
				.deleteBuilder();
		cardPartnerDao.delete(deleteQuery.prepare());
	}

	public CardPartner findCardPartnersById(String id) throws SQLException {
		Dao<CardPartner, String> cardPartnerDao = this.getHelper()
				.getCardPartnerDao();
		return cardPartnerDao.queryForId(id);
	}

	public List<AmazingListEntry> findCardPartnersByCategoryAndRange(
			List<Category> categories, int range, SelectedLocation selectedLocation)
			throws SQLException, IOException {
		// Each requested category must equal a key of the cache; a category added after the cache
		// was built maps to null here.
		if (cardPartners == null) {
			buildMemoryCache();
		}
		List<AmazingListEntry> result = new ArrayList<AmazingListEntry>();
		for (Category category : categories) {
			// The category object itself serves as the section header. Its result count is set
			// only after its partners are collected, but the same object is in the list, so the
			// header shows the final number.
			result.add(category);
			List<CardPartner> cartPartnerForCategory = cardPartners
					.get(category);
			List<CardPartner> matchingResults = new ArrayList<CardPartner>();
			for (CardPartner cardPartner : cartPartnerForCategory) {
				float[] results = new float[1];
				Location.distanceBetween(selectedLocation.getLatitude(),
						selectedLocation.getLongitude(),
						cardPartner.getLatitude(), cardPartner.getLongitude(),
						results);
				// Range and distance are in metres, as returned by distanceBetween; the distance
				// is stored on the cached partner and replaced by the next search.
				if (results[0] <= range) {
					cardPartner.setDistance(results[0]);
					matchingResults.add(cardPartner);
				}
			}
			if (matchingResults.size() > 0) {
				Collections.sort(matchingResults);
				result.addAll(matchingResults);
			} else {
				result.add(new NoResultEntry());
			}
			category.setResults(matchingResults.size());
		}
		return result;
	}

	private void buildMemoryCache() throws SQLException {
		cardPartners = new HashMap<Category, List<CardPartner>>();
		List<Category> allCategories = this.getHelper().getCategoryDao()
				.queryForAll();
		for (Category category : allCategories) {
			PreparedQuery<CardPartner> cartPartnerForCategory = buildCardPartnersForCategoryQuery(category);
			List<CardPartner> query = this.getHelper().getCardPartnerDao()
					.query(cartPartnerForCategory);
			cardPartners.put(category, query);
		}
	}

	/**
	 * Builds a subquery that selects cartpartner_id from link rows whose category_id is the given
	 * category, and returns the partners whose _id is in that set. Only the six listed columns are
	 * loaded, so cached partners lack any other field; findCardPartnersById reads the full row.
	 */
	private PreparedQuery<CardPartner> buildCardPartnersForCategoryQuery(
			Category category) throws SQLException {
		Dao<CardPartner, String> cardPartnerDao = this.getHelper()
				.getCardPartnerDao();
		Dao<CardPartnerCategory, String> cardPartnerCategoryDao = this
				.getHelper().getCardPartnerCategoryDao();
		QueryBuilder<CardPartnerCategory, String> catPartQb = cardPartnerCategoryDao
				.queryBuilder();

		catPartQb.selectColumns("cartpartner_id");
		catPartQb.where().eq("category_id", category);

		QueryBuilder<CardPartner, String> query = cardPartnerDao.queryBuilder();
		query.selectColumns("city", "street", "_id", "latitude", "longitude",
				"title").where().in("_id", catPartQb);
		return query.prepare();
	}
}
