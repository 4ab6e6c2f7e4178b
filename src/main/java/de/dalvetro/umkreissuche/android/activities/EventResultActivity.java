/*
 * Event result screen. onResume restores the scroll position, registers eventReceiver and asks the
 * app to load events if needed; when the events broadcast arrives, LoadEventResultTask queries the
 * event loader with the selected location, range and time off the main thread. The result is a
 * flat list that mixes month header entries, events and no-result entries.
 * EventPaginationComposerAdapter derives its sections from the header entries and binds each row
 * as a header, an event or the no-entries text. Map state is read and written as app properties
 * under the Event* keys, and onPause saves the scroll position and unregisters the receiver.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListEntry;

import de.dalvetro.umkreissuche.android.R;
import de.dalvetro.umkreissuche.android.model.Event;
import de.dalvetro.umkreissuche.android.model.NoResultEntry;
import de.dalvetro.umkreissuche.android.model.SelectedLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Event search results as a list grouped under month headers; GUI state is kept in app properties
 * under the Event* keys.
 */
public class EventResultActivity extends ResultActivity
{
	public final static String	TAG						= "EventResultActivity";

	// attribute names for application properties to store GUI state
	public static final String	DISPLAY_MAP_PROPERY		= "EventDisplayMap";
	public static final String	MAP_CURRENT_LAT_PROPERY	= "EventCurrentLat";
	public static final String	MAP_CURRENT_LONG_PROPERY= "EventCurrentLong";
	public static final String	MAP_ZOOMLEVEL_PROPERY	= "EventZoomlevel";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Chooses the app property that decides whether event searches use the current location;
		// it is assigned before super.onCreate so it is already set while the base class sets up.
		this.currentPositionPropertyName = App.USE_CURRENT_LOCATION_FOR_EVENT;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		this.initTitleBar(R.string.eventResultTitle);
		this.initSubtitleBar(app.getSelectedEventRangeLabel(), app.getSelectedEventLocation(this));
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		// Restores what onPause saved: the first visible row and its pixel offset, so the list
		// reopens where the user left it.
		lsComposer.setSelectionFromTop(currentScrollPosition, top);
		addBroadcastReceiver(App.BROADCAST_EVENTS_AVAILABLE, eventReceiver);
		// The receiver is registered before the load is requested, so the broadcast that this load
		// sends can reach it.
		app.loadEventsIfNecessary();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		currentScrollPosition = lsComposer.getFirstVisiblePosition();
		View v = lsComposer.getChildAt(0);
		// When no row is laid out, getChildAt(0) is null and the offset falls back to 0.
		top = (v == null) ? 0 : v.getTop();
		// Matches the registration in onResume, so a paused screen starts no reload tasks.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(eventReceiver);
		super.onPause();
	}

	@Override
	boolean getShouldDisplayMap()
	{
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
		// Zoom level, latitude and longitude fall back to INVALID_DUMMY_VALUE when the property
		// has never been stored.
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

	private BroadcastReceiver	eventReceiver	= new BroadcastReceiver()
												{
													@Override
													public void onReceive(Context context, Intent intent)
													{
														// Each broadcast runs a fresh query, and its result
														// replaces the adapter as a whole.
														new LoadEventResultTask().execute();
													}
												};

	private class LoadEventResultTask extends AsyncTask<Void, Void, List<AmazingListEntry>>
	{
		private Exception	e	= null;

		@Override
		protected List<AmazingListEntry> doInBackground(Void... params)
		{
			// Stays null if the query throws; e then records the exception for onPostExecute.
			List<AmazingListEntry> result = null;
			try
			{
				SelectedLocation location = app.getSelectedEventLocation(EventResultActivity.this);
				result = app.getEventLoader().findEvents(location, app.getSelectedEventRange(), app.getSelectedEventTime());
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

			// On failure the progress bar stays visible and the list keeps its previous adapter.
			if (e != null)
			{
				Toast.makeText(EventResultActivity.this, getResources().getString(R.string.eventLoadError), Toast.LENGTH_LONG).show();
			}
			else
			{
				progressBar.setVisibility(View.GONE);
				setResult(result);
				// The adapter wraps the same list that the click listener indexes, so a row
				// position is also the index of its entry.
				lsComposer.setAdapter(new EventPaginationComposerAdapter(result));
				lsComposer.setPinnedHeaderView(LayoutInflater.from(EventResultActivity.this).inflate(R.layout.card_partner_result_list_header,
						lsComposer, false));
				lsComposer.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						AmazingListEntry entry = result.get(position);
						// Header and no-result rows are not Event instances, so tapping them does
						// nothing.
						if (entry instanceof Event)
						{
							Intent detail = new Intent(EventResultActivity.this, EventDetailActivity.class);
							detail.putExtra(EventDetailActivity.SELECTED_ID, ((Event) entry).getUid());
							// The detail screen is pushed into the event tab group through its
							// static reference.
							EventActivityGroup.group.startView(detail, EventDetailActivity.TAG);
						}
					}
				});
			}
		}
	}

	/**
	 * Month headers and the result header are entries of the list itself; every entry up to the
	 * next header belongs to that section.
	 */
	class EventPaginationComposerAdapter extends AmazingAdapter
	{
		/**
		 * Entries in display order, header entries included.
		 */
		List<AmazingListEntry>	data;

		public EventPaginationComposerAdapter(List<AmazingListEntry> data)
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
			return position;
		}

		/**
		 * Left empty because the whole result is handed to the constructor, so there is no further
		 * page to load.
		 */
		@Override
		protected void onNextPageRequested(int page)
		{
		}

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader)
		{
			TextView header = (TextView) view.findViewById(R.id.header);
			// Header and content share one row layout, and exactly one of the two is shown.
			header.setVisibility(displaySectionHeader ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.content).setVisibility(displaySectionHeader ? View.GONE : View.VISIBLE);
			if (displaySectionHeader)
			{
				// The label comes from the header entry that opens this row's section, e.g. a row
				// after the second header gets the second label.
				header.setText(getSections()[getSectionForPosition(position)]);
			}
		}

		@Override
		protected void bindSectionFooter(View view, int section, boolean displaySectionFooter)
		{
			view.findViewById(R.id.footer).setVisibility(displaySectionFooter ? View.VISIBLE : View.GONE);
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent)
		{
			View res = convertView;
			if (res == null)
			{
				// A recycled convertView is reused; a view is inflated only when none is passed
				// in.
				res = getLayoutInflater().inflate(R.layout.event_result_list_item, null);
			}

			LinearLayout entryLayout = (LinearLayout) res.findViewById(R.id.entry);
			TextView value = (TextView) res.findViewById(R.id.value);
			TextView noEntry = (TextView) res.findViewById(R.id.no_entry);
			ImageView icon = (ImageView) res.findViewById(R.id.arrow_icon);

			AmazingListEntry entry = getItem(position);
			// Event rows show title, time span and formatted distance; no-result rows hide the
			// entry layout and arrow and show the no-entries text instead.
			if (entry instanceof Event)
			{
				entryLayout.setVisibility(View.VISIBLE);
				icon.setVisibility(View.VISIBLE);
				noEntry.setVisibility(View.GONE);
				((TextView) res.findViewById(R.id.name)).setText(entry.getTitle());
				((TextView) res.findViewById(R.id.subtitle)).setText(((Event) entry).getTimeSpan());
				value.setText(((Event) entry).formattedDistance());
			}
			else if (entry instanceof NoResultEntry)
			{
				icon.setVisibility(View.GONE);
				entryLayout.setVisibility(View.GONE);
				noEntry.setVisibility(View.VISIBLE);
				noEntry.setText(getResources().getString(R.string.noEntries));
				// Cleared so that a recycled row shows no leftover distance.
				value.setText("");
			}
			return res;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha)
		{
			((TextView) header).setText(getSections()[getSectionForPosition(position)]);
		}

		@Override
		public int getPositionForSection(int section)
		{
			// Counts header entries (those that are not real data objects) and returns the index
			// of the one whose zero-based count equals section, e.g. headers at 0 and 4 give 4 for
			// section 1; a section beyond the last header gives 0.
			int headers = 0;
			for (int i = 0; i < data.size(); i++)
			{
				if (!data.get(i).isRealDataObject() && headers++ == section)
				{
					return i;
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position)
		{
			// Counts the headers at or before position, starting from -1 so that the first
			// header's own row is section 0, e.g. headers at 0 and 4 put position 5 in section 1;
			// a position before any header gives -1.
			int section = -1;
			for (int i = 0; i <= position && i < data.size(); i++)
			{
				if (!data.get(i).isRealDataObject())
				{
					section++;
				}
			}
			return section;
		}

		@Override
		public String[] getSections()
		{
			// Labels are collected in list order, so an array index equals the section number that
			// getSectionForPosition returns.
			List<String> res = new ArrayList<String>();
			for (AmazingListEntry entry : data)
			{
				if (!entry.isRealDataObject())
				{
					res.add(entry.getLabel());
				}
			}
			return res.toArray(new String[res.size()]);
		}
	}
}
