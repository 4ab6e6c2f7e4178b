/*
 * Hosts the event tab's screens: on creation it publishes itself through the static group field,
 * starts an empty history and opens the event search screen. The screen checks ask which activity
 * is current, and centerMap acts only while a result screen shows its map.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Tab group of the event search, its results, details and maps.
 */
public class EventActivityGroup extends DefaultMenuActivityGroup
{
	/**
	 * Holds the most recently created group; null until the first onCreate runs.
	 */
	public static EventActivityGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		group = this;
		this.history = new ArrayList<>();
		this.newSearch();
	}

	@Override
	public void newSearch()
	{
		this.startView(new Intent(this, EventSearchActivity.class), "EventSearchActivity");
	}

	@Override
	public boolean isSearchScreen()
	{
		return this.getCurrentActivity() instanceof EventSearchActivity;
	}

	@Override
	public boolean isResultMapScreen()
	{
		Activity activity = this.getCurrentActivity();
		return activity instanceof EventResultActivity && ((EventResultActivity) activity).isShowMap();
	}

	@Override
	public void centerMap()
	{
		if (this.isResultMapScreen())
		{
			((EventResultActivity) this.getCurrentActivity()).center();
		}
	}
}
