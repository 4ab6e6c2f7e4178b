/*
 * Downloads event data as JSON, replaces every stored Event row with the events that have not yet
 * ended, and keeps those events in an in-memory list. findEvents filters that list by distance and
 * start date and turns the sorted matches into a list with a header per month. If the list is
 * still null, findEvents first fills it from the database. Calling loadEvents first makes
 * findEvents use freshly downloaded data; otherwise it uses whatever is already stored.
 */
package de.dalvetro.umkreissuche.android.service;

import android.content.Context;
import android.location.Location;

import com.foound.widget.AmazingListEntry;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import de.dalvetro.umkreissuche.android.model.DistanceAmazingListEntry;
import de.dalvetro.umkreissuche.android.model.Event;
import de.dalvetro.umkreissuche.android.model.Header;
import de.dalvetro.umkreissuche.android.model.MonthHeader;
import de.dalvetro.umkreissuche.android.model.NoResultEntry;
import de.dalvetro.umkreissuche.android.model.SelectedLocation;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLoader extends JsonLoader {
	/**
	 * In-memory cache read by findEvents: null until loadEvents finds an "events" object or
	 * buildMemoryCache runs.
	 */
	private List<Event> events;

	public EventLoader(Context context) {
		super(context);
	}

	public void loadEvents(String url) throws IOException, SQLException, JSONException {

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);

		// Execute HTTP Get Request
		HttpResponse response = httpclient.execute(httpget);

		HttpEntity entity = response.getEntity();
		// Captured once, so every event in the response is compared against the same instant.
		Date today = new Date();

		if (entity != null) {
		    InputStream instream = entity.getContent();
		    // The whole body is read into a string before parsing; the stream is closed only if
		    // reading does not throw.
		    String result = convertStreamToString(instream);
		    instream.close();
		    
		    Dao<Event, String> eventDao = getHelper().getEventDao();
		    JSONObject jsonObject = new JSONObject(result).getJSONObject("data");
		    if (jsonObject.has("events")) {
			    JSONObject eventObjects = jsonObject.getJSONObject("events");
			    Iterator<?> eventKeys = eventObjects.keys();
			    
			    // Stored rows are wiped only when the response contains "events", so a response
			    // without it leaves the database and the cache as they were.
			    deleteExistingEntries(eventDao);
			    events = new ArrayList<Event>();
			    
			    while (eventKeys.hasNext()) {
			    	String next = (String) eventKeys.next();
			    	// date_to is in seconds and is multiplied by 1000 as a long to give
			    	// milliseconds, e.g. 86400 becomes 86 400 000.
			    	Date dateTo = new Date(eventObjects.getJSONObject(next).getLong("date_to")*1000);
			    	// An event is kept unless its end lies strictly before now, so one ending
			    	// exactly at today is still stored.
			    	if (!today.after(dateTo)) {
			    		Event newEvent = new Event(next, eventObjects.getJSONObject(next));
				    	eventDao.create(newEvent);
			    		events.add(newEvent);
			    	}
			    }
		    }
		}
	}

	private void deleteExistingEntries(Dao<Event, String> eventDao)	throws SQLException {
		DeleteBuilder<Event, String> eventDeleteBuilder = eventDao.deleteBuilder();
		eventDao.delete(eventDeleteBuilder.prepare());
	}

	/**
	 * range is in metres and timespan in months from now; -1 disables either filter. With range
	 * 5000 and timespan 3, an event 4800 m away passes only if it starts before the date three
	 * months from now. Events that have already started also pass.
	 */
	public List<AmazingListEntry> findEvents(SelectedLocation selectedLocation,	int range, int timespan) throws SQLException {
		if (events == null) {
			buildMemoryCache();
		}
		List<AmazingListEntry> result = new ArrayList<AmazingListEntry>();
		List<Event> matchingResults = new ArrayList<Event>();
		
		Calendar lastDisplayedDate = Calendar.getInstance();
		lastDisplayedDate.setTime(new Date());
		lastDisplayedDate.add(Calendar.MONTH, timespan);
		
		for (Event event : events) {
			// distanceBetween writes its result into element 0 of the array it is given.
			float[] distance = new float[1];
			// Events without coordinates are always listed with distance INVALID_LOCATION, ignoring
			// both range and timespan.
			if (event.getLatitude() != null && event.getLongitude() != null) {
				Location.distanceBetween(selectedLocation.getLatitude(), selectedLocation.getLongitude(), 
										 event.getLatitude(), event.getLongitude(), distance);
		        if (((range == -1 || distance[0] <= range) && (timespan == -1 || event.getDate_from().before(lastDisplayedDate.getTime())))) {
		        	// This changes the cached Event objects themselves, so the distance stays on
		        	// them until the next call.
		        	event.setDistance(distance[0]);
		        	matchingResults.add(event);
		        }
			} else {
				event.setDistance(DistanceAmazingListEntry.INVALID_LOCATION);
				matchingResults.add(event);
			}
		}
        if (matchingResults.size() > 0) {
            Collections.sort(matchingResults);
    		Calendar cal = Calendar.getInstance();
        	cal.setTime(matchingResults.get(0).getDate_from());
        	String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        	// Entries are buffered per month so each header can carry the count of the entries
        	// that follow it.
        	ArrayList<AmazingListEntry> monthlyResults = new ArrayList<AmazingListEntry>();
        	for (Event resultEvent : matchingResults) {
            	cal.setTime(resultEvent.getDate_from());
            	String newMonth = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            	// Only the month name is compared, so consecutive events in the same month of
            	// different years share one header.
            	if (!month.equals(newMonth)) {
                	result.add(new MonthHeader(month, monthlyResults.size()));
                	result.addAll(monthlyResults);
            		month = newMonth;
            		monthlyResults.clear();
            	}
            	monthlyResults.add(resultEvent);
        	}
        	// Flushes the last group. For March, March, April the result is March(2), two events,
        	// April(1), one event.
        	if (monthlyResults.size() > 0) {
            	result.add(new MonthHeader(month, monthlyResults.size()));
            	result.addAll(monthlyResults);
        	}
        } else {
        	// With no matches the list still holds a header with count 0 and a single no-result
        	// entry.
        	result.add(new Header("Ergebnisse", 0));
        	result.add(new NoResultEntry());
        }
        return result;
	}

	private void buildMemoryCache() throws SQLException {
	    Dao<Event, String> eventDao = getHelper().getEventDao();
	    // Loads every stored row without any date filter.
	    events = eventDao.queryForAll();
	}

	public Event findEventsById(String uid) throws SQLException {

	    Dao<Event, String> eventDao = getHelper().getEventDao();
		
	    // Reads the database directly, not the in-memory list.
	    return eventDao.queryForId(uid);
	}
}
