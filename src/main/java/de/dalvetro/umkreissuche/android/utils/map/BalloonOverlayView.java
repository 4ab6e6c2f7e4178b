/*
 * A map popup that shows an overlay item's title and snippet, plus a button that opens that item's
 * detail screen. The screen is started through the activity group that matches the item's
 * SearchType, with the uid passed as "selectedId". setData fills the popup, and an inner layout
 * caps its width at 280 dp. The uid and type fields are written only by setBalloonData, and only
 * when the item has a uid. They are read by the button listener and by onClick, so they keep the
 * previous item's values when a later item has no uid.
 */
package de.dalvetro.umkreissuche.android.utils.map;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dalvetro.umkreissuche.android.R;
import de.dalvetro.umkreissuche.android.activities.AgencyActivityGroup;
import de.dalvetro.umkreissuche.android.activities.AgencyDetailActivity;
import de.dalvetro.umkreissuche.android.activities.CardPartnerActivityGroup;
import de.dalvetro.umkreissuche.android.activities.CardPartnerDetailActivity;
import de.dalvetro.umkreissuche.android.activities.EventActivityGroup;
import de.dalvetro.umkreissuche.android.activities.EventDetailActivity;
import de.dalvetro.umkreissuche.android.model.SearchType;

public class BalloonOverlayView extends FrameLayout {

	private Context context;
	private LinearLayout layout;
	private TextView title;
	private TextView subtitle;
	private ImageView button;
	private SearchType type;
	private String uid;

	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		this.context = context;
		// Bottom padding equal to the offset lifts the balloon content above its anchor point.
		setPadding(10, 0, 10, balloonBottomOffset);
		layout = new LimitedLinearLayout(context);
		layout.setVisibility(VISIBLE);

		initView(context, layout);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;

		addView(layout, params);
	}
	
	/**
	 * Caps the width offered to its children at MAX_WIDTH_DP without changing the parent's measure
	 * mode.
	 */
	private class LimitedLinearLayout extends LinearLayout {
		public LimitedLinearLayout(Context context) {
			super(context);
		}

		public LimitedLinearLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		/**
		 * Pixels per dp on this display.
		 */
		final float SCALE = getContext().getResources().getDisplayMetrics().density;
		private static final int MAX_WIDTH_DP = 280;

		@Override
		protected void onMeasure(int widthMeasureSpec,	int heightMeasureSpec) {
			int mode = MeasureSpec.getMode(widthMeasureSpec);
			int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

			// Converts dp to pixels with rounding: at density 2.0, 280 * 2 + 0.5 gives 560 px.
			final int maxWidthPx = (int) (MAX_WIDTH_DP * SCALE + 0.5f);
			// Only shrinks: a parent offering 400 px at density 2.0 still gives 400.
			final int adjustedWidth = Math.min(measuredWidth, maxWidthPx);

			int adjustedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedWidth, mode);
			super.onMeasure(adjustedWidthMeasureSpec, heightMeasureSpec);
		}
	}

	protected void initView(Context context, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because a root is passed, the layout is attached to parent and parent is returned, so
		// the lookups below search inside it.
		View v = inflater.inflate(R.layout.card_partner_map_view_balloon, parent);
		title = (TextView) v.findViewById(R.id.balloon_item_title);
		subtitle = (TextView) v.findViewById(R.id.balloon_item_snippet);
		button = (ImageView) v.findViewById(R.id.balloon_item_button);
		button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				Intent intent;
				// Dispatches on the type stored by the last setBalloonData call that saw a uid.
				switch (type) {
				case CARD_PARTNER:
					intent = new Intent(context, CardPartnerDetailActivity.class);
					intent.putExtra("selectedId", uid);
					// The request goes to the group's static instance, under a name that
					// identifies the detail view.
					CardPartnerActivityGroup.group.startView(intent, "CardPartnerDetailActivity");
					break;
				case EVENTS:
					intent = new Intent(context, EventDetailActivity.class);
					intent.putExtra("selectedId", uid);
					EventActivityGroup.group.startView(intent, "EventDetailActivity");
					break;
				case AGENCIES:
					intent = new Intent(context, AgencyDetailActivity.class);
					intent.putExtra("selectedId", uid);
					AgencyActivityGroup.group.startView(intent, "AgencyDetailActivity");
					break;
				default:
					break;
				}
            }
        });
	}

	/**
	 * sets the view data from a given overlay item
	 *
	 * @param item - overlayitem containing the data
	 */
	public void setData(MyOverlayItem item) {
		// Made visible first, because setBalloonData may hide it again for an item without text.
		layout.setVisibility(VISIBLE);
		setBalloonData(item, layout);
	}


	/**
	 * sets/overrides the data in the balloon
	 */
	protected void setBalloonData(MyOverlayItem item, ViewGroup parent) {
		// Check that the overlay item has data.
		if (item.getTitle() == null && item.getSnippet() == null) {
			// INVISIBLE keeps the balloon's space in the layout, unlike GONE.
			parent.setVisibility(INVISIBLE);
		} else {
			parent.setVisibility(VISIBLE);
		
			// Set the overlay item title and snippet
			if (item.getTitle() != null) {
				title.setVisibility(VISIBLE);
				title.setText(item.getTitle());
			} else {
				title.setText("");
				// The title stays INVISIBLE and keeps its space, while a missing snippet is GONE
				// and collapses.
				title.setVisibility(INVISIBLE);	                
			}
			if (item.getSnippet() != null) {
				subtitle.setVisibility(VISIBLE);
				subtitle.setText(item.getSnippet());
			} else {
				subtitle.setText("");
				subtitle.setVisibility(GONE);	                
			}
			
			if (item.getUid() != null) {
				button.setVisibility(VISIBLE);
				uid = item.getUid();
				type = item.getType();
			} else {
				// uid and type are not cleared here, so onClick still uses the previous item's
				// values.
				button.setVisibility(GONE);	                
			}
		}	        
	}
	
	/**
	 * Performs the same dispatch as the button. The null check makes it do nothing until an item
	 * with a uid has been shown.
	 */
	public void onClick() {
		if (type != null) {
			Intent intent;
			switch (type) {
			case CARD_PARTNER:
				intent = new Intent(context, CardPartnerDetailActivity.class);
				intent.putExtra("selectedId", uid);
				CardPartnerActivityGroup.group.startView(intent, "CardPartnerDetailActivity");
				break;
			case EVENTS:
				intent = new Intent(context, EventDetailActivity.class);
				intent.putExtra("selectedId", uid);
				EventActivityGroup.group.startView(intent, "EventDetailActivity");
				break;
			case AGENCIES:
				intent = new Intent(context, AgencyDetailActivity.class);
				intent.putExtra("selectedId", uid);
				AgencyActivityGroup.group.startView(intent, "AgencyDetailActivity");
				break;
			default:
				break;
			}
		}
	}
	
}
