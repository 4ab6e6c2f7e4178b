/*
 * Runs the agency search flow inside one activity group. On creation it publishes itself in the
 * static field group, resets its history and opens the search screen. The screen queries inspect
 * whichever child activity is current. Map centering is forwarded only when that child is a result
 * activity that is showing its map.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class AgencyActivityGroup extends DefaultMenuActivityGroup
{
	/**
	 * Set in onCreate. AgencyDetailActivity and AgencyResultActivity call group.startView to push
	 * their next screen, and the field is null until onCreate has run.
	 */
	public static AgencyActivityGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		group = this;
		// A fresh history list replaces any earlier one before the first search view is started.
		this.history = new ArrayList<>();
		this.newSearch();
	}

	@Override
	public void newSearch()
	{
		this.startView(new Intent(this, AgencySearchActivity.class), "AgencySearchActivity");
	}

	@Override
	public boolean isSearchScreen()
	{
		return this.getCurrentActivity() instanceof AgencySearchActivity;
	}

	@Override
	public boolean isResultMapScreen()
	{
		Activity activity = this.getCurrentActivity();
		if (activity instanceof AgencyResultActivity)
		{
			AgencyResultActivity resultActivity = (AgencyResultActivity) activity;
			return resultActivity.isShowMap();
		}
		else
		{
			return false;
		}
	}

	@Override
	public void centerMap()
	{
		if (this.isResultMapScreen())
		{
			// The cast holds because isResultMapScreen returned true only for an
			// AgencyResultActivity.
			AgencyResultActivity resultActivity = (AgencyResultActivity) this.getCurrentActivity();
			resultActivity.center();
		}
	}
}
