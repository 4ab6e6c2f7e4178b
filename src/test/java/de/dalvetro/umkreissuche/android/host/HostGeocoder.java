/*
 * Answers geocoder calls from a static list that tests fill before starting the app and that the
 * reset hook empties between tests. isPresent reports a geocoder, so the app takes its lookup
 * path.
 */
package de.dalvetro.umkreissuche.android.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's geocoder, as the host gives it: it knows the places a test sets, finds them by
 * locality ("01067 Dresden" finds Dresden) and answers a position with the nearest one.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

	private static final List<Address> places = new ArrayList<>();

	public static void setPlaces(Address... addresses) {
		places.clear();
		places.addAll(List.of(addresses));
	}

	@Resetter
	public static void reset() {
		places.clear();
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// Keeps only the closest place. A strictly nearer place wins, so the first of equal
		// distances stays; no places gives an empty list, and maxResults is not used.
		List<Address> result = new ArrayList<>();
		float best = Float.MAX_VALUE;
		float[] distance = new float[1];
		for (Address place : places) {
			Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), distance);
			if (distance[0] < best) {
				best = distance[0];
				result = List.of(place);
			}
		}
		return result;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		List<Address> result = new ArrayList<>();
		for (Address place : places) {
			// Matches when the queried text contains the locality, ignoring case: 01445 Radebeul
			// contains radebeul. Returns at most maxResults places, in list order.
			if (result.size() < maxResults && name.toLowerCase().contains(place.getLocality().toLowerCase())) {
				result.add(place);
			}
		}
		return result;
	}
}
