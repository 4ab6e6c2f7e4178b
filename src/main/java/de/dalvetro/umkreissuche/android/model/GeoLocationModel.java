package de.dalvetro.umkreissuche.android.model;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Collects location fixes from all providers for a short window and announces each stored fix with
 * a local broadcast.
 */
public class GeoLocationModel {

	/**
	 * Two minutes in milliseconds (120000). Fixes further apart in time than this are judged by
	 * age alone.
	 */
	private static final int COMPARE_TIME = 1000 * 60 * 2;
	/**
	 * Location updates are removed 5000 ms after updateLocation requests them.
	 */
	private static int LOCATION_TIMEOUT = 5000;
	/**
	 * A new fix within 1000 m of the current one is never considered better.
	 */
	private static final int IGNORE_DISTANCE_LESS_THAN_METER = 1000;
	
	private Context mContext;

	private Location lastLocation;

	private LocationManager locationManager;
	private LocationListener locationListener;

	public Location getLastLocation() {
		return lastLocation;
	}

	public GeoLocationModel(Context context) {
		this.mContext = context;
	}

	/**
	 * Must run before updateLocation, which uses the manager and listener created here.
	 */
	public void init() {
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				
				// The first fix that is not better than the stored one ends the updates. That fix
				// is dropped; the stored one stays.
				if (GeoLocationModel.this.lastLocation != null
						&& !isBetterLocation(location, GeoLocationModel.this.lastLocation)) {
					locationManager.removeUpdates(locationListener);
					Log.i("GeolocationModel", "Found best Location, stop updating Location"); //$NON-NLS-1$
					return;
				}

				GeoLocationModel.this.lastLocation = location;
		
				broadCastLocationUpdate();
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}
		};
	}

	/**
	 * GPS is preferred, with the network provider as fallback. Returns null if neither has a
	 * cached fix.
	 */
	private Location getLastKnownLocation() {
		
		Location lastGPSLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		if(lastGPSLocation == null){
			lastGPSLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		
		return lastGPSLocation;
	}

	public void updateLocation() {

		// Seeds lastLocation with a cached fix, which may be null.
		lastLocation = getLastKnownLocation();
		
		List<String> allPropviders = locationManager.getAllProviders();
		
		for(String provider: allPropviders){
			// minTime 0 and minDistance 0 ask for every update each provider delivers.
			locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
		}

		// Each call starts its own Timer. Its task removes the listener after LOCATION_TIMEOUT,
		// even if no fix has arrived, and then ends the Timer's thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				locationManager.removeUpdates(locationListener);
				timer.cancel();
			}
		}, LOCATION_TIMEOUT);
	}

	private void broadCastLocationUpdate() {
		Intent broadCastIntent = new Intent();
		// Receivers must register for this exact action with LocalBroadcastManager. The intent
		// carries no data; the fix is available through getLastLocation.
		broadCastIntent.setAction("BroadcastNewLocation"); //$NON-NLS-1$

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadCastIntent);
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean result = false;
		
		if (currentBestLocation == null) {
			result = true;
		}
		else if(location.distanceTo(currentBestLocation) < IGNORE_DISTANCE_LESS_THAN_METER){
			result = false;
		}else{
			
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > COMPARE_TIME;
			boolean isSignificantlyOlder = timeDelta < -COMPARE_TIME;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				result = true;
				// If the new location is more than two minutes older, it must be worse
			} else if (isSignificantlyOlder) {
				result = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// In this branch, a fix more than 200 m less accurate is never accepted.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					result = true;
				} else if (isNewer && !isLessAccurate) {
					result = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					result = true;
				}
			}
		}

		return result;		
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
