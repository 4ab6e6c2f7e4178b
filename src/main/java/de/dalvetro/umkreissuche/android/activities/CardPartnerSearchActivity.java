/*
 * Shows the card partner search form: three setting rows (location, range and category), a search
 * button, and labels that display the values stored as app properties. onCreate wires the views
 * and listeners. onResume refreshes the labels, registers the two local broadcast receivers and
 * asks the app to load categories, and onPause unregisters the receivers. The category row stays
 * disabled until the categories broadcast arrives. In the location dialog, typed text starts
 * GeocodeInputTask runs, which get this activity as their GeoCodeInputReceiver. The methods at the
 * bottom expose the suggestion adapter, the dialog, the input mode and the validated location. The
 * search button opens the result view once the app has a selected location, and opens the location
 * dialog otherwise.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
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
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.dalvetro.umkreissuche.android.R;
import de.dalvetro.umkreissuche.android.model.Category;
import de.dalvetro.umkreissuche.android.model.LocationArrayAdapter;
import de.dalvetro.umkreissuche.android.model.SelectedLocation;
import de.dalvetro.umkreissuche.android.service.AddressLoader;
import de.dalvetro.umkreissuche.android.service.CategoryLoader;

import java.sql.SQLException;
import java.util.List;

public class CardPartnerSearchActivity extends BroadCastReceiverActivity implements
		View.OnClickListener, GeoCodeInputReceiver {

	public static final String TAG = "CardPartnerSearchActivity";

	/**
	 * Index into searchRangeStrings held while the range dialog is open; it is written to the
	 * property only when OK is pressed.
	 */
	private int selectedRange = 0;
	/**
	 * True while the user types in the location field and false once a suggestion has been picked;
	 * read by the geocode task through getInputMode.
	 */
	private boolean inputMode = true;
	private AlertDialog alertDialog;
	private AddressLoader addressLoader;
	/**
	 * Set by picking a suggestion or through setValidatedLocation; the OK button of the location
	 * dialog stores it as the selected location.
	 */
	private SelectedLocation lastValidatedLocation;
	private RelativeLayout locationBtn;
	private RelativeLayout rangeBtn;
	private RelativeLayout categoryBtn;
	private Button searchBtn;
	private App app;
	private Resources resources;
	private TextView selectedLocationTv;
	private CategoryLoader categoryLoader;
	private LocationArrayAdapter adapter;
	private SharedPreferences preferences;

	/**
	 * On BroadcastNewLocation, shows the label of the app's selected location; when that is still
	 * null, the current text (such as the waiting text) stays.
	 */
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SelectedLocation selectedLocation = app.getSelectedCardPartnerLocation(CardPartnerSearchActivity.this);
			if (selectedLocation != null) {
				selectedLocationTv.setText(selectedLocation.getLabel());
			}
		}
	};

	/**
	 * Re-enables the category row that onResume disabled and shows the count or title of the
	 * selected categories.
	 */
	private BroadcastReceiver categoryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			categoryBtn.setEnabled(true);
			setCategoryLabel();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.card_partner_search);

		resources = getResources();

		app = ((App) this.getApplicationContext());

		categoryLoader = app.getCategoryLoader();
		addressLoader = new AddressLoader(this);

		adapter = new LocationArrayAdapter(
				this, R.layout.search_location_listitem);

		locationBtn = (RelativeLayout) this
				.findViewById(R.id.card_partner_search_location_btn);
		((TextView) this.locationBtn.findViewById(R.id.setting))
				.setText(R.string.searchLocation);
		this.locationBtn.setOnClickListener(this.locationBtnClickListener);

		rangeBtn = (RelativeLayout) this
				.findViewById(R.id.card_partner_search_range_btn);
		((TextView) this.rangeBtn.findViewById(R.id.setting))
				.setText(R.string.searchRange);
		this.rangeBtn.setOnClickListener(this);

		categoryBtn = (RelativeLayout) this.findViewById(R.id.card_partner_search_category_btn);
		((TextView) this.categoryBtn.findViewById(R.id.setting))
				.setText(R.string.cardPartnerSearchCategory);
		this.categoryBtn.setOnClickListener(this);

		this.searchBtn = (Button) this.findViewById(R.id.card_partner_search_btn);
		this.searchBtn.setOnClickListener(this);

		this.preferences = app.getPreferences();

		// Assumes this activity sits two levels below MainActivity, inside an activity group; in
		// any other nesting the cast or getParent call fails.
		MainActivity mainActivity = (MainActivity) this.getParent().getParent();
		mainActivity.setButtonVisibility(false);
		mainActivity.setTitleBarText(R.string.cardPartnerSearchTitle);
	}

	@Override
	protected void onPause() {
		// Mirrors the registration in onResume, so both receivers only update the views while this
		// screen is in the foreground.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(
				this.locationReceiver);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(
				this.categoryReceiver);

		super.onPause();
	}

	@Override
	protected void onResume() {

		// Set here rather than in onCreate; locationReceiver and the location dialog's OK handler
		// write through this field.
		this.selectedLocationTv = (TextView) this.locationBtn.findViewById(R.id.setting_value);
		this.selectedLocationTv.setText(this.getLocationLabel());

		this.addBroadcastReceiver("BroadcastNewLocation", this.locationReceiver);

		this.addBroadcastReceiver("BroadcastCategoriesAvailable",
				this.categoryReceiver);

		// Only categoryReceiver turns the row back on, so categories can't be chosen before
		// loading has been reported.
		this.categoryBtn.setEnabled(false);
		this.app.loadCategoriesIfNecessary();

		((TextView) this.rangeBtn.findViewById(R.id.setting_value))
				.setText(this.app.getSelectedCardPartnerRangeLabel());

		super.onResume();
	}

	@Override
	public void onClick(View src) {

		switch (src.getId()) {
		case R.id.card_partner_search_range_btn:

			AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());

			builder.setTitle(R.string.searchRange);

			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A radio click only records the index; nothing is stored until OK.
					CardPartnerSearchActivity.this.selectedRange = which;
				}
			};

			App application = (App) getApplicationContext();
			int selectedRangeIndex = application.getSelectedCardPartnerRangeIndexOrDefault();
			// start from the stored range so confirming without a new choice keeps it
			if (selectedRangeIndex >= 0) {
				this.selectedRange = selectedRangeIndex;
			}

			// selectedRangeIndex is also the initially checked item; when it is negative no item
			// is checked and selectedRange keeps its previous value, initially 0.
			builder.setSingleChoiceItems(R.array.searchRangeStrings,
					selectedRangeIndex, l);

			builder.setPositiveButton(R.string.okBtn,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							((App)getApplicationContext())
									.setProperty("selectedRangeForCardPartner",
											CardPartnerSearchActivity.this.selectedRange);

							String[] rangeLabelArray = resources.getStringArray(R.array.searchRangeStrings);

							TextView tv = (TextView) CardPartnerSearchActivity
									.this.rangeBtn
									.findViewById(R.id.setting_value);

							// The label comes from the same array the dialog listed, so index 2
							// shows the third range string.
							tv.setText(rangeLabelArray[CardPartnerSearchActivity.this.selectedRange]);
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.getListView().setSelector(R.drawable.list_item_bg);

			alertDialog.show();
			break;

		case R.id.card_partner_search_category_btn:

			AlertDialog.Builder categoryBuilder = new AlertDialog.Builder(this.getParent());

			categoryBuilder
					.setTitle(R.string.cardPartnerSearchCategoryPopupTitle);

			try {
				Cursor cursor = this.categoryLoader.getCategoryCursor();

				// The cursor's "selected" column supplies each checkbox state and "title" supplies
				// the label; every toggle below rereads the cursor, so the checkboxes follow the
				// stored state.
				categoryBuilder.setMultiChoiceItems(
					cursor,
					"selected",
					"title",
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							AlertDialog alert = (AlertDialog) dialog;
							CursorAdapter cursorAdapter = (CursorAdapter) alert.getListView().getAdapter();
							Cursor itemCursor = (Cursor) cursorAdapter.getItem(which);
							// The row's "_id" identifies the category whose selected flag is
							// persisted through the loader.
							String categoryId = itemCursor.getString(itemCursor.getColumnIndex("_id"));
							CardPartnerSearchActivity.this.categoryLoader.updateSelected(categoryId, isChecked);
							try {
								// refresh the list and allow confirming only with at least one category
								cursorAdapter.changeCursor(CardPartnerSearchActivity.this.categoryLoader.getCategoryCursor());
								int selectedCategories = CardPartnerSearchActivity.this.categoryLoader.getSelected()
										.size();
								alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(selectedCategories != 0);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					});


			} catch (SQLException e1) {
				// When the cursor can't be loaded, the dialog still opens, but with no items.
				e1.printStackTrace();
			}

			// With no other button and no cancel, OK is the only way out, so the label refresh and
			// the cursor release always run on close.
			categoryBuilder.setCancelable(false);
			categoryBuilder.setPositiveButton(R.string.okBtn,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// the dialog closes, so the cursor its list holds is released
							((CursorAdapter) ((AlertDialog) dialog).getListView().getAdapter()).changeCursor(null);
							setCategoryLabel();
						}
					});
			AlertDialog categoryPopup = categoryBuilder.create();
			categoryPopup.getListView().setSelector(R.drawable.list_item_bg);

			categoryPopup.show();
			break;

		case R.id.card_partner_search_btn:
			// A search needs a selected location; without one the click opens the location dialog
			// by calling its listener directly.
			if (this.app.getSelectedCardPartnerLocation(this) != null) {
				Intent intent = new Intent(CardPartnerActivityGroup.group, CardPartnerResultActivity.class);
				// The flag is set before switching views, so the result screen is started with
				// newSearch already true.
				this.app.setProperty("newSearch", true);
				CardPartnerActivityGroup.group.startView(intent, "CardPartnerResultActivity");
			} else {
				this.locationBtnClickListener.onClick(this.locationBtn);
			}
			break;
		default:
			break;
		}
	}

	private View.OnClickListener locationBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without a network, only a toast appears and the dialog is not built.
			if (!((App) getApplicationContext()).isNetworkEnabled()) {
				Toast.makeText(
					CardPartnerSearchActivity.this,
					CardPartnerSearchActivity.this.getResources().getText(R.string.connectionError),
					Toast.LENGTH_LONG).show();
			} else {
				// build dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(getParent());

				builder.setTitle(R.string.searchLocationPopupTitle);

				final View view = getLayoutInflater().inflate(
						R.layout.search_location_popup, null, false);

				final LinearLayout inputGroup = (LinearLayout) view.findViewById(R.id.searchLocationPopupInputGroup);
				final View divider = view.findViewById(R.id.divider);
				final CheckBox cb = (CheckBox) view
						.findViewById(R.id.searchLocationPopupCurrentLocationCheckBox);
				final RelativeLayout rl = (RelativeLayout) view
						.findViewById(R.id.searchLocationPopupCurrentLocation);
				final AutoCompleteTextView act = (AutoCompleteTextView) view
						.findViewById(R.id.searchLocationPopupLocationInput);

				// Drops the suggestions from an earlier opening; with notifyOnChange, later add
				// and clear calls from the geocode task refresh the dropdown.
				adapter.clear();
				adapter.setNotifyOnChange(true);
				act.setAdapter(adapter);

				builder.setPositiveButton(R.string.okBtn,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								CheckBox cb = (CheckBox) view
										.findViewById(R.id.searchLocationPopupCurrentLocationCheckBox);
								// Persists the checkbox state, then takes one of three cases: with
								// geolocation and the box checked it shows the waiting text and
								// requests a location update; otherwise it stores a validated
								// location and its label; failing both, it shows the prompt and an
								// error toast.
								app.setProperty("useCurrentLocationForCardPartner", cb.isChecked());

								if (App.hasGeoLocationEnabled()
										&& cb.isChecked()) {
									selectedLocationTv.setText(R.string.searchLocationWaiting);
									app.updateLocationIfNecessary();
								} else if (CardPartnerSearchActivity.this.lastValidatedLocation != null) {
									app.setLastSelectedCardPartnerLocation(
											CardPartnerSearchActivity.this.lastValidatedLocation);
									app.setProperty("lastSearchLocationForCardPartner",
											CardPartnerSearchActivity.this.lastValidatedLocation
													.getLabel());

									selectedLocationTv.setText(CardPartnerSearchActivity.this.lastValidatedLocation
											.getLabel());
								} else {
									selectedLocationTv
											.setText(resources
													.getString(R.string.searchLocationPrompt));

									Toast.makeText(
											CardPartnerSearchActivity.this,
											getResources().getText(R.string.searchGeocoderError),
											Toast.LENGTH_LONG).show();
								}
							}
						});
				builder.setView(view);

				// create in order to configure button
				final AlertDialog finalAlertDialog = builder.create();
				// Kept in the field so getAlertDialog hands this dialog to the geocode task.
				alertDialog = finalAlertDialog;
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					// trigger check of valid location
					// when displaying the dialog
					@Override
					public void onShow(DialogInterface dialog) {
						((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
								.setEnabled(CardPartnerSearchActivity.this.isLocationValid());
					}
				});

				// set last searched location to field
				act.setText(preferences.getString("lastSearchLocationForCardPartner", ""));
				// minimum number of characters before suggestions are shown
				act.setThreshold(3);
				// react to user typing in the location input field
				act.addTextChangedListener(new TextWatcher() {

					// The previous trimmed, lower-cased input, used to skip a query that repeats
					// the last one.
					private String lastSearch = "";

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {

						// Any edit, even after a suggestion pick, puts the field back into input
						// mode.
						CardPartnerSearchActivity.this.inputMode = true;

						String trimmed = s.toString().toLowerCase().trim();

						// special case: numbers only, assuming ZIP code input
						if (trimmed.matches("[0-9]*")) {
							// Digits-only input is geocoded only at exactly five digits: "1234"
							// and "123456" start nothing and "12345" does; the empty string also
							// matches the outer pattern, so clearing the field starts nothing.
							if (trimmed.matches("[0-9]{5}")) {
								// exactly 5 numbers
								new GeocodeInputTask(
									CardPartnerSearchActivity.this).execute(s.toString());
							}
						} else {
							// start geocode only if last query
							// is different and more than 3 characters are in
							// input
							if (!lastSearch.equals(trimmed) && s.length() > 3) {
								// Length is checked on the untrimmed text: typing "Berl" then
								// "Berl " gives the same trimmed "berl", so only the first starts
								// a query.
								new GeocodeInputTask(
									CardPartnerSearchActivity.this).execute(s.toString());
							}
						}

						// Updated on every change, including digit input, so the next comparison
						// is always against the latest text.
						lastSearch = trimmed;
					}
				});
				act.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						// Picking a suggestion marks the input as validated and enables OK without
						// consulting isLocationValid.
						CardPartnerSearchActivity.this.inputMode = false;
						finalAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
							true);
						CardPartnerSearchActivity.this.lastValidatedLocation = CardPartnerSearchActivity.this.adapter
								.getItem(position);
					}
				});
				// show dialog
				CardPartnerSearchActivity.this.getAlertDialog().show();

				// Attached before setChecked below, so restoring the saved state fires this
				// listener whenever it differs from the checkbox's layout default.
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Unchecked shows the text input. Checked hides it with INVISIBLE, so the
						// dialog keeps its size.
						if (!isChecked) {
							buttonView.requestFocus();
							inputGroup.setVisibility(View.VISIBLE);
							divider.setVisibility(View.VISIBLE);
						} else {
							inputGroup.setVisibility(View.INVISIBLE);
							divider.setVisibility(View.INVISIBLE);
						}

						((App)getApplicationContext()).setProperty("useCurrentLocationForCardPartner", isChecked);
						finalAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
							CardPartnerSearchActivity.this.isLocationValid());
					}
				});

				// The flag defaults to true when it has never been stored.
				boolean useCurrentLocation = preferences.getBoolean("useCurrentLocationForCardPartner", true);

				// With geolocation, the checkbox row shows, and the text input shows only when the
				// current location is not used; without geolocation, the checkbox row and divider
				// are removed and the input always shows.
				if (App.hasGeoLocationEnabled()) {
					cb.setChecked(useCurrentLocation);
					inputGroup.setVisibility(View.INVISIBLE);
					rl.setVisibility(View.VISIBLE);
					divider.setVisibility(View.VISIBLE);
					if (!useCurrentLocation) {
						inputGroup.setVisibility(View.VISIBLE);
						divider.setVisibility(View.VISIBLE);
					}
				} else {
					inputGroup.setVisibility(View.VISIBLE);
					rl.setVisibility(View.GONE);
					divider.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Geolocation together with the current-location flag gives the selected location's label, or
	 * the waiting text while it is null. Otherwise, the flag alone or an empty stored search gives
	 * the prompt. In the remaining case the stored search is returned: with geolocation off, the
	 * flag false and "Berlin" stored, the result is "Berlin".
	 */
	private String getLocationLabel() {

		boolean useCurrentLocation = preferences.getBoolean(
				"useCurrentLocationForCardPartner", true);

		String lastSearchString = preferences.getString(
				"lastSearchLocationForCardPartner", "");

		if (App.hasGeoLocationEnabled() && useCurrentLocation) {

			SelectedLocation selectedLocation = this.app.getSelectedCardPartnerLocation(this);
			
			if (selectedLocation != null) {

				lastSearchString = selectedLocation.getLabel();

			} else {
				lastSearchString = this.resources
						.getString(R.string.searchLocationWaiting);
			}

		} else if (useCurrentLocation || lastSearchString.isEmpty()) {
			lastSearchString = resources.getString(R.string.searchLocationPrompt);
		}

		return lastSearchString;
	}

	/**
	 * Exactly one selected category shows its title; any other count shows "n von total", such as
	 * "3 von 12" or "0 von 12".
	 */
	private void setCategoryLabel() {

		List<Category> selected = this.categoryLoader.getSelected();
		int selectedCategoryCount = selected.size();

		if (selectedCategoryCount == 1) {

			((TextView) this.categoryBtn.findViewById(R.id.setting_value))
					.setText(selected.get(0).getTitle());

		} else {
			long categoryCount = this.categoryLoader.getCategoryCount();

			((TextView) this.categoryBtn.findViewById(R.id.setting_value))
					.setText(selectedCategoryCount + " von " + categoryCount);
		}
	}

	/**
	 * True when the current-location flag is set (the default) or a last search string is stored;
	 * whether geolocation is available is not checked here.
	 */
	private boolean isLocationValid() {
		boolean usesCurrentLocation = this.preferences.getBoolean(
				"useCurrentLocationForCardPartner", true);

		return usesCurrentLocation
				|| !this.preferences.getString(
						"lastSearchLocationForCardPartner", "").isEmpty();
	}

	/**
	 * Adds a suggestion; because notifyOnChange was enabled when the dialog opened, the dropdown
	 * updates at once.
	 */
	@Override
	public void addToAdapter(SelectedLocation location) {
		this.adapter.add(location);
	}

	@Override
	public void clearAdapter() {
		this.adapter.clear();
	}

	@Override
	public AddressLoader getAddressLoader() {
		return this.addressLoader;
	}

	@Override
	public AlertDialog getAlertDialog() {
		return this.alertDialog;
	}

	@Override
	public boolean getInputMode() {
		return this.inputMode;
	}

	@Override
	public void setValidatedLocation(SelectedLocation selectedLocation) {
		this.lastValidatedLocation = selectedLocation;
	}
}
