/*
 * Provides one shared ORMLite SQLite helper for the app's database. It creates the five entity
 * tables on first open and lazily caches one DAO per entity. Loaders obtain it through getHelper
 * and then ask for the DAO they need. close releases the connection and drops the cached DAOs, so
 * the next getter fetches fresh ones.
 */
package de.dalvetro.umkreissuche.android.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.dalvetro.umkreissuche.android.model.Agency;
import de.dalvetro.umkreissuche.android.model.CardPartner;
import de.dalvetro.umkreissuche.android.model.CardPartnerCategory;
import de.dalvetro.umkreissuche.android.model.Category;
import de.dalvetro.umkreissuche.android.model.Event;

import java.sql.SQLException;

public class DataBaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "cardpartner.db";
	// any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DATABASE_VERSION = 2;
	/**
	 * One instance for the whole process; the context of the first caller opens the database, and
	 * later contexts are ignored.
	 */
	private static DataBaseHelper helper = null;
	// the DAO object we use to access the CardPartner table
	private Dao<CardPartner, String> cardPartnerDao;
	private Dao<Agency, String> agencyDao;
	private Dao<CardPartnerCategory, String> cardPartnerCategoryDao;
	private Dao<Category, String> categoryDao;
	private Dao<Event, String> eventDao;

	private DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two helpers.
	 */
	public static synchronized DataBaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new DataBaseHelper(context);
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, CardPartner.class);
			TableUtils.createTable(connectionSource, Category.class);
			TableUtils
					.createTable(connectionSource, CardPartnerCategory.class);
			TableUtils.createTable(connectionSource, Agency.class);
			TableUtils.createTable(connectionSource, Event.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, Agency.class);
			TableUtils.createTableIfNotExists(connectionSource, Event.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public Dao<CardPartner, String> getCardPartnerDao() throws SQLException {

		// The DAO getters are not synchronized; the null check only avoids repeated getDao calls.
		if (cardPartnerDao == null) {
			cardPartnerDao = getDao(CardPartner.class);
		}

		return cardPartnerDao;
	}

	public Dao<CardPartnerCategory, String> getCardPartnerCategoryDao()
			throws SQLException {
		if (cardPartnerCategoryDao == null) {
			cardPartnerCategoryDao = getDao(CardPartnerCategory.class);
		}
		return cardPartnerCategoryDao;
	}

	public Dao<Category, String> getCategoryDao() throws SQLException {
		if (categoryDao == null) {
			categoryDao = getDao(Category.class);
		}
		return categoryDao;
	}
	
	public Dao<Agency, String> getAgencyDao() throws SQLException {
		if (agencyDao == null) {
			agencyDao = getDao(Agency.class);
		}
		return agencyDao;
	}
	
	public Dao<Event, String> getEventDao() throws SQLException {
		if (eventDao == null) {
			eventDao = getDao(Event.class);
		}
		return eventDao;
	}

	@Override
	public void close() {
		super.close();
		cardPartnerDao = null;
		cardPartnerCategoryDao = null;
		agencyDao = null;
		eventDao = null;
		categoryDao = null;
	}
}
