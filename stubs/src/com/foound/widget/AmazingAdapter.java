// Small working replacement for the sectioned list widget's adapter, written from its callers:
// section headings are rows of the list, and each row shows its header part only when it is the
// first row of its section.
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	protected abstract void bindSectionFooter(View view, int section, boolean displaySectionFooter);

	public abstract void configurePinnedHeader(View header, int position, int alpha);

	protected abstract void onNextPageRequested(int page);

	@Override
	public abstract String[] getSections();

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		int section = getSectionForPosition(position);
		bindSectionHeader(view, position, position == getPositionForSection(section));
		bindSectionFooter(view, section, false);
		return view;
	}
}
