/*
 * Lets the user choose the location, range and time for an event search and then opens the result
 * view. The location dialog either uses the device position or takes typed text. A
 * GeocodeInputTask resolves that text in the background and reports back through the
 * GeoCodeInputReceiver methods at the end of the class, which feed the shared adapter, the
 * dialog's OK button and lastValidatedLocation. The inputMode flag decides whether those results
 * are still applied. Choices are written with app.setProperty and read back from preferences, and
 * a local broadcast refreshes the location label when a new position arrives.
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
 * Dialogs are built on getParent() and onResume casts getParent().getParent() to MainActivity, so
 * the activity must be hosted two levels below a MainActivity or those calls fail.
 */
public class EventSearchActivity extends BroadCastReceiverActivity implements
        View.OnClickListener, GeoCodeInputReceiver {

    public final static String TAG = EventSearchActivity.class.getSimpleName();

    private App app;
    private RelativeLayout locationBtn;
    private RelativeLayout rangeBtn;
    private RelativeLayout timeBtn;
    private Button searchBtn;
    private TextView selectedLocationTv;
    private Resources resources;
    /**
     * Index into eventSearchRangeStrings for the open range dialog. It is reset to the stored
     * index each time that dialog opens and is saved only on OK.
     */
    private int selectedRange = 0;
    private int selectedTime = 0;
    /**
     * The most recently built location dialog. getAlertDialog returns it so GeocodeInputTask can
     * enable or disable its OK button.
     */
    private AlertDialog alertDialog;
    private SharedPreferences preferences;
    private AddressLoader addressLoader;
    /**
     * True while the user is typing and false right after a suggestion is picked. GeocodeInputTask
     * discards its results while this is false, so a lookup that finishes late cannot replace a
     * picked suggestion.
     */
    private boolean inputMode = true;
    private LocationArrayAdapter adapter;
    /**
     * A location confirmed either by picking a suggestion or by a lookup that returned exactly one
     * match. The OK handler stores it when the current position is not used.
     */
    private SelectedLocation lastValidatedLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_search);

        resources = getResources();
        app = (App) getApplicationContext();
        // The loader gets this activity as its context, and GeocodeInputTask reaches it through
        // getAddressLoader.
        addressLoader = new AddressLoader(this);
        adapter = new LocationArrayAdapter(this,
                R.layout.search_location_listitem);

        // Location-Button einrichten
        locationBtn = (RelativeLayout) findViewById(R.id.event_search_location_btn);
        TextView tv = (TextView) locationBtn.findViewById(R.id.setting);
        tv.setText(R.string.searchLocation);
        locationBtn.setOnClickListener(locationBtnClickListener);

        // Range-Button einrichten
        rangeBtn = (RelativeLayout) findViewById(R.id.event_search_range_btn);
        tv = (TextView) rangeBtn.findViewById(R.id.setting);
        tv.setText(R.string.searchRange);
        rangeBtn.setOnClickListener(this);

        // Time-Button einrichten
        timeBtn = (RelativeLayout) findViewById(R.id.event_search_time_btn);
        tv = (TextView) timeBtn.findViewById(R.id.setting);
        tv.setText(R.string.eventSearchTime);
        timeBtn.setOnClickListener(this);

        // Search-Button einrichten
        searchBtn = (Button) findViewById(R.id.event_search_btn);
        searchBtn.setOnClickListener(this);

        // getLocationLabel and isLocationValid read this, and onResume calls getLocationLabel, so
        // it must be set here in onCreate.
        preferences = app.getPreferences();

    }

    @Override
    protected void onPause() {
        // Undoes the registration made in onResume, so location broadcasts are only handled while
        // the activity is resumed.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(
                locationReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The hosting title bar sits two parents up. It is updated on every resume because sibling
        // screens change it too.
        MainActivity parent = (MainActivity) getParent().getParent();
        parent.setButtonVisibility(false);
        parent.setTitleBarText(R.string.eventSearchTitle);
        // selectedLocationTv is assigned here rather than in onCreate. The receiver and the
        // dialog's OK handler write to it, and both only run after a resume.
        selectedLocationTv = (TextView) locationBtn
                .findViewById(R.id.setting_value);
        String label = getLocationLabel();
        selectedLocationTv.setText(label);
        // Registered only after selectedLocationTv is set, because onReceive writes to that view.
        addBroadcastReceiver("BroadcastNewLocation", locationReceiver);
        TextView tv = (TextView) rangeBtn.findViewById(R.id.setting_value);
        // The range and time labels are re-read from the app on each resume, so a change made
        // elsewhere shows up here.
        tv.setText(app.getSelectedEventRangeLabel());
        tv = (TextView) timeBtn.findViewById(R.id.setting_value);
        tv.setText(app.getSelectedTimeLabel());
        super.onResume();
    }

    /**
     * Listener for location update intent
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The new location is read from the app, not from the intent. A null result keeps the
            // previous label.
            SelectedLocation selectedLocation = app
                    .getSelectedEventLocation(EventSearchActivity.this);
            if (selectedLocation != null) {
                selectedLocationTv.setText(selectedLocation
                        .getLabel());
            }
        }

    };

    private View.OnClickListener locationBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without a network the typed lookup cannot work, so only a toast is shown and no
            // dialog opens.
            if (!app.isNetworkEnabled()) {
                Toast.makeText(
                        EventSearchActivity.this,
                        getResources().getText(
                                R.string.connectionError),
                        Toast.LENGTH_LONG).show();
            } else {
                // The builder takes the parent activity because this activity is nested inside a
                // group.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        EventSearchActivity.this.getParent());
                builder.setTitle(R.string.searchLocationPopupTitle);
                final View view = EventSearchActivity.this
                        .getLayoutInflater().inflate(
                                R.layout.search_location_popup, null,
                                false);
                final LinearLayout inputGroup = (LinearLayout) view
                        .findViewById(R.id.searchLocationPopupInputGroup);
                final View divider = view
                        .findViewById(R.id.divider);
                final CheckBox checkbox = (CheckBox) view
                        .findViewById(R.id.searchLocationPopupCurrentLocationCheckBox);
                final RelativeLayout currentLocation = (RelativeLayout) view
                        .findViewById(R.id.searchLocationPopupCurrentLocation);
                final AutoCompleteTextView input = (AutoCompleteTextView) view
                        .findViewById(R.id.searchLocationPopupLocationInput);
                // Clears suggestions left over from an earlier dialog. Later adds from
                // GeocodeInputTask refresh the dropdown because notifyOnChange is on.
                adapter.clear();
                adapter.setNotifyOnChange(true);
                input.setAdapter(adapter);
                builder.setPositiveButton(R.string.okBtn,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Reads the checkbox at the moment OK is pressed, so the latest
                                // state is what gets saved.
                                CheckBox cb = (CheckBox) view
                                        .findViewById(R.id.searchLocationPopupCurrentLocationCheckBox);

                                app.setProperty("useCurrentLocationForEvent",
                                        cb.isChecked());

                                // With geolocation on and the box checked, the label shows a
                                // waiting text and a position update is requested; the broadcast
                                // receiver later replaces that text. Otherwise a validated
                                // location, if there is one, is stored with its label. If neither
                                // applies, nothing is changed.
                                if (App.hasGeoLocationEnabled()
                                        && cb.isChecked()) {
                                    selectedLocationTv
                                            .setText(R.string.searchLocationWaiting);
                                    app.updateLocationIfNecessary();
                                } else if (lastValidatedLocation != null) {
                                    app.setLastSelectedEventLocation(lastValidatedLocation);
                                    app.setProperty("lastSearchLocationForEvent",
                                            lastValidatedLocation.getLabel());
                                    selectedLocationTv
                                            .setText(lastValidatedLocation.getLabel());
                                }
                            }
                        });
                builder.setView(view);
                final AlertDialog finalAlertDialog = builder.create();
                // alertDialog is assigned before any text change can start a lookup, so
                // getAlertDialog never hands GeocodeInputTask an older dialog.
                alertDialog = finalAlertDialog;
                // Enable the button only if the stored location is valid
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    // The first OK state depends on preferences alone: it is enabled when the
                    // current position is used or a typed label is already stored.
                    @Override
                    public void onShow(DialogInterface dialog) {
                        ((AlertDialog) dialog).getButton(
                                AlertDialog.BUTTON_POSITIVE).setEnabled(isLocationValid());
                    }
                });
                // The stored label is filled in before the watcher is attached, so restoring it
                // does not start a lookup.
                input.setText(preferences.getString(
                        "lastSearchLocationForEvent", ""));
                // The dropdown opens only after three characters have been typed.
                input.setThreshold(3);
                input.addTextChangedListener(new TextWatcher() {
                    // Holds the last trimmed, lower-cased text for this dialog. A new dialog
                    // starts again from "".
                    private String lastSearch = "";
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
                        // Any edit counts as typing again, so the next results are applied even
                        // after a suggestion was picked.
                        inputMode = true;
                        String lowerS = s.toString().toLowerCase().trim();
                        // Input made only of digits, including empty input, starts a lookup only
                        // at exactly five digits: "1234" does nothing and "12345" queries. Other
                        // text queries once it is longer than three characters and differs from
                        // the last text: "Berl" queries, and "Berl " does not, because its trimmed
                        // lower-case form is unchanged.
                        if(lowerS.matches("[0-9]*")) {
                            if(lowerS.matches("[0-9]{5}")) {
                                new GeocodeInputTask(EventSearchActivity.this).execute(s.toString());
                            }
                        } else {
                            if(!lastSearch.equals(lowerS) && s.length()>3) {
                                new GeocodeInputTask(EventSearchActivity.this).execute(s.toString());
                            }
                        }
                        // Updated on every change, in the digit branch too, so the next comparison
                        // is always against the latest text.
                        lastSearch = lowerS;
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                input.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // Marks the choice as made, so results from lookups still running are
                        // ignored.
                        inputMode = false;
                        finalAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        // The picked entry becomes the location that OK will store.
                        lastValidatedLocation = adapter.getItem(position);

                    }
                });
                // Shown through getAlertDialog, which here is the same object as finalAlertDialog.
                getAlertDialog().show();
                // Attached before setChecked below, so restoring the stored state also runs this
                // listener whenever it actually flips the box.
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // Unchecking shows the text input and moves focus to the checkbox.
                        // Checking hides the input but keeps its space, because it uses INVISIBLE
                        // rather than GONE.
                        if (!isChecked) {
                            buttonView.requestFocus();
                            inputGroup.setVisibility(View.VISIBLE);
                            divider.setVisibility(View.VISIBLE);
                        } else {
                            inputGroup.setVisibility(View.INVISIBLE);
                            divider.setVisibility(View.INVISIBLE);
                        }
                        // Saved right away, not only on OK. isLocationValid on the next line reads
                        // this key from preferences.
                        app.setProperty("useCurrentLocationForEvent",
                                isChecked);
                        finalAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isLocationValid());
                    }
                });
                // Defaults to true, which matches getLocationLabel and isLocationValid.
                boolean useCurrentLocation = preferences.getBoolean(
                        "useCurrentLocationForEvent", true);

                // With geolocation available, the current-position row is shown and the input
                // stays hidden unless the stored choice is false.
                if (App.hasGeoLocationEnabled()) {
                    checkbox.setChecked(useCurrentLocation);
                    inputGroup.setVisibility(View.INVISIBLE);
                    currentLocation.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    if (!useCurrentLocation) {
                        inputGroup.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Without geolocation, only the text input is offered and the checkbox row
                    // takes no space.
                    inputGroup.setVisibility(View.VISIBLE);
                    currentLocation.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                }
            }

        }

    };

    /**
     * Handles the range, time and search buttons by view id. The location button has its own
     * listener.
     */
    @Override
    public void onClick(View src) {
        switch (src.getId()) {
        case R.id.event_search_range_btn:
            AlertDialog.Builder builder = new AlertDialog.Builder(this
                    .getParent());
            builder.setTitle(R.string.searchRange);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // A tap only records the index. It is saved when OK is pressed.
                    selectedRange = item;
                }
            };
            // The stored index pre-selects the matching entry in the list.
            int selectedRangeIndex = ((App) getApplicationContext())
                    .getSelectedEventRangeIndexOrDefault();
            // start from the stored range so confirming without a new choice keeps it
            selectedRange = selectedRangeIndex;
            builder.setSingleChoiceItems(R.array.eventSearchRangeStrings,
                    selectedRangeIndex, listener);
            builder.setPositiveButton(R.string.okBtn,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((App) getApplicationContext()).setProperty(
                                    "selectedRangeForEvent", selectedRange);
                            String[] eventSearchRanges = resources
                                    .getStringArray(R.array.eventSearchRangeStrings);
                            TextView tf = (TextView) rangeBtn
                                    .findViewById(R.id.setting_value);
                            // The label is taken from the same array the list showed, by the
                            // confirmed index.
                            tf.setText(eventSearchRanges[selectedRange]);
                        }
                    });
            AlertDialog dialog = builder.create();
            // getListView works here because create() has already been called, and it must come
            // before show.
            dialog.getListView().setSelector(R.drawable.list_item_bg);
            dialog.show();
            break;
        case R.id.event_search_time_btn:
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this
                    .getParent());
            builder2.setTitle(R.string.eventSearchTime);
            DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    selectedTime = item;
                }
            };
            int selectedTimeIndex = ((App) getApplicationContext())
                    .getSelectedEventTimeIndexOrDefault();
            // Starts from the stored time so that confirming without a new tap keeps it.
            selectedTime = selectedTimeIndex;
            builder2.setSingleChoiceItems(R.array.eventSearchTimeStrings,
                    selectedTimeIndex, listener2);
            builder2.setPositiveButton(R.string.okBtn,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((App) getApplicationContext()).setProperty(
                                    "selectedTimeForEvent", selectedTime);
                            String[] eventSearchTimes = resources
                                    .getStringArray(R.array.eventSearchTimeStrings);
                            TextView tf = (TextView) timeBtn
                                    .findViewById(R.id.setting_value);
                            // The label is taken from the same array the list showed, by the
                            // confirmed index.
                            tf.setText(eventSearchTimes[selectedTime]);
                        }
                    });
            AlertDialog dialog2 = builder2.create();
            dialog2.getListView().setSelector(R.drawable.list_item_bg);
            dialog2.show();
            break;
        case R.id.event_search_btn:
            // Without a known location, the location dialog opens instead of the search.
            if (app.getSelectedEventLocation(this) != null) {
                Intent intent = new Intent(EventActivityGroup.group,
                        EventResultActivity.class);
                // Flag read by the result screen. The search itself starts in the group's view
                // stack.
                app.setProperty("newSearch", true);
                EventActivityGroup.group.startView(intent,
                        "EventResultActivity");
            } else {
                locationBtnClickListener.onClick(locationBtn);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Picks the text for the location row. With geolocation and the current-position option on, it
     * is the known position's label or a waiting text. With the option on but geolocation off, or
     * with no stored label, it is a prompt. Otherwise it is the stored typed label. Example:
     * geolocation off, default option true and a stored "Köln" gives the prompt.
     */
    private String getLocationLabel() {
        boolean useCurrentLocation = preferences.getBoolean("useCurrentLocationForEvent",
                true);
        String lastLabel = preferences
                .getString("lastSearchLocationForEvent", "");
        if (App.hasGeoLocationEnabled() && useCurrentLocation) {
            SelectedLocation selectedLocation = app
                    .getSelectedEventLocation(this);
            if (selectedLocation != null) {
                lastLabel = selectedLocation
                        .getLabel();
            } else {
                lastLabel = resources.getString(R.string.searchLocationWaiting);
            }
        } else if (useCurrentLocation || lastLabel.isEmpty()) {
            lastLabel = resources.getString(R.string.searchLocationPrompt);
        }
        return lastLabel;
    }

    /**
     * Checks if the location currently selected as search position is valid.
     * This is the case if either the current location should be used or if a
     * location is stored
     */
    private boolean isLocationValid() {
        // Ignores whether geolocation is available; it only checks the saved option or a non-empty
        // stored label.
        boolean usesCurrentLocation = preferences.getBoolean(
                "useCurrentLocationForEvent", true);
        return usesCurrentLocation
                || !preferences.getString("lastSearchLocationForEvent", "")
                        .isEmpty();
    }

    @Override
    public void addToAdapter(SelectedLocation address) {
        // Called by GeocodeInputTask on the UI thread for each result.
        adapter.add(address);

    }

    @Override
    public void clearAdapter() {
        // Called before new results are added, so only the latest lookup is listed.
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
        // Read by GeocodeInputTask to decide whether its results still apply.
        return inputMode;
    }

    @Override
    public void setValidatedLocation(SelectedLocation selectedLocation) {
        // Set when a lookup returns exactly one match, so OK can store it without a pick.
        lastValidatedLocation = selectedLocation;
        
    }

}
