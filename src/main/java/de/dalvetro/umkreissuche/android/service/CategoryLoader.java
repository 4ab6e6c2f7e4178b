/*
 * Syncs the category table with a downloaded JSON list and serves that list to the UI.
 * parseCategoriesFromJson renames known ids and inserts unknown ones. It then deletes categories
 * whose ids were not in the download and clears every card-partner link row, so the links must be
 * rebuilt by loading partners afterwards. The other methods read or update the table either
 * through raw SQLite calls on "categories" or through the ORMLite DAO; the DAO-based readers show
 * a toast instead of throwing.
 */
package de.dalvetro.umkreissuche.android.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;

import de.dalvetro.umkreissuche.android.R;
import de.dalvetro.umkreissuche.android.model.CardPartnerCategory;
import de.dalvetro.umkreissuche.android.model.Category;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryLoader extends JsonLoader {

	public CategoryLoader(Context context) {
		super(context);
	}

	public List<Category> loadCategories(String uri) throws IOException, SQLException,
			JSONException {
		String result = this.loadJson(uri);
		return parseCategoriesFromJson(result);
	}

	/**
	 * Returns only the newly inserted categories, not the renamed ones. The list is empty when the
	 * data has no "categories" key, and in that case nothing is changed.
	 */
	public List<Category> parseCategoriesFromJson(String result) throws JSONException, SQLException {
		List<Category> dbCategories = new ArrayList<Category>();
		JSONObject root = new JSONObject(result);
		JSONObject data = root.getJSONObject("data");

		if (data.has("categories")) {
			JSONObject categories = data.getJSONObject("categories");
			Iterator<?> iter = categories.keys();

			Dao<CardPartnerCategory, String> cardPartnerCategoryDao = this.getHelper().getCardPartnerCategoryDao();
			Dao<Category, String> categoryDao = this.getHelper().getCategoryDao();

			List<String> otherIds = new ArrayList<String>();
			
			while (iter.hasNext()) {
				String id = (String) iter.next();
				Category category = categoryDao.queryForId(id);
				if (category != null) {
					updateName(id, categories.getString(id));
				} else {
					category = new Category(id, categories.getString(id));
					categoryDao.create(category);
					dbCategories.add(category);
				}
			
				// Every downloaded id is collected, whether it was inserted or renamed, and the
				// delete below keeps exactly these.
				otherIds.add(id);
			}
			deleteOtherEntries(cardPartnerCategoryDao, categoryDao, otherIds);
		}
		return dbCategories;
	}

	public Cursor getCategoryCursor() throws SQLException {
		SQLiteDatabase db = this.getHelper().getWritableDatabase();
		// Returns all columns ordered by _id; the caller owns the returned cursor and must close
		// it.
		return (db.query("categories", null, null, null, null, null, "_id"));
	}

	public void updateSelected(String id, boolean val) {
		SQLiteDatabase db = this.getHelper().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("selected", val);
		db.update("categories", values, "_id=?", new String[] { id });
	}

	public void updateName(String id, String val) {
		SQLiteDatabase db = this.getHelper().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("title", val);
		db.update("categories", values, "_id=?", new String[] { id });
	}
	
	private void deleteOtherEntries(
			Dao<CardPartnerCategory, String> cardPartnerCategoryDao,
			Dao<Category, String> categoryDao,
			List<String> otherIds) throws SQLException {
		// Categories are removed first, then all link rows at once, not only those of the removed
		// categories.
		categoryDao.delete(buildCategoriesWithOtherIdsQuery(otherIds));

		DeleteBuilder<CardPartnerCategory, String> deleteBuilder = cardPartnerCategoryDao.deleteBuilder();
		cardPartnerCategoryDao.delete(deleteBuilder.prepare());

	}

	public List<Category> getSelected() {
		List<Category> query = null;
		Dao<Category, String> categoryDao;
		try {
			categoryDao = this.getHelper().getCategoryDao();
			// When the query fails, this shows a toast with the load error and returns null rather
			// than an empty list.
			query = categoryDao.queryForEq("selected", true);
		} catch (SQLException e) {
			Toast.makeText(context, R.string.categoryLoadError, Toast.LENGTH_LONG).show();
		}
		return query;
	}

	public long getCategoryCount() {
		long count = 0;
		Dao<Category, String> categoryDao;
		try {
			categoryDao = this.getHelper().getCategoryDao();
			count = categoryDao.countOf();
		} catch (SQLException e) {
			Toast.makeText(context, R.string.categoryLoadError, Toast.LENGTH_LONG).show();
		}
		// A failed count also returns 0, the same value as an empty table.
		return count;
	}
	
	private PreparedDelete<Category> buildCategoriesWithOtherIdsQuery(List<String> otherIds) throws SQLException {
		Dao<Category, String> categoryDao = this.getHelper().getCategoryDao();
		DeleteBuilder<Category, String> deleteBuilder = categoryDao.deleteBuilder();
		// Matches every row whose _id is not among the downloaded ids.
		deleteBuilder.where().not().in("_id", otherIds);
		return deleteBuilder.prepare();
	}
}
