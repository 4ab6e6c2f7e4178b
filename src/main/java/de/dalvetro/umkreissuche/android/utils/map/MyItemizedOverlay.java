package de.dalvetro.umkreissuche.android.utils.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import de.dalvetro.umkreissuche.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A class which does the following:
 * displays map Markers in the form of Overlay items on the MapView.
 * manages and draws a balloonOverlay containing the Overlay
 * item's data.
 *
 */
public class MyItemizedOverlay  extends ItemizedOverlay<MyOverlayItem> {

	//Balloon View related fields
	//a reference to the view/layout of the ballon/bubble that will be drawn
	//when the user focuses on the map marker
	private BalloonOverlayView balloonView;
	//the clickregion for the bubble - touching it hides the balloon
	private View clickRegion;
	//a private global variable/reference to the current Overlay item that
	//has focus
	private MyOverlayItem currentFocusedItem;
	//a private reference to the current mapview instance which this
	//itemizedoverlay will be slapped onto
	private MapView mapView;
	//Use an arraylist to hold all of the map markers which will be placed
	//atop the map as itemized overlay
	private ArrayList<MyOverlayItem> overlays = new ArrayList<MyOverlayItem>();
	//specify the vertical offset for the popup balloon
	private int viewOffset;
	//a reference to the mapcontroller
	final MapController mc;


	/**
	 * Create a new ItemizedOverlay
	 * @param defaultMarker - A bounded Drawable to be drawn on the map for each item in the overlay.
	 * @param mapView - The view upon which the overlay items are to be drawn.
	 */
	public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// Anchors each marker's bottom centre at its point. populate() must run before drawing;
		// the list is still empty here, and addOverlay() runs it again.
		super(boundCenterBottom(defaultMarker));
		//call a method to initialize the current class instance using
		//overlays from it's internal list
		populate();
		//class instance refers to the map where it will be overlayed
		this.mapView = mapView;
		//set the vertical offset to 0
		viewOffset = 0;
		//get a reference to the mapcontroller
		mc = mapView.getController();
	}

	/**
	 * When many itemized overlay instances are on the map, the balloons
	 * of the other overlays are hidden
	 * @param overlays - list of all the overlays currently displayed on the map
	 */
	private void hideOtherBalloons(List<Overlay> overlays) {
		//loop through all overlay instances on the map
		for (Overlay itemizedoverlay : overlays) {
			// Skips this instance and overlays of other classes; only MyItemizedOverlay balloons
			// are hidden.
			if (itemizedoverlay instanceof MyItemizedOverlay &&
				itemizedoverlay != this) {
				//hide currently visible balloon
				((MyItemizedOverlay) itemizedoverlay).hideBalloon();
			}
		}
	}

	protected boolean onBalloonTap(int index, OverlayItem set) {
		return false;
	}

	/**
	 * Event handler for map marker click events
	 * @param index - index of the marker that was clicked
	 * @return true to signify tap event handling by this class
	 */
	@Override
	public final boolean onTap(int index) {
		//set the current focused item
		currentFocusedItem = createItem(index);
		//give subclasses a chance to hook into events when a balloon opens
		onBalloonOpen(index);
		// display a popup balloon containing the data of this
		// marker item which can be fetched through it's index
		createAndDisplayBalloonOverlay();
		//move mapcontroller to animatetoward the points that were tapped
		mc.animateTo(currentFocusedItem.getPoint());
		//return true to signify tap event handling by this class
		return true;

	}

	/**
	 * @return the mapview instance reference of this class
	 */
	protected MapView getMapView() {
		return mapView;
	}

	protected BalloonOverlayView createBalloonOverlayView() {
		// The current bottom offset is passed only on creation.
		return new BalloonOverlayView(getMapView().getContext(), getBalloonBottomOffset());
	}

	protected void onBalloonOpen(int index) {
	}

	public void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}

	private View.OnTouchListener createBalloonTouchListener() {
		// Touching the balloon's main region hides its parent view, which setData() makes visible
		// again on the next tap. Returning true consumes every touch there.
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//hide the balloon when touched
				((View) v.getParent()).setVisibility(View.INVISIBLE);
				return true;
			}
		};
	}

	/**
	 * Creates or reuses the balloon view and displays it for the focused item
	 * @return boolean - true if create/balloon view is a recycled instance
	 */
	private boolean createAndDisplayBalloonOverlay() {
		// True when the balloon already existed. The first call adds the view to the map; later
		// calls only move it.
		boolean isRecycled;
		//check if balloon view has been created already
		if (balloonView == null) {
			balloonView = createBalloonOverlayView();
			//reference to the clickable view that's part of the balloon view
			clickRegion = balloonView.findViewById(R.id.balloon_main_layout);
			//set the touch listener of the clickable region upon pressing down on the balloon
			clickRegion.setOnTouchListener(createBalloonTouchListener());
			//set the recycled flag for this method call to false
			isRecycled = false;
		} else {
			//reuse the instance that has already been created
			balloonView.setVisibility(View.VISIBLE);
			isRecycled = true;
		}

		//get the button from the clickregion
		View button =  balloonView.findViewById(R.id.balloon_item_button);
		//cause the button to be drawn on the framelayout to which it belongs on top of all other
		//views on that parent layout
		balloonView.bringChildToFront(button);
		//set the visibility of the clickable popup ballon view teporararily to GONE
		balloonView.setVisibility(View.GONE);

		//get a reference to the mapoverlayitems currently being rendered on this
		//map view instance display
		List<Overlay> mapOverlays = mapView.getOverlays();
		// With a single overlay there is no other balloon to hide.
		if (mapOverlays.size() > 1) {
			//check other Overlay instances on mapview and hide any
			//balloon overlay found
			hideOtherBalloons(mapOverlays);
		}

		//configure the popup ballon if a current overlay item is in focus
		if (currentFocusedItem != null) {
			//fill the balloon with the item's data
			balloonView.setData(currentFocusedItem);
		}

		//create the layout parameters for the popup ballon that is to be added
		//onto the mapview instance
		GeoPoint gp = currentFocusedItem.getPoint();
		MapView.LayoutParams params = new MapView.LayoutParams(
					//make ballon view wrap its content
					MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT,
					gp, MapView.LayoutParams.BOTTOM_CENTER);
		// MODE_MAP ties the balloon to the geo point, so it moves with the map when panned or
		// zoomed.
		params.mode = MapView.LayoutParams.MODE_MAP;

		//finally set current clickable balloon view visible
		balloonView.setVisibility(View.VISIBLE);

		// The view is added to mapView only once; adding it again would give it two parents.
		if (isRecycled) {
			//update the popup balloon's new coordinate's in the recycled view instance
			//with setLayoutParms
			balloonView.setLayoutParams(params);
		} else {
			//add the new balloon view to the mapview
			mapView.addView(balloonView, params);
		}
		return isRecycled;
	}

	@Override
	public MyOverlayItem getFocus() {
		return currentFocusedItem;
	}

	/**
	 * Focus drives the balloon: null hides it, any item shows the balloon for that item.
	 */
	@Override
	public void setFocus(MyOverlayItem item) {
		//set focused item
		currentFocusedItem = item;
		if (currentFocusedItem == null) {
			//turn BalloonOverlay invisible
			hideBalloon();
		} else {
			//update BalloonOverlay
			createAndDisplayBalloonOverlay();
		}
	}

	/**
	 * Adds an overlay item to the map
	 * @param overlay
	 */
	public void addOverlay(MyOverlayItem overlay) {
		// populate() must follow every change so ItemizedOverlay picks up the new size and items.
		overlays.add(overlay);
		//re-initialize internal instance overlay arraylist
		populate();
	}

	/**
	 * Draws the markers without shadows
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, false);
	}

	/**
	 * Set the bottom offset to be drawn during the balloon pop-up
	 * @param pixels - distances in pixels
	 */
	public void setBalloonBottomOffset(int pixels) {
		viewOffset = pixels;
	}

	public int getBalloonBottomOffset() {
		return viewOffset;
	}

	@Override
	protected MyOverlayItem createItem(int i) {
		// The index comes from ItemizedOverlay and lies in 0..size()-1.
		return  overlays.get(i);
	}

	@Override
	public int size() {
		// overlays can be null only while the superclass constructor runs, before field
		// initializers.
		return (overlays != null) ? overlays.size() : 0;
	}
}
