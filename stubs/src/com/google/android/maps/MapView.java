// Stand-in for the Maps v1 add-on (no tiles drawn): a plain-coloured map area that keeps a
// centre and zoom level, lets its overlays draw and take taps, and places child views at points.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	/** Used while the view has no size yet. */
	private static final int FALLBACK_WIDTH = 320;
	private static final int FALLBACK_HEIGHT = 480;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection() {
		@Override
		public GeoPoint fromPixels(int x, int y) {
			// Latitude and longitude share one linear scale around the centre here, whereas the
			// Maps add-on uses the Mercator projection, so away from the equator points land at
			// other pixels than on the real map.
			double e6PerPixel = e6PerPixel(zoom);
			return new GeoPoint((int) Math.round(latE6 - (y - mapHeight() / 2.0) * e6PerPixel),
					(int) Math.round(lonE6 + (x - mapWidth() / 2.0) * e6PerPixel));
		}

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double e6PerPixel = e6PerPixel(zoom);
			out.x = (int) Math.round(mapWidth() / 2.0 + (in.getLongitudeE6() - lonE6) / e6PerPixel);
			out.y = (int) Math.round(mapHeight() / 2.0 - (in.getLatitudeE6() - latE6) / e6PerPixel);
			return out;
		}
	};
	private int latE6;
	private int lonE6;
	private int zoom = 10;
	private boolean builtInZoomControls;
	private int[] pendingSpan;
	private float downX;
	private float downY;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(0xFFE5E3DF);
	}

	/** Micro-degrees per pixel: 256 * 2^zoom pixels span 360 degrees. */
	static double e6PerPixel(int zoom) {
		return 360e6 / (256.0 * (1 << zoom));
	}

	int mapWidth() {
		return getWidth() > 0 ? getWidth() : FALLBACK_WIDTH;
	}

	int mapHeight() {
		return getHeight() > 0 ? getHeight() : FALLBACK_HEIGHT;
	}

	void setCenter(GeoPoint point) {
		latE6 = point.getLatitudeE6();
		lonE6 = point.getLongitudeE6();
		moved();
	}

	void setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		moved();
	}

	void setPendingSpan(int[] span) {
		pendingSpan = span;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (pendingSpan != null) {
			controller.zoomToSpan(pendingSpan[0], pendingSpan[1]);
		}
	}

	private void moved() {
		requestLayout();
		invalidate();
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(latE6, lonE6);
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setBuiltInZoomControls(boolean on) {
		// The flag is only stored and no zoom buttons appear, unlike the Maps add-on, which shows
		// its built-in zoom controls when this is on.
		builtInZoomControls = on;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point at = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.mode == LayoutParams.MODE_MAP && lp.point != null) {
				projection.toPixels(lp.point, at);
			} else {
				at.set(lp.x, lp.y);
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			if (horizontal == Gravity.CENTER_HORIZONTAL) {
				at.x -= w / 2;
			} else if (horizontal == Gravity.RIGHT) {
				at.x -= w;
			}
			if (vertical == Gravity.CENTER_VERTICAL) {
				at.y -= h / 2;
			} else if (vertical == Gravity.BOTTOM) {
				at.y -= h;
			}
			child.layout(at.x, at.y, at.x + w, at.y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			// Each overlay is drawn once, with shadow false, whereas the Maps add-on draws every
			// overlay twice, first with shadow true and then with shadow false.
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/** A touch that ends near where it started is a tap, offered to the topmost overlay first. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dragging leaves the centre where it is, whereas the Maps add-on pans the map with the
		// finger.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint tapped = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(tapped, this)) {
						break;
					}
				}
				invalidate();
			}
		}
		return true;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, LayoutParams.TOP_LEFT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, 0, 0, LayoutParams.TOP_LEFT);
	}

	/** Places a child either at a map point (MODE_MAP) or at view pixels x, y (MODE_VIEW). */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int MODE_MAP = 0;
		public static final int MODE_VIEW = 1;
		public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode;
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.mode = MODE_MAP;
			this.point = point;
			this.alignment = alignment;
		}

		public LayoutParams(int width, int height, int x, int y, int alignment) {
			super(width, height);
			this.mode = MODE_VIEW;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.mode = MODE_VIEW;
			this.alignment = TOP_LEFT;
		}
	}
}
