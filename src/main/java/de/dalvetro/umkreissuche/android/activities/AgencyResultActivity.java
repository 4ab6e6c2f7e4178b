/*
 * Lists agencies near the selected location, grouped into sections. onResume registers a local
 * receiver for "BroadcastAgenciesAvailable" and asks the app to load agencies if needed. When the
 * broadcast arrives, LoadAgencyResultTask queries the loader with the selected location and range
 * off the UI thread. It then installs a PaginationComposerAdapter, a pinned header and a click
 * handler that opens the detail screen. The map flag, zoom and center are kept in app preferences
 * under agency-specific keys, and the scroll position is saved in onPause and restored in
 * onResume.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListEntry;

import de.dalvetro.umkreissuche.android.R;
import de.dalvetro.umkreissuche.android.model.Agency;
import de.dalvetro.umkreissuche.android.model.NoResultEntry;
import de.dalvetro.umkreissuche.android.model.SelectedLocation;

import java.util.ArrayList;
import java.util.List;

public class AgencyResultActivity extends ResultActivity
{
	public final static String	TAG						= "AgencyResultActivity";

	// attribute names for application properties to store GUI state
	public static final String	DISPLAY_MAP_PROPERY		= "AgencyDisplayMap";
	public static final String	MAP_CURRENT_LAT_PROPERY	= "AgencyCurrenLat";
	public static final String	MAP_CURRENT_LONG_PROPERY= "AgencyCurrenLong";
	public static final String	MAP_ZOOMLEVEL_PROPERY	= "AgencyZoomlevel";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so the value is already in place while the base class is
		// created.
		this.currentPositionPropertyName = "useCurrentLocationForAgency";
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart()
	{
		// The title and subtitle bars are set up before super.onStart runs. The subtitle shows the
		// selected range label and location.
		this.initTitleBar(R.string.agencyResultTitle);
		this.initSubtitleBar(app.getSelectedAgencyRangeLabel(), app.getSelectedAgencyLocation(this));
		
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		// Restores the first visible index and the pixel offset stored in onPause.
		lsComposer.setSelectionFromTop(currentScrollPosition, top);
	
		// Registered here and unregistered in onPause, so loaded agencies are only applied while
		// the screen is in the foreground.
		addBroadcastReceiver("BroadcastAgenciesAvailable", agencyReceiver);
	
		// load agencies if necessary
		app.loadAgenciesIfNecessary();
	
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		// store scroll index and position
		currentScrollPosition = lsComposer.getFirstVisiblePosition();
		View v = lsComposer.getChildAt(0);
		// With no visible child the offset falls back to 0.
		top = (v == null) ? 0 : v.getTop();
	
		LocalBroadcastManager.getInstance(app).unregisterReceiver(agencyReceiver);
	
		super.onPause();
	}

	@Override
	boolean getShouldDisplayMap()
	{
		// Defaults to false, so the list is shown until the map has been chosen once.
		return app.getPreferences().getBoolean(DISPLAY_MAP_PROPERY, false);
	}

	@Override
	void setShouldDisplayMap(boolean value)
	{
		app.setProperty(DISPLAY_MAP_PROPERY, value);
	}

	@Override
	int getZoomlevel()
	{
		// INVALID_DUMMY_VALUE is returned when the key has never been stored; latitude and
		// longitude use the same default.
		return app.getPreferences().getInt(MAP_ZOOMLEVEL_PROPERY, INVALID_DUMMY_VALUE);
	}

	@Override
	void setZoomLevel(int value)
	{
		app.setProperty(MAP_ZOOMLEVEL_PROPERY, value);
	}

	@Override
	int getLat()
	{
		return app.getPreferences().getInt(MAP_CURRENT_LAT_PROPERY, INVALID_DUMMY_VALUE);
	}

	@Override
	void setLat(int value)
	{
		app.setProperty(MAP_CURRENT_LAT_PROPERY, value);
	}

	@Override
	int getLong()
	{
		return app.getPreferences().getInt(MAP_CURRENT_LONG_PROPERY, INVALID_DUMMY_VALUE);
	}

	@Override
	void setLong(int value)
	{
		app.setProperty(MAP_CURRENT_LONG_PROPERY, value);
	}

	/**
	 * Each broadcast starts a new LoadAgencyResultTask, so every repeated notification rebuilds
	 * the list.
	 */
	private BroadcastReceiver	agencyReceiver	= new BroadcastReceiver()
												{
													@Override
													public void onReceive(Context context, Intent intent)
													{
														new LoadAgencyResultTask().execute();
													}
												};

	private class LoadAgencyResultTask extends AsyncTask<Void, Void, List<AmazingListEntry>>
	{
		private Exception	e	= null;

		@Override
		protected List<AmazingListEntry> doInBackground(Void... params)
		{
			// Remains null when the lookup throws; the exception is kept in e instead.
			List<AmazingListEntry> result = null;
			try
			{
				SelectedLocation location = ((App) getApplicationContext()).getSelectedAgencyLocation(AgencyResultActivity.this);

				result = app.getAgencyLoader().findAgencies(location,
						((App) getApplicationContext()).getSelectedAgencyRange());
			}
			catch (Exception e)
			{
				this.e = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final List<AmazingListEntry> result)
		{
			super.onPostExecute(result);

			if (e != null)
			{
				Toast.makeText(AgencyResultActivity.this, AgencyResultActivity.this.getResources().getString(R.string.agencyLoadError),
						Toast.LENGTH_LONG).show();
			}
			else
			{
				progressBar.setVisibility(View.GONE);
				AgencyResultActivity.this.setResult(result);

				// A new adapter is built on every load, wrapping the returned list without
				// filtering it.
				PaginationComposerAdapter adapter = new PaginationComposerAdapter(result);
				lsComposer.setAdapter(adapter);

				lsComposer.setPinnedHeaderView(LayoutInflater.from(AgencyResultActivity.this).inflate(R.layout.card_partner_result_list_header,
						lsComposer, false));

				lsComposer.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
					{
						Intent detail = new Intent(AgencyResultActivity.this, AgencyDetailActivity.class);
						// Adapter positions index the same list the adapter wraps, so arg2 selects
						// the tapped entry. Section markers and no-result rows are not Agency and
						// do nothing.
						AmazingListEntry agency = result.get(arg2);
						if (agency instanceof Agency)
						{
							detail.putExtra(AgencyDetailActivity.SELECTED_ID, ((Agency) agency).getUid());
							AgencyActivityGroup.group.startView(detail, AgencyDetailActivity.TAG);
						}
					}
				});
			}
		}
	}

	class PaginationComposerAdapter extends AmazingAdapter
	{
		List<AmazingListEntry>	data;

		public PaginationComposerAdapter(List<AmazingListEntry> data)
		{
			this.data = data;
		}

		@Override
		public int getCount()
		{
			return data.size();
		}

		@Override
		public AmazingListEntry getItem(int position)
		{
			return data.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row id is simply the position.
			return position;
		}

		/**
		 * Left empty, so a request for another page loads nothing.
		 */
		@Override
		protected void onNextPageRequested(int page)
		{
		}

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader)
		{
			// A header row hides its content and shows only the section title.
			if (displaySectionHeader)
			{
				view.findViewById(R.id.header).setVisibility(View.VISIBLE);
				view.findViewById(R.id.content).setVisibility(View.GONE);
				TextView lSectionTitle = ((TextView) view.findViewById(R.id.header));
				// The title is the label of the section that contains this position.
				lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
			}
			else
			{

				view.findViewById(R.id.header).setVisibility(View.GONE);
				view.findViewById(R.id.content).setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void bindSectionFooter(View view, final int section, boolean displaySectionFooter)
		{
			View footer = view.findViewById(R.id.footer);
			View content = view.findViewById(R.id.content);
			if (displaySectionFooter)
			{
				footer.setVisibility(View.VISIBLE);
				content.setVisibility(View.GONE);
				((Button) footer.findViewById(R.id.moreBtn)).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// The footer button only shows a toast with the section index.
						Toast.makeText(AgencyResultActivity.this, "Click " + section, Toast.LENGTH_LONG).show();
					}
				});
			}
			else
			{
				footer.setVisibility(View.GONE);
			}
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent)
		{
			View res = convertView;
			if (res == null)
			{
				// Inflates only when no recycled view is offered.
				res = getLayoutInflater().inflate(R.layout.agency_result_list_item, null);
			}

			LinearLayout entryLayout = (LinearLayout) res.findViewById(R.id.entry);
			TextView value = (TextView) res.findViewById(R.id.value);
			TextView noEntry = (TextView) res.findViewById(R.id.no_entry);
			ImageView icon = (ImageView) res.findViewById(R.id.arrow_icon);

			AmazingListEntry entry = getItem(position);

			if (entry instanceof Agency)
			{
				entryLayout.setVisibility(View.VISIBLE);
				icon.setVisibility(View.VISIBLE);
				noEntry.setVisibility(View.GONE);

				TextView txtTitle = (TextView) res.findViewById(R.id.name);
				txtTitle.setText(((Agency) entry).getTitle());

				TextView txtSubTitle = (TextView) res.findViewById(R.id.subtitle);
				txtSubTitle.setText(((Agency) entry).getStreet());

				// The right-hand value shows the agency's formatted distance.
				value.setText(((Agency) entry).formattedDistance());
			}
			else if (entry instanceof NoResultEntry)
			{
				icon.setVisibility(View.GONE);
				entryLayout.setVisibility(View.GONE);
				noEntry.setVisibility(View.VISIBLE);
				noEntry.setText(AgencyResultActivity.this.getResources().getString(R.string.noEntries));

				// Clears any distance left over from a recycled Agency row.
				value.setText("");
			}
			return res;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha)
		{
			// The pinned header shows the label of the section that contains the topmost position.
			int sectionForPosition = getSectionForPosition(position);
			String[] sections = this.getSections();
			String string = sections[sectionForPosition];

			TextView titleHeader = (TextView) header;
			titleHeader.setText(string);
		}

		@Override
		public int getPositionForSection(int section)
		{
			// The section index is first clamped to 0 through data.size() - 1. The method then
			// returns the list index of the section-th marker, or 0 if there are fewer markers.
			// For [Header, A, B, Header, C], section 1 returns 3.
			if (section < 0)
			{
				section = 0;
			}
			if (section >= data.size())
			{
				section = data.size() - 1;
			}
			int category = 0;
			for (int i = 0; i < data.size(); i++)
			{
				if (!data.get(i).isRealDataObject())
				{
					if (category == section)
					{
						return i;
					}
					category++;
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position)
		{
			// Starts at -1 so the first marker becomes section 0, and counts markers up to and
			// including position. For [Header, A, B, Header, C], position 4 gives 1. A position
			// before any marker gives -1.
			int c = -1;
			for (int i = 0; i < data.size(); i++)
			{
				if (!data.get(i).isRealDataObject())
				{
					c++;
				}
				if (i == position)
				{
					break;
				}
			}
			return c;
		}

		@Override
		public String[] getSections()
		{
			// Marker labels are collected in list order, so array indices match the section
			// numbers from getSectionForPosition.
			List<String> res = new ArrayList<String>();
			for (int i = 0; i < data.size(); i++)
			{
				if (!data.get(i).isRealDataObject())
				{
					res.add(data.get(i).getLabel());
				}
			}
			return res.toArray(new String[res.size()]);
		}
	}

}
