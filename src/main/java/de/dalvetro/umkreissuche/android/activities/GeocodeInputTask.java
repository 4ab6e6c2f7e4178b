/*
 * Geocodes typed text in the background and then, on the UI thread, fills the host's suggestions
 * and sets its dialog's OK button. A failed lookup is printed and gives an empty list.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.app.AlertDialog;
import android.os.AsyncTask;

import de.dalvetro.umkreissuche.android.model.SelectedLocation;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

class GeocodeInputTask extends AsyncTask<String, Void, List<SelectedLocation>> {
    private GeoCodeInputReceiver inputReceiver;

    public GeocodeInputTask(GeoCodeInputReceiver inputReceiver) {
        this.inputReceiver = inputReceiver;
    }

    @Override
    protected void onPostExecute(List<SelectedLocation> result) {
        // Results are dropped once the user has picked a suggestion, because inputMode is then
        // false.
        if (inputReceiver.getInputMode() && result != null) {
            inputReceiver.clearAdapter();
            for (SelectedLocation address : result) {
                inputReceiver.addToAdapter(address);
            }
            // Exactly one match validates itself and enables OK. Zero or several matches disable
            // OK until the user picks one.
            if (result.size() == 1) {
                inputReceiver.setValidatedLocation(result.get(0));
                inputReceiver.getAlertDialog()
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(true);
            } else {
                inputReceiver.getAlertDialog()
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(false);
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected List<SelectedLocation> doInBackground(String... params) {
        // Starts as an empty list, so a failed lookup clears the suggestions and disables OK.
        List<SelectedLocation> addresses = new ArrayList<SelectedLocation>();
        try {
            // The typed text is prefixed with "Deutschland, " and URL-encoded before it is sent to
            // the geocoding endpoint.
            addresses = inputReceiver.getAddressLoader().loadAddresses(
                    "http://maps.googleapis.com/maps/api/geocode/json?address="
                            + URLEncoder.encode("Deutschland, " + params[0])
                            + "&sensor=true");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addresses;
    }
}
