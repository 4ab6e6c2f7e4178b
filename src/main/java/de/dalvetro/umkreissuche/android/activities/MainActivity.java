/*
 * Sets up a tabbed screen with three tabs, each hosting its own activity group, and a shared title
 * bar whose text and button the hosted activities change through the public setters. onCreate
 * inflates the layout, stores the title TextView, adds the tabs with custom indicators, styles
 * them, selects the second tab and asks the application object to load the imprint.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import de.dalvetro.umkreissuche.android.R;

public class MainActivity extends TabActivity {

	/**
	 * Assigned only in onCreate, so setTitleBarText must not be called before onCreate has run.
	 */
	private TextView titleBar;

	public void setTitleBarText(String text) {
		titleBar.setText(text);
	}

	public void setTitleBarText(int resId) {
		titleBar.setText(resId);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		titleBar = (TextView) findViewById(R.id.title_bar);

		// -------------------------
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Reusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		TabWidget tabWidget = getTabWidget();

		// Create an Intent to launch an Activity for the tab. The initial
		// Activity to launch is added to the TabSpec by setContent()
		// Agencies
		intent = new Intent().setClass(this, AgencyActivityGroup.class);
		// Starting this intent when an instance of the target already exists clears the activities
		// stacked above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("agencies").setIndicator(getView("Filialsuche", R.drawable.ic_tab_agency))
				.setContent(intent);
		tabHost.addTab(spec);

		// CardPartner
		intent = new Intent().setClass(this, CardPartnerActivityGroup.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("cardPartners").setIndicator(getView("Vorteilssuche", R.drawable.ic_tab_cardpartner))
				.setContent(intent);
		tabHost.addTab(spec);

		// Events
		intent = new Intent().setClass(this, EventActivityGroup.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("events").setIndicator(getView("Veranstaltungen", R.drawable.ic_tab_event))
				.setContent(intent);
		tabHost.addTab(spec);

		// Runs after all three addTab calls, so it restyles each indicator; a tab added after this
		// loop would keep the default background.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			tabWidget
					.getChildAt(i)
					.setBackgroundResource(R.drawable.bg_tab);
		}

		// set default tab
		tabHost.setCurrentTab(1);

		// load imprint
		App app = (App) getApplicationContext();
		// The cast needs the application class declared for this app to be App.
		app.loadImprintIfNecessary();
	}

	/**
	 * Builds a tab indicator from R.layout.tab, filling its icon and label.
	 */
	private View getView(CharSequence text, int icon) {
		View view = getLayoutInflater().inflate(R.layout.tab, null);
		ImageView tabIcon = (ImageView) view.findViewById(R.id.tabIcon);
		tabIcon.setImageResource(icon);
		TextView tabLabel = (TextView) view.findViewById(R.id.tabLabel);
		tabLabel.setText(text);
		return view;
	}

	public void setButtonText(int labelid) {
		// The button is looked up on every call, not cached like titleBar.
		Button titleBarButton = (Button) findViewById(R.id.title_bar_button);
		titleBarButton.setText(labelid);
	}

	public void setButtonVisibility(boolean visible) {
		Button titleBarButton = (Button) findViewById(R.id.title_bar_button);
		if (visible) {
			titleBarButton.setVisibility(View.VISIBLE);
		} else {
			// GONE, unlike INVISIBLE, also frees the button's space in the title bar layout.
			titleBarButton.setVisibility(View.GONE);
		}
	}

}
