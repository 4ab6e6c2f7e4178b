// Small working replacement for the sectioned list widget's view, written from its callers: a
// ListView that keeps a header, filled by the adapter for the first visible row, pinned on top.
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AmazingListView extends ListView {

	private AmazingAdapter adapter;
	private View pinnedHeader;
	private boolean pinnedHeaderShown;

	public AmazingListView(Context context) {
		super(context);
		init();
	}

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/** ListView calls onScroll after every layout as well as on scrolling. */
	private void init() {
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				configurePinnedHeader(firstVisibleItem);
			}
		});
	}

	public void setPinnedHeaderView(View view) {
		pinnedHeader = view;
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter instanceof AmazingAdapter ? (AmazingAdapter) adapter : null;
		super.setAdapter(adapter);
	}

	private void configurePinnedHeader(int position) {
		pinnedHeaderShown = pinnedHeader != null && adapter != null && adapter.getCount() > 0;
		if (!pinnedHeaderShown) {
			return;
		}
		adapter.configurePinnedHeader(pinnedHeader, position, 255);
		pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		pinnedHeader.layout(0, 0, getWidth(), pinnedHeader.getMeasuredHeight());
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (pinnedHeaderShown) {
			pinnedHeader.draw(canvas);
		}
	}
}
