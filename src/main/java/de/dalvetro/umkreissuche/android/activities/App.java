/*
 * Process-wide state for the app: one loader per data kind, a private preferences store, a
 * geocoder and a GeoLocationModel, all built once in onCreate and handed out through getters.
 * Screens ask it for the search location of each kind. That location comes either from the
 * device's last fix, reverse-geocoded, or from a stored search text, geocoded forward. Range and
 * time choices are stored as indices into resource arrays. The load*IfNecessary methods compare a
 * stored timestamp with a one-day window. When the data is fresh they broadcast at once; otherwise
 * they start an AsyncTask, and its onPostExecute stamps the new time and broadcasts the matching
 * action through LocalBroadcastManager.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import de.dalvetro.umkreissuche.android.R;
import de.dalvetro.umkreissuche.android.model.Category;
import de.dalvetro.umkreissuche.android.model.GeoLocationModel;
import de.dalvetro.umkreissuche.android.model.SelectedLocation;
import de.dalvetro.umkreissuche.android.service.AgencyLoader;
import de.dalvetro.umkreissuche.android.service.CardPartnerLoader;
import de.dalvetro.umkreissuche.android.service.CategoryLoader;
import de.dalvetro.umkreissuche.android.service.EventLoader;
import de.dalvetro.umkreissuche.android.service.ImprintLoader;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class App extends Application {

    /**
     * Action names for process-local broadcasts; receivers filter on these exact strings, so
     * renaming one silently cuts off its listeners.
     */
    public static final String BROADCAST_EVENTS_AVAILABLE = "BroadcastEventsAvailable";
    public static final String BROADCAST_CATEGORIES_AVAILABLE = "BroadcastCategoriesAvailable";
    public static final String BROADCAST_CARDPARTNERS_AVAILABLE = "BroadcastCardPartnersAvailable";
    public static final String BROADCAST_AGENCIES_AVAILABLE = "BroadcastAgenciesAvailable";
    public static final String BROADCAST_NEW_LOCATION = "BroadcastNewLocation";

    /**
     * Preference keys shared with the screens. The USE_CURRENT_LOCATION flags are read with a
     * default of true, so a missing key means the device location is used.
     */
    public static final String USE_CURRENT_LOCATION_FOR_EVENT = "useCurrentLocationForEvent";
    public static final String USE_CURRENT_LOCATION_FOR_CARDPARTNER = "useCurrentLocationForCardPartner";
    public static final String USE_CURRENT_LOCATION_FOR_AGENCY = "useCurrentLocationForAgency";
    public static final String LAST_SEARCH_LOCATION_FOR_EVENT = "lastSearchLocationForEvent";
    public static final String LAST_SEARCH_LOCATION_FOR_CARDPARTNER = "lastSearchLocationForCardPartner";
    public static final String LAST_SEARCH_LOCATION_FOR_AGENCY = "lastSearchLocationForAgency";
    public static final String SELECTED_TIME_FOR_EVENT = "selectedTimeForEvent";
    public static final String LAST_CATEGORY_UPDATE_PROPERTY = "lastCategoryUpdate";
    /**
     * Index 0, so with nothing stored the first entry of each range array is chosen.
     */
    public static final int SELECTED_RANGE_DEFAULT_VALUE = 0;
    public static final String SELECTED_RANGE_FOR_CARDPARTNER = "selectedRangeForCardPartner";
    public static final String SELECTED_RANGE_FOR_EVENT = "selectedRangeForEvent";
    public static final String SELECTED_RANGE_FOR_AGENCY = "selectedRangeForAgency";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), well inside int range; the freshness window
     * used by needsReload.
     */
    private static final int CACHE_TIMEOUT = 24 * 60 * 60 * 1000;
    /**
     * 1000 * 60 * 5 = 300,000 ms (five minutes); the window used by locationNeedsReload.
     */
    private static final int GEOLOCATION_TIMEOUT = 1000 * 60 * 5;
    private static final String TAG = "AokCardPartner";
    private static final String LAST_CARDPARTNER_DATA_UPDATE_PROPERTY = "lastCardPartnerUpdate";
    private static final String LAST_EVENT_DATA_UPDATE_PROPERTY = "lastEventUpdate";
    private static final String LAST_AGENCY_DATA_UPDATE_PROPERTY = "lastAgencyUpdate";
    private static final String LAST_IMPRINT_UPDATE_PROPERTY = "lastImprintUpdate";
    /**
     * Key read by locationNeedsReload with a default of 0; used exactly as spelled.
     */
    private static final String LAST_LOCATION_UPDATE_PROPERTY = "lasLocationUpdate";
    private static final int SELECTED_TIME_DEFAULT_VALUE = 0;

    private static final String IMPRINT_SAVE_KEY = "imprintSaveKey";

    private static final String SETTINGS = "settings";

    /**
     * Set in onCreate; the static hasGeoLocationEnabled dereferences it, so it must not run before
     * the application is created.
     */
    private static ContextWrapper instance;
    private CardPartnerLoader cardPartnerLoader;
    private AgencyLoader agencyLoader;
    private EventLoader eventLoader;
    private CategoryLoader categoryLoader;
    private ImprintLoader imprintLoader;
    private SharedPreferences preferences;
    private Geocoder geocoder;
    private GeoLocationModel geoLocationModel;
    /**
     * Per-kind cached search locations filled by the setters; while one is null,
     * getLastSelectedLocation geocodes the stored search text instead.
     */
    private SelectedLocation lastSelectedEventLocation;
    private SelectedLocation lastSelectedAgencyLocation;
    private SelectedLocation lastSelectedCardPartnerLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because updateLocationIfNecessary, at the end of onCreate, reaches
        // hasGeoLocationEnabled, which reads this static.
        instance = this;
        preferences = getApplicationContext().getSharedPreferences(SETTINGS, MODE_PRIVATE);
        this.cardPartnerLoader = new CardPartnerLoader(this);
        this.agencyLoader = new AgencyLoader(this);
        this.eventLoader = new EventLoader(this);
        this.categoryLoader = new CategoryLoader(this);
        this.imprintLoader = new ImprintLoader(this);
        geocoder = new Geocoder(this);
        geoLocationModel = new GeoLocationModel(getApplicationContext());
        // init must precede updateLocationIfNecessary, which may call updateLocation on the model.
        geoLocationModel.init();
        updateLocationIfNecessary();
    }


    /**
     * Picks the source by the card-partner flag (default true). The result may be null when there
     * is no fix yet. Any exception, such as an IOException from the geocoder or an empty address
     * list, shows a toast on the given context and also yields null, so callers must handle null.
     */
    public SelectedLocation getSelectedCardPartnerLocation(Context context) {
        SelectedLocation result = null;
        try {
            boolean useCurrentLocation = this.getPreferences().getBoolean(App.USE_CURRENT_LOCATION_FOR_CARDPARTNER, true);
            result = useCurrentLocation ? this.getCurrentLocation() : getLastSelectedLocation(this.lastSelectedCardPartnerLocation, App.LAST_SEARCH_LOCATION_FOR_CARDPARTNER);
        } catch (Exception e) {
            Toast.makeText(context, R.string.locationLoadError, Toast.LENGTH_LONG).show();
        }
        return result;
    }

    public void setLastSelectedCardPartnerLocation(SelectedLocation lastSelectedCardPartnerLocation) {
        this.lastSelectedCardPartnerLocation = lastSelectedCardPartnerLocation;
    }

    /**
     * Same flow as the card-partner getter, driven by the agency flag, cached field and stored
     * search text.
     */
    public SelectedLocation getSelectedAgencyLocation(Context context) {
        SelectedLocation result = null;
        try {
            boolean useCurrentLocation = this.getPreferences().getBoolean(App.USE_CURRENT_LOCATION_FOR_AGENCY, true);
            result = useCurrentLocation ? this.getCurrentLocation() : getLastSelectedLocation(this.lastSelectedAgencyLocation, App.LAST_SEARCH_LOCATION_FOR_AGENCY);
        } catch (Exception e) {
            Toast.makeText(context, R.string.locationLoadError, Toast.LENGTH_LONG).show();
        }
        return result;
    }

    public void setLastSelectedAgencyLocation(SelectedLocation lastSelectedAgencyLocation) {
        this.lastSelectedAgencyLocation = lastSelectedAgencyLocation;
    }

    /**
     * Same flow as the card-partner getter, driven by the event flag, cached field and stored
     * search text.
     */
    public SelectedLocation getSelectedEventLocation(Context context) {
        SelectedLocation result = null;
        try {
            boolean useCurrentLocation = this.getPreferences().getBoolean(App.USE_CURRENT_LOCATION_FOR_EVENT, true);
            result = useCurrentLocation ? this.getCurrentLocation() : getLastSelectedLocation(this.lastSelectedEventLocation, App.LAST_SEARCH_LOCATION_FOR_EVENT);
        } catch (Exception e) {
            Toast.makeText(context, R.string.locationLoadError, Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * Used for all three search kinds. Only the parameter is reassigned, so the field passed in
     * stays null. The stored text is therefore geocoded again on every call until a setter fills
     * the field.
     */
    private SelectedLocation getLastSelectedLocation(SelectedLocation lastSelectedLocation, String lastSearchLocationProperty) throws IOException {
        if (lastSelectedLocation == null) {
            String location = this.getPreferences().getString(lastSearchLocationProperty, "");
            // Asks for at most one match. An empty list makes get(0) throw
            // IndexOutOfBoundsException, which the public getters catch and turn into the location
            // error toast.
            List<Address> addresses = this.geocoder.getFromLocationName(location, 1);
            Address address = addresses.get(0);
            // Unlike getCurrentLocation, both the coordinates and the locality here come from the
            // geocoded address.
            lastSelectedLocation = new SelectedLocation(address.getLocality(), address.getLatitude(), address.getLongitude());
        }
        return lastSelectedLocation;
    }

    public void setLastSelectedEventLocation(SelectedLocation lastSelectedEventLocation) {
        this.lastSelectedEventLocation = lastSelectedEventLocation;
    }

    public CardPartnerLoader getCardPartnerLoader() {
        return cardPartnerLoader;
    }

    public CategoryLoader getCategoryLoader() {
        return categoryLoader;
    }

    public AgencyLoader getAgencyLoader() {
        return agencyLoader;
    }

    public EventLoader getEventLoader() {
        return eventLoader;
    }

    public ImprintLoader getImprintLoader() {
        return imprintLoader;
    }

    public Geocoder getGeocoder() {
        return geocoder;
    }

    /**
     * Each overload opens its own editor and calls commit, which writes synchronously before
     * returning; the load tasks call these from onPostExecute.
     */
    public void setProperty(String propertyName, boolean value) {
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putBoolean(propertyName, value);
        prefEditor.commit();
    }

    public void setProperty(String propertyName, String value) {
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putString(propertyName, value);
        prefEditor.commit();
    }

    public void setProperty(String propertyName, long value) {
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putLong(propertyName, value);
        prefEditor.commit();
    }

    public void setProperty(String propertyName, int value) {
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putInt(propertyName, value);
        prefEditor.commit();
    }

    /**
     * Called from LoadImprintTask's background thread, not from the UI thread.
     */
    public void setImprint(String imprint) {
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putString(IMPRINT_SAVE_KEY, imprint);
        prefEditor.commit();
    }

    public String getImprint() {
        SharedPreferences prefs = this.getPreferences();
        // Until an imprint has been saved, the text comes from the fallback string resource.
        String imprint = prefs.getString(IMPRINT_SAVE_KEY, this.getResources().getString(R.string.imprintFallback));
        return imprint;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * True if either the GPS or the network provider is switched on; it does not check whether a
     * fix exists.
     */
    public static boolean hasGeoLocationEnabled() {
        LocationManager locationManager = (LocationManager) instance.getApplicationContext().getSystemService(
                Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps_enabled || network_enabled;
    }

    /**
     * Maps the stored index to its value. Agencies share searchRangeInts with card partners, while
     * events use eventSearchRangeInts. A stored index beyond the array length throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getSelectedCardPartnerRange() {
        int selectedRangeIndex = this.getSelectedCardPartnerRangeIndexOrDefault();
        return getResources().getIntArray(R.array.searchRangeInts)[selectedRangeIndex];
    }

    public int getSelectedAgencyRange() {
        int selectedRangeIndex = this.getSelectedAgencyRangeIndexOrDefault();
        return getResources().getIntArray(R.array.searchRangeInts)[selectedRangeIndex];
    }

    public int getSelectedEventRange() {
        int selectedRangeIndex = this.getSelectedEventRangeIndexOrDefault();
        return getResources().getIntArray(R.array.eventSearchRangeInts)[selectedRangeIndex];
    }

    public int getSelectedEventTime() {
        int selectedTimeIndex = this.getSelectedEventTimeIndexOrDefault();
        return getResources().getIntArray(R.array.eventSearchTimeInts)[selectedTimeIndex];
    }

    /**
     * Uses the same index as getSelectedCardPartnerRange. For example, index 2 picks the third
     * entry of both searchRangeStrings and searchRangeInts, so the label and value arrays must
     * keep the same order and length.
     */
    public String getSelectedCardPartnerRangeLabel() {
        int selectedRangeIndex = this.getSelectedCardPartnerRangeIndexOrDefault();
        return getResources().getStringArray(R.array.searchRangeStrings)[selectedRangeIndex];
    }

    public int getSelectedCardPartnerRangeIndexOrDefault() {
        return this.getPreferences().getInt(App.SELECTED_RANGE_FOR_CARDPARTNER, SELECTED_RANGE_DEFAULT_VALUE);
    }

    public String getSelectedAgencyRangeLabel() {
        int selectedRangeIndex = this.getSelectedAgencyRangeIndexOrDefault();
        return getResources().getStringArray(R.array.searchRangeStrings)[selectedRangeIndex];
    }

    public int getSelectedAgencyRangeIndexOrDefault() {
        return this.getPreferences().getInt(App.SELECTED_RANGE_FOR_AGENCY, SELECTED_RANGE_DEFAULT_VALUE);
    }

    public String getSelectedEventRangeLabel() {
        int selectedRangeIndex = this.getSelectedEventRangeIndexOrDefault();
        return getResources().getStringArray(R.array.eventSearchRangeStrings)[selectedRangeIndex];
    }

    public int getSelectedEventRangeIndexOrDefault() {
        return this.getPreferences().getInt(App.SELECTED_RANGE_FOR_EVENT, SELECTED_RANGE_DEFAULT_VALUE);
    }

    /**
     * Label counterpart of getSelectedEventTime; eventSearchTimeStrings and eventSearchTimeInts
     * share indices.
     */
    public String getSelectedTimeLabel() {
        int selectedTimeIndex = this.getSelectedEventTimeIndexOrDefault();
        return getResources().getStringArray(R.array.eventSearchTimeStrings)[selectedTimeIndex];
    }

    public int getSelectedEventTimeIndexOrDefault() {
        return this.getPreferences().getInt(App.SELECTED_TIME_FOR_EVENT, SELECTED_TIME_DEFAULT_VALUE);
    }

    public boolean isNetworkEnabled() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only tests that an active network is reported (null means none); it does not check
        // whether that network is actually connected.
        return networkInfo != null;
    }

    /**
     * Requests a new fix only when a provider is enabled and the last recorded update is more than
     * five minutes old. The decision uses the card-partner flag alone, for every search kind.
     */
    public void updateLocationIfNecessary() {
        if (hasGeoLocationEnabled() && locationNeedsReload()) {
            boolean useCurrentLocation = this.getPreferences().getBoolean(App.USE_CURRENT_LOCATION_FOR_CARDPARTNER, true);

            if (useCurrentLocation) geoLocationModel.updateLocation();
        }
    }

    /**
     * Three outcomes. Fresh data broadcasts immediately and synchronously, so listeners must be
     * registered before calling. Stale data with a network starts a background load that
     * broadcasts when done. With no network, only a toast appears and nothing is broadcast. The
     * same pattern repeats for card partners, agencies and events.
     */
    public void loadCategoriesIfNecessary() {
        if (!needsReload(App.LAST_CATEGORY_UPDATE_PROPERTY)) {
            broadCast(App.BROADCAST_CATEGORIES_AVAILABLE);
        } else if (this.isNetworkEnabled()) {
            new App.LoadCategoriesTask().execute(this.getResources().getString(R.string.categoriesLoadPath));
        } else {
            Toast.makeText(this, this.getResources().getText(R.string.connectionError), Toast.LENGTH_LONG).show();
        }
    }

    public void loadCardPartnersIfNecessary() {
        if (!needsReload(App.LAST_CARDPARTNER_DATA_UPDATE_PROPERTY)) {
            broadCast(App.BROADCAST_CARDPARTNERS_AVAILABLE);
        } else if (this.isNetworkEnabled()) {
            new App.LoadCardPartnersTask().execute(this.getResources().getString(R.string.loadPath));
        } else {
            Toast.makeText(this, this.getResources().getText(R.string.connectionError), Toast.LENGTH_LONG).show();
        }
    }

    public void loadAgenciesIfNecessary() {
        if (!needsReload(App.LAST_AGENCY_DATA_UPDATE_PROPERTY)) {
            broadCast(App.BROADCAST_AGENCIES_AVAILABLE);
        } else if (this.isNetworkEnabled()) {
            new App.LoadAgenciesTask().execute(this.getResources().getString(R.string.agenciesLoadPath));
        } else {
            Toast.makeText(this, this.getResources().getText(R.string.connectionError), Toast.LENGTH_LONG).show();
        }
    }

    public void loadEventsIfNecessary() {
        if (!needsReload(App.LAST_EVENT_DATA_UPDATE_PROPERTY)) {
            Log.d(TAG, "Use cached events!");
            broadCast(App.BROADCAST_EVENTS_AVAILABLE);
        } else if (this.isNetworkEnabled()) {
            new App.LoadEventsTask().execute(this.getResources().getString(R.string.eventsLoadPath));
        } else {
            Toast.makeText(this, this.getResources().getText(R.string.connectionError), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * No branch broadcasts; callers read the result later through getImprint.
     */
    public void loadImprintIfNecessary() {
        Log.d("App", "loadImprintIfNecessary");
        if (!needsReload(App.LAST_IMPRINT_UPDATE_PROPERTY)) {
            Log.d(TAG, "Use cached imprint!");
        } else if (this.isNetworkEnabled()) {
            new App.LoadImprintTask().execute(this.getResources().getString(R.string.imprintLoadPath));
        } else {
            Toast.makeText(this, this.getResources().getText(R.string.connectionError), Toast.LENGTH_LONG).show();
        }
    }

    private SelectedLocation getCurrentLocation() throws IOException {
        Location location = this.geoLocationModel.getLastLocation();
        SelectedLocation result = null;
        if (location != null) {
            // Reverse-geocodes the fix into one address. An empty list throws when get(0) is
            // called, and the public getters catch that.
            List<Address> addresses = this.geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            Address address = addresses.get(0);
            // The locality comes from the address, while the coordinates stay those of the raw
            // fix.
            result = new SelectedLocation(address.getLocality(), location.getLatitude(), location.getLongitude());
        }
        return result;
    }

    private boolean locationNeedsReload() {
        Date current = new Date();
        // With nothing stored, the default 0 makes the difference roughly the current epoch time,
        // far above 300,000, so a reload is requested.
        return (current.getTime() - this.preferences.getLong(LAST_LOCATION_UPDATE_PROPERTY, 0L) > GEOLOCATION_TIMEOUT);
    }

    private boolean needsReload(String propertyName) {
        Date current = new Date();
        // Strictly greater, so data exactly 86,400,000 ms old still counts as fresh. A missing key
        // (0) always counts as stale.
        return (current.getTime() - this.preferences.getLong(propertyName, 0L) > CACHE_TIMEOUT);
    }

    private void broadCast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Delivered only within this process, to receivers registered with the same
        // LocalBroadcastManager, as addBroadcastReceiver in the receiver activities does.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * The task pattern shared by all loaders: doInBackground stores any exception instead of
     * throwing, and onPostExecute runs on the UI thread. Only on success does it stamp the
     * timestamp and broadcast. A failure leaves the old timestamp, so the next load*IfNecessary
     * call tries again.
     */
    private class LoadAgenciesTask extends AsyncTask<String, Void, Void> {

        private Exception e = null;

        @Override
        protected Void doInBackground(String... urls) {
            try {
                agencyLoader.loadAgencies(urls[0]);
            } catch (Exception e) {
                // The catch parameter shadows the field, so this.e is needed to record the failure
                // for onPostExecute.
                this.e = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (this.e != null) {
                Toast.makeText(App.this, getResources().getText(R.string.agencyLoadError), Toast.LENGTH_LONG).show();
            } else {
                setProperty(LAST_AGENCY_DATA_UPDATE_PROPERTY, new Date().getTime());
                broadCast(App.BROADCAST_AGENCIES_AVAILABLE);
            }
        }
    }

    private class LoadCardPartnersTask extends AsyncTask<String, Void, Void> {

        private Exception e = null;

        @Override
        protected Void doInBackground(String... urls) {
            try {
                cardPartnerLoader.loadCardPartners(urls[0]);
            } catch (Exception e) {
                this.e = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (this.e != null) {
                Toast.makeText(App.this, getResources().getText(R.string.cardPartnerLoadError), Toast.LENGTH_LONG).show();
            } else {
                setProperty(LAST_CARDPARTNER_DATA_UPDATE_PROPERTY, new Date().getTime());
                broadCast(App.BROADCAST_CARDPARTNERS_AVAILABLE);
            }
        }

    }

    private class LoadEventsTask extends AsyncTask<String, Void, Void> {

        private Exception e = null;

        @Override
        protected Void doInBackground(String... urls) {
            try {
                eventLoader.loadEvents(urls[0]);
            } catch (Exception e) {
                this.e = e;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (this.e != null) {
                Toast.makeText(App.this, getResources().getText(R.string.eventLoadError), Toast.LENGTH_LONG).show();
            } else {
                setProperty(LAST_EVENT_DATA_UPDATE_PROPERTY, new Date().getTime());
                broadCast(App.BROADCAST_EVENTS_AVAILABLE);
            }
        }

    }

    private class LoadImprintTask extends AsyncTask<String, Void, Void> {

        private Exception e = null;

        @Override
        protected Void doInBackground(String... urls) {
            try {
                String imprint = imprintLoader.loadImprint(urls[0]);
                // Results of 50 characters or fewer are not saved. The task still counts as a
                // success and onPostExecute stamps the timestamp, so the stored or fallback text
                // stays for another day.
                if (imprint.length() > 50) {
                    setImprint(imprint);
                }
            } catch (Exception e) {
                this.e = e;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (this.e != null) {
                Toast.makeText(App.this, getResources().getText(R.string.imprintLoadError), Toast.LENGTH_LONG).show();
            } else {
                setProperty(LAST_IMPRINT_UPDATE_PROPERTY, new Date().getTime());
            }
        }

    }

    /**
     * Same pattern as the other tasks; onPostExecute looks only at the stored exception when
     * deciding between toast and broadcast.
     */
    private class LoadCategoriesTask extends AsyncTask<String, Void, List<Category>> {

        private Exception e = null;

        @Override
        protected List<Category> doInBackground(String... urls) {
            try {
                return categoryLoader.loadCategories(urls[0]);
            } catch (Exception e) {
                this.e = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Category> result) {
            super.onPostExecute(result);
            if (this.e != null) {
                Toast.makeText(App.this, getResources().getText(R.string.categoryLoadError), Toast.LENGTH_LONG).show();
            } else {
                setProperty(App.LAST_CATEGORY_UPDATE_PROPERTY, new Date().getTime());
                broadCast(App.BROADCAST_CATEGORIES_AVAILABLE);
            }
        }
    }

}
