/*
 * Callbacks through which a GeocodeInputTask reaches its host's adapter, loader, dialog, typing
 * flag and confirmed location.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.app.AlertDialog;

import de.dalvetro.umkreissuche.android.model.SelectedLocation;
import de.dalvetro.umkreissuche.android.service.AddressLoader;

public interface GeoCodeInputReceiver {
    void addToAdapter(SelectedLocation address);

    void clearAdapter();

    AddressLoader getAddressLoader();

    AlertDialog getAlertDialog();

    boolean getInputMode();

    void setValidatedLocation(SelectedLocation selectedLocation);
}
