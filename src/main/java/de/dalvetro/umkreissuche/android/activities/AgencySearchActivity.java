/*
 * Lets the user choose a search location and a search radius for an agency search, saves both as
 * app properties, and opens the result view. onCreate wires the location, range and search
 * buttons, and onResume refreshes their labels and registers locationReceiver, which onPause
 * unregisters. The location dialog passes typed text to GeocodeInputTask along with this activity.
 * The activity exposes its adapter, loader, dialog, input mode and validated location through the
 * GeoCodeInputReceiver methods at the end. inputMode and lastValidatedLocation are shared by the
 * text watcher, the suggestion click handler and the dialog's OK handler.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.dalvetro.umkreissuche.android.R;
import de.dalvetro.umkreissuche.android.model.LocationArrayAdapter;
import de.dalvetro.umkreissuche.android.model.SelectedLocation;
import de.dalvetro.umkreissuche.android.service.AddressLoader;

/**
 * This activity is the main activity for the search function of the app. It
 * allows to choose a location and range for a search.
 */
public class AgencySearchActivity extends BroadCastReceiverActivity implements
		View.OnClickListener, GeoCodeInputReceiver {

	public static final String TAG = "AgencySearchActivity";

	private App app;
	private SharedPreferences preferences;
	private Resources resources;

	private RelativeLayout locationBtn;
	private RelativeLayout rangeBtn;
	private Button searchBtn;

	private LocationArrayAdapter adapter;
	private AddressLoader addressLoader;
	private AlertDialog alertDialog;

	/**
	 * Index of the item ticked in the range dialog. It is reset to the stored index whenever the
	 * dialog opens and is only persisted when OK is pressed.
	 */
	private int selectedRange = 0;
	private TextView selectedLocationTv;

	/**
	 * True while the user is typing and false right after a suggestion is picked. It is reported
	 * to callers through getInputMode.
	 */
	private boolean inputMode = true;
	/**
	 * Set by a suggestion click or by setValidatedLocation and never cleared, so a value from an
	 * earlier dialog can still be stored by a later OK.
	 */
	private SelectedLocation lastValidatedLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.agency_search);

		resources = getResources();
		app = (App) getApplicationContext();

		addressLoader = new AddressLoader(this);
		adapter = new LocationArrayAdapter(this, R.layout.search_location_listitem);

		locationBtn = (RelativeLayout) findViewById(R.id.agency_search_location_btn);
		TextView tv = (TextView) locationBtn.findViewById(R.id.setting);
		tv.setText(R.string.searchLocation);
		locationBtn.setOnClickListener(locationBtnClickListener);

		rangeBtn = (RelativeLayout) findViewById(R.id.agency_search_range_btn);
		tv = (TextView) rangeBtn.findViewById(R.id.setting);
		tv.setText(R.string.searchRange);
		rangeBtn.setOnClickListener(this);

		searchBtn = (Button) findViewById(R.id.agency_search_btn);
		searchBtn.setOnClickListener(this);

		preferences = app.getPreferences();
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so label updates only arrive while this
		// activity is in the foreground.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(locationReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {

		// Assumes the activity is nested two levels below MainActivity; if it is hosted any other
		// way, this cast fails.
		MainActivity main = (MainActivity) getParent().getParent();
		main.setButtonVisibility(false);
		main.setTitleBarText(R.string.agencySearchTitle);

		// Assigned before the receiver is registered, because locationReceiver writes into this
		// view.
		selectedLocationTv = (TextView) locationBtn.findViewById(R.id.setting_value);
		selectedLocationTv.setText(getLocationLabel());
		addBroadcastReceiver("BroadcastNewLocation", locationReceiver);

		TextView tv = (TextView) rangeBtn.findViewById(R.id.setting_value);
		tv.setText(app.getSelectedAgencyRangeLabel());

		super.onResume();
	}

	@Override
	public void onClick(final View src) {

		switch (src.getId()) {
		case R.id.agency_search_range_btn:
			// open the choose box with the predefined range values
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setTitle(R.string.searchRange);

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// A tap only records the index, so cancelling the dialog leaves the stored
					// range unchanged.
					selectedRange = which;
				}
			};

			int lastSelectedRange = app.getSelectedAgencyRangeIndexOrDefault();
			// Without this reset, pressing OK without tapping would save an index left over from
			// an earlier dialog.
			selectedRange = lastSelectedRange;
			builder.setSingleChoiceItems(R.array.searchRangeStrings, lastSelectedRange, listener);
			builder.setPositiveButton(R.string.okBtn, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					App app = (App) getApplicationContext();

					// Stores the index, not the range itself; the label comes from the same array,
					// e.g. ticking the third item stores 2 and shows searchRangeStrings[2].
					app.setProperty("selectedRangeForAgency", selectedRange);

					String[] rangeStrings = resources.getStringArray(R.array.searchRangeStrings);
					TextView tv = (TextView) rangeBtn.findViewById(R.id.setting_value);
					tv.setText(rangeStrings[selectedRange]);
				}
			});

			AlertDialog rangeAlertDialog = builder.create();
			rangeAlertDialog.getListView().setSelector(R.drawable.list_item_bg);
			rangeAlertDialog.show();

			break;

		case R.id.agency_search_btn:
			// With no location available, the location dialog opens instead of the search so that
			// one can be chosen.
			SelectedLocation selectedLocation = app.getSelectedAgencyLocation(this);

			if (selectedLocation != null) {
				Intent intent = new Intent(AgencyActivityGroup.group, AgencyResultActivity.class);
				app.setProperty("newSearch", true);
				AgencyActivityGroup.group.startView(intent, "AgencyResultActivity");

			} else {
				locationBtnClickListener.onClick(locationBtn);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * returns the location label for the location button. Either the last
	 * selected address, current location or a note to use current location
	 * directly.
	 * 
	 * @return the label for the location button
	 */
	private String getLocationLabel() {

		// The default of true means that, with nothing stored yet, the current location is used.
		boolean useCurrentLocation = preferences.getBoolean("useCurrentLocationForAgency", true);
		String label = preferences.getString("lastSearchLocationForAgency", "");

		// With geolocation on and current location wanted, the label is the resolved location or a
		// waiting note. Otherwise the prompt is shown if current location is wanted or no address
		// was saved. Else the saved address label is returned unchanged.
		if (App.hasGeoLocationEnabled() && useCurrentLocation) {

			SelectedLocation selectedLocation = app.getSelectedAgencyLocation(this);

			if (selectedLocation != null) {

				label = selectedLocation.getLabel();

			} else {

				label = resources.getString(R.string.searchLocationWaiting);
			}
		} else if (useCurrentLocation || label.isEmpty()) {

			label = resources.getString(R.string.searchLocationPrompt);
		}

		return label;
	}

	private boolean isLocationValid() {

		boolean useCurrentLocation = preferences.getBoolean("useCurrentLocationForAgency", true);
		String lastLocationString = preferences.getString("lastSearchLocationForAgency", "");

		// Counts as valid when current location is requested, even if geolocation is off, or when
		// a saved address exists.
		return useCurrentLocation || !lastLocationString.isEmpty();
	}

	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The intent's contents are ignored; the location is read again from the app, and a
			// null result leaves the previous label in place.
			SelectedLocation loc = app.getSelectedAgencyLocation(AgencySearchActivity.this);

			if (loc != null) {

				selectedLocationTv.setText(loc.getLabel());
			}
		}
	};

	private View.OnClickListener locationBtnClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			// Without a network only a toast appears and the dialog is not built.
			if (!app.isNetworkEnabled()) {
				Toast.makeText(AgencySearchActivity.this, getResources().getText(R.string.connectionError), Toast.LENGTH_LONG).show();
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
				builder.setTitle(R.string.searchLocationPopupTitle);

				final View view = getLayoutInflater().inflate(R.layout.search_location_popup, null, false);

				final LinearLayout inputGroup = (LinearLayout) view.findViewById(R.id.searchLocationPopupInputGroup);
				final View divider = view.findViewById(R.id.divider);
				final CheckBox currentLocationCb = (CheckBox) view.findViewById(R.id.searchLocationPopupCurrentLocationCheckBox);
				final RelativeLayout currentLocationGroup = (RelativeLayout) view.findViewById(R.id.searchLocationPopupCurrentLocation);
				final AutoCompleteTextView locationInput = (AutoCompleteTextView) view.findViewById(R.id.searchLocationPopupLocationInput);

				// Clears suggestions left from an earlier dialog; with notify-on-change, later
				// adds refresh the dropdown at once.
				adapter.clear();
				adapter.setNotifyOnChange(true);
				locationInput.setAdapter(adapter);

				builder.setPositiveButton(R.string.okBtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						CheckBox checkBox = (CheckBox) view.findViewById(R.id.searchLocationPopupCurrentLocationCheckBox);
						app.setProperty("useCurrentLocationForAgency", checkBox.isChecked());

						// When current location is used, the label shows the waiting text until
						// locationReceiver replaces it. If neither branch applies, only the
						// checkbox flag is saved.
						if (App.hasGeoLocationEnabled() && checkBox.isChecked()) {
							selectedLocationTv.setText(R.string.searchLocationWaiting);
							app.updateLocationIfNecessary();
						} else if (lastValidatedLocation != null) {
							app.setLastSelectedAgencyLocation(lastValidatedLocation);
							app.setProperty("lastSearchLocationForAgency", lastValidatedLocation.getLabel());
							selectedLocationTv.setText(lastValidatedLocation.getLabel());
						}
					}
				});

				builder.setView(view);
				// we have to define the alert dialog here final, because we
				// have to refer it from inside the listeners below
				final AlertDialog finalAlertDialog = builder.create();
				// Kept in a field so getAlertDialog can return it to other code.
				alertDialog = finalAlertDialog;

				// we disable the ok-button unless we have a valid location
				// value set (where valid means either from current location or
				// a valid address input in the autocomplete text view
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

					// OK starts enabled or disabled based on the stored preferences alone, because
					// nothing has been picked in this dialog yet.
					@Override
					public void onShow(DialogInterface dialog) {
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isLocationValid());
					}
				});

				// Pre-filled before the text watcher is attached, so this text does not start a
				// geocode query.
				locationInput.setText(preferences.getString("lastSearchLocationForAgency", ""));
				locationInput.setThreshold(3);
				locationInput.addTextChangedListener(new TextWatcher() {

					private String lastSearch = "";

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// switching back to input mode
						inputMode = true;

						// Examples: "12345" is five digits and queries; "1234" is digits only and
						// does not; an empty string matches [0-9]* and does not query. "Main" is
						// not numeric, has length 4 > 3 and differs from lastSearch, so it
						// queries. The length check uses the raw text, spaces included.
						String searchString = s.toString().toLowerCase().trim();

						// this a simple check, if the input is not valid, we
						// won't perform a suggestion query
						if (searchString.matches("[0-9]*")) {
							// only for whole numbers we start a search
							if (searchString.matches("[0-9]{5}")) {
								// only for whole 5 digit numbers we start a
								// search
								new GeocodeInputTask(AgencySearchActivity.this).execute(s.toString());
							}
						} else if (!lastSearch.equals(searchString) && s.length() > 3) {

							// text has changed and is longer than 3 characters
							new GeocodeInputTask(AgencySearchActivity.this).execute(s.toString());
						}

						// Updated even when no query ran, so "Main" followed by "main " counts as
						// unchanged and does not query again.
						lastSearch = searchString;
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});

				locationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Typing again sets inputMode back to true but does not clear
						// lastValidatedLocation or disable OK.
						inputMode = false;
						finalAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						lastValidatedLocation = adapter.getItem(position);
					}
				});

				getAlertDialog().show();
				currentLocationCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (!isChecked) {
							buttonView.requestFocus();
							inputGroup.setVisibility(View.VISIBLE);
							divider.setVisibility(View.VISIBLE);
						} else {
							inputGroup.setVisibility(View.INVISIBLE);
							divider.setVisibility(View.INVISIBLE);
						}

						// Saved immediately, so the choice persists even if the dialog is
						// cancelled; isLocationValid then reads this new value.
						app.setProperty("useCurrentLocationForAgency", isChecked);

						// when the checkbox changes, we have to update the
						// state of the ok-button
						finalAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isLocationValid());
					}
				});

				boolean currentLocationStored = preferences.getBoolean("useCurrentLocationForAgency", true);

				// if location settings are not enabled this can mean different
				// lack of permission
				if (App.hasGeoLocationEnabled()) {

					// The change listener is already attached, so if this differs from the
					// layout's initial state, it fires and writes the same value back and
					// re-evaluates OK.
					currentLocationCb.setChecked(currentLocationStored);
					inputGroup.setVisibility(View.INVISIBLE);

					currentLocationGroup.setVisibility(View.VISIBLE);
					divider.setVisibility(View.VISIBLE);

					if (!currentLocationStored) {
						inputGroup.setVisibility(View.VISIBLE);
						divider.setVisibility(View.VISIBLE);
					}
				} else {

					// Without geolocation, the checkbox row is hidden and only address input
					// remains, though a stored true flag still makes isLocationValid return true.
					inputGroup.setVisibility(View.VISIBLE);
					currentLocationGroup.setVisibility(View.GONE);
					divider.setVisibility(View.GONE);
				}
			}
		}
	};

	@Override
	public void addToAdapter(SelectedLocation selectedLocation) {
		// Called with geocode results; the adapter was set to notify on change, so the dropdown
		// updates with each add.
		adapter.add(selectedLocation);
	}

	@Override
	public void clearAdapter() {
		adapter.clear();
	}

	@Override
	public AddressLoader getAddressLoader() {
		return addressLoader;
	}

	@Override
	public AlertDialog getAlertDialog() {
		return alertDialog;
	}

	@Override
	public boolean getInputMode() {
		return inputMode;
	}

	@Override
	public void setValidatedLocation(SelectedLocation location) {
		// This only records the location; unlike a suggestion click, it neither enables OK nor
		// changes inputMode.
		this.lastValidatedLocation = location;
	}
}
