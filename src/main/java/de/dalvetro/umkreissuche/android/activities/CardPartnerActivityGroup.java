/*
 * Hosts the card-partner screens as a group. On creation it publishes itself in a static field,
 * starts an empty history and opens the search screen. Its overrides report whether the current
 * child is the search screen or a result screen showing its map, and they center the map only in
 * that second case.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class CardPartnerActivityGroup extends DefaultMenuActivityGroup {

    /**
     * Holds the most recently created group; it stays null until onCreate has run.
     */
    public static CardPartnerActivityGroup group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        group = this;
        // The history is set up before newSearch starts the first child view.
        this.history = new ArrayList<>();
        newSearch();
    }

    @Override
    public void newSearch() {
        Intent searchIntent = new Intent(this, CardPartnerSearchActivity.class);
        startView(searchIntent, "CardPartnerSearchActivity");
    }

    @Override
    public boolean isSearchScreen() {
        return this.getCurrentActivity() instanceof CardPartnerSearchActivity;
    }

    @Override
    public boolean isResultMapScreen() {
        Activity activity = this.getCurrentActivity();
        // False for any other child activity; for a result screen the answer depends on whether it
        // is currently showing the map.
        return !(activity instanceof CardPartnerResultActivity) ? false : ((CardPartnerResultActivity) activity).isShowMap();
    }

    @Override
    public void centerMap() {
        // This guard also guarantees that the cast on the next line succeeds.
        if (this.isResultMapScreen()) {
            CardPartnerResultActivity activity = (CardPartnerResultActivity) (this.getCurrentActivity());
            activity.center();
        }
    }
}
