/*
 * Lists card partners found by category and range around the selected location, grouped under
 * section headers. onResume registers cardPartnerReceiver and asks the app to load partners. Each
 * broadcast starts LoadCardPartnerResultTask, which queries the loader in the background and then
 * installs a CardPartnerPaginationComposerAdapter and an item click handler on lsComposer. The
 * adapter works on one flat list in which entries with isRealDataObject false act as section
 * headers for the entries after them. The map toggle, zoom and centre live in the app's
 * preferences, and the scroll position is kept across pause and resume.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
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
import de.dalvetro.umkreissuche.android.model.CardPartner;
import de.dalvetro.umkreissuche.android.model.Category;
import de.dalvetro.umkreissuche.android.model.NoResultEntry;
import de.dalvetro.umkreissuche.android.model.SelectedLocation;

import java.util.ArrayList;
import java.util.List;

public class CardPartnerResultActivity extends ResultActivity {

	public static final String TAG = "CardPartnerResultActivity";
	/**
	 * Preference keys under which this screen keeps its map toggle, zoom level and map centre.
	 */
	public static final String DISPLAY_MAP_PROPERY = "CardPartnerDisplayMap";
	public static final String MAP_ZOOMLEVEL_PROPERY = "CardPartnerZoomlevel";
	public static final String MAP_CURRENT_LAT_PROPERY = "CardPartnerCurrentLat";
	public static final String MAP_CURRENT_LONG_PROPERY = "CardPartnerCurrentLong";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the value is already set if the base class reads it
		// during its own setup.
		currentPositionPropertyName = "useCurrentLocationForCardPartner";
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		initTitleBar(R.string.cardPartnerResultTitle);
		initSubtitleBar(app.getSelectedCardPartnerRangeLabel(), app.getSelectedCardPartnerLocation(this));
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		// Restores the first visible item and its pixel offset saved in onPause.
		lsComposer.setSelectionFromTop(currentScrollPosition, top);
		// The receiver is registered before the load request, so a broadcast sent in response to
		// that request finds it in place; onPause unregisters it.
		addBroadcastReceiver("BroadcastCardPartnersAvailable", cardPartnerReceiver);
		app.loadCardPartnersIfNecessary();
		super.onResume();
	}
	    
	@Override
	protected void onPause() {
		currentScrollPosition = lsComposer.getFirstVisiblePosition();
		View v = lsComposer.getChildAt(0);
    	// With no child views the offset falls back to 0.
    	top = (v == null) ? 0 : v.getTop();
	    LocalBroadcastManager.getInstance(app).unregisterReceiver(cardPartnerReceiver);
	    super.onPause();
	}
	
	
	@Override
	boolean getShouldDisplayMap() {
		// Defaults to false when nothing is stored.
		return app.getPreferences().getBoolean(DISPLAY_MAP_PROPERY, false);
	}
	
	@Override
	void setShouldDisplayMap(boolean value) {
		app.setProperty(DISPLAY_MAP_PROPERY, value);
	}
	
    @Override
    int getZoomlevel() {
    	// Returns INVALID_DUMMY_VALUE when nothing is stored; the lat and long getters use the same
    	// default.
    	return app.getPreferences().getInt(MAP_ZOOMLEVEL_PROPERY, INVALID_DUMMY_VALUE);
    }
    
    @Override
    public void setZoomLevel(int zoomlevel) {
    	app.setProperty(MAP_ZOOMLEVEL_PROPERY, zoomlevel);
    }
    
    
    @Override
    int getLat() {
    	return app.getPreferences().getInt(MAP_CURRENT_LAT_PROPERY, INVALID_DUMMY_VALUE);
    }
    
	@Override
	public void setLat(int lat) {
		app.setProperty(MAP_CURRENT_LAT_PROPERY, lat);
	}
    
	@Override
	int getLong() {
		return app.getPreferences().getInt(MAP_CURRENT_LONG_PROPERY, INVALID_DUMMY_VALUE);
	}
	
	@Override
	public void setLong(int longPos) {
		app.setProperty(MAP_CURRENT_LONG_PROPERY, longPos);
	}
	
	/**
	 * Broadcastreceiver which reloads the list when card partners become available
	 */
	private BroadcastReceiver cardPartnerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast starts a new query, so every one rebuilds the list and its adapter.
			new LoadCardPartnerResultTask().execute();
		}
	};
	
	private class LoadCardPartnerResultTask extends AsyncTask<Void, Void, List<AmazingListEntry>> {
		
		private Exception e = null;
		@Override
		protected List<AmazingListEntry> doInBackground(Void... params) {
			List<AmazingListEntry> cardPartnerList = null;
			try {
				// Categories, range and location are read at query time, so the list reflects the
				// selections current when the broadcast arrives.
				List<Category> category = app.getCategoryLoader().getSelected();
				int range = ((App) getApplicationContext()).getSelectedCardPartnerRange();
				SelectedLocation location = ((App) getApplicationContext()).getSelectedCardPartnerLocation(CardPartnerResultActivity.this);
				cardPartnerList = app.getCardPartnerLoader().findCardPartnersByCategoryAndRange(category, range, location);
			} catch (Exception e) {
				this.e = e;
			}
			return cardPartnerList;
		}

		@Override
		protected void onPostExecute(final List<AmazingListEntry> result) {
			super.onPostExecute(result);
			// On failure the toast appears while the progress bar stays visible and the list is
			// left unchanged.
			if (e != null) {
				Toast.makeText(CardPartnerResultActivity.this, getResources().getString(R.string.cardPartnerLoadError), Toast.LENGTH_LONG).show();
			} else {
				progressBar.setVisibility(View.GONE);
				setResult(result);
				lsComposer.setAdapter(new CardPartnerPaginationComposerAdapter(result));
				lsComposer.setPinnedHeaderView(LayoutInflater.from(CardPartnerResultActivity.this).inflate(R.layout.card_partner_result_list_header, lsComposer, false));
				lsComposer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						Intent intent = new Intent(CardPartnerResultActivity.this, CardPartnerDetailActivity.class);
						// The position indexes the same list the adapter holds; header and
						// no-result rows fail the instanceof check and open nothing.
						AmazingListEntry resultEntry = result.get(position);
						if (resultEntry instanceof CardPartner) {
							intent.putExtra(CardPartnerDetailActivity.SELECTED_ID, ((CardPartner) resultEntry).getUid());
							CardPartnerActivityGroup.group.startView(intent, CardPartnerDetailActivity.TAG);
						}
				    }
				});
			}
		}
		
		
	}
	
	class CardPartnerPaginationComposerAdapter extends AmazingAdapter {
							
		/**
		 * A flat list of headers and entries. Section numbers count header entries in order, so
		 * for [H0, A, B, H1, C] section 0 starts at index 0 and section 1 at index 3.
		 */
		List<AmazingListEntry> data;
		
		public CardPartnerPaginationComposerAdapter(final List<AmazingListEntry> data){
			this.data = data;
		} 
		
		
		@Override
		public int getCount() {
			return this.data.size();
		}
		
		
		@Override
		public AmazingListEntry getItem(int position) {
			return this.data.get(position);
		}
		
		
		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change whenever the list is rebuilt.
			return position;
		}
		

		@Override
		protected void bindSectionHeader(View header, final int position, final boolean displaySectionHeader) { 
			// For the first row of a section the header text replaces the content; the title is
			// looked up through getSectionForPosition.
			if (displaySectionHeader) {
				header.findViewById(R.id.header).setVisibility(View.VISIBLE);
				header.findViewById(R.id.content).setVisibility(View.GONE);
				TextView tvTitle = (TextView) header.findViewById(R.id.header);
				tvTitle.setText(getSections()[getSectionForPosition(position)]);
			} else {
				header.findViewById(R.id.header).setVisibility(View.GONE);
				header.findViewById(R.id.content).setVisibility(View.VISIBLE);
			}
		}
		
		
		@Override
		protected void bindSectionFooter(final View footer, final int position, final boolean displaySectionFooter) {
			final View nextPageBtn = footer.findViewById(R.id.footer);
			final View contentView = footer.findViewById(R.id.content);
			
			// Only the footer's visibility changes; when the footer is hidden, the content view
			// keeps whatever visibility it had.
			if (displaySectionFooter) {
				nextPageBtn.setVisibility(View.VISIBLE);
				contentView.setVisibility(View.GONE);
			} else {
				nextPageBtn.setVisibility(View.GONE);
			}
		}
		
		
		@Override
	    public View getAmazingView(final int position, final View convertView, final ViewGroup parent)
	    {
	        View res = convertView;
	        // A row is inflated only when the list offers none to reuse; otherwise the recycled
	        // row is overwritten.
	        if (res == null) {
				res = getLayoutInflater().inflate(R.layout.card_partner_result_list_item, null);
	        }
	        
	        //and here we set our view with the data from the selected object
	        LinearLayout entryLayout = (LinearLayout)res.findViewById(R.id.entry);
	        TextView name = (TextView)res.findViewById(R.id.name);
			TextView value = (TextView)res.findViewById(R.id.value);
			TextView noEntry = (TextView) res.findViewById(R.id.no_entry);
			ImageView icon = (ImageView)res.findViewById(R.id.arrow_icon);
			
			AmazingListEntry entry = getItem(position);
			if (entry instanceof CardPartner) {
				entryLayout.setVisibility(View.VISIBLE);
				icon.setVisibility(View.VISIBLE);
				noEntry.setVisibility(View.GONE);
				name.setText(((CardPartner) entry).getLabel());
				value.setText(((CardPartner) entry).formattedDistance());
			} else if (entry instanceof NoResultEntry) {
				// render no result entry differently
				icon.setVisibility(View.GONE);
				entryLayout.setVisibility(View.GONE);
				noEntry.setVisibility(View.VISIBLE);
				noEntry.setText(getResources().getString(R.string.noEntries));
				// Clears any distance text that a reused row may still show.
				value.setText("");
			}
	        
			
	        return res;
	    }

		
		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView headerTextView = (TextView)header;
	        int sectionNumber = getSectionForPosition(position);
	        String[] sections = getSections();
			// Indexes the section titles by getSectionForPosition; that method describes what a
			// position before any header yields.
			final String textToRender = sections[sectionNumber];
	        headerTextView.setText(textToRender);
		}

		
		@Override
		public int getPositionForSection(int section) {
			if (section < 0) section = 0;
			if (section >= this.data.size())
				section = this.data.size() - 1;
			
			// find the index of the section's header entry
			int realCategory = 0;
			// Walks the list counting header entries and returns the index of the one whose count
			// matches. With [H0, A, B, H1, C], section 1 returns 3, and a section past the last
			// header returns 0.
			for (int i = 0; i < this.data.size(); i++) {
				if (!getItem(i).isRealDataObject()) {
					
					if (realCategory == section) {
						return i;
					}
					realCategory++;
				}
			}
			
			return 0;
		}
		

		@Override
		public int getSectionForPosition(int position) {
			// Starts at -1 and adds one for each header up to and including the position. In [H0,
			// A, B, H1, C], position 2 gives 0 and position 4 gives 1; a position before any
			// header gives -1.
			int realCategory = -1;
			
			
			for (int i = 0; i < this.data.size(); i++) {
				if (!getItem(i).isRealDataObject()) {
					realCategory++;
				}
				if (i == position) {
					break;
				}
			}

			return realCategory;
		}

		
		@Override
		public String[] getSections() {
			// Collects the labels of the header entries in list order, giving the titles that
			// section numbers index.
			List<String> res = new ArrayList<String>();
			for (int i = 0; i < this.data.size(); i++) {
				if (!getItem(i).isRealDataObject()) {
					res.add(getItem(i).getLabel());
				}
			}
			
			return res.toArray(new String[res.size()]);
		}
		
		
		@Override
		protected void onNextPageRequested(int page) {
			// Page requests are not acted on here; they are only logged.
			Log.d(TAG, "Got onNextPageRequested page="+page);
		}
		
	}

	
	
}
