/*
 * Adapter for SelectedLocation items that copies every add, clear and remove into its own list and
 * also passes them on to ArrayAdapter. getCount and getItem answer from that own list. getView
 * lets the superclass build the row from the resource id and then replaces the row's text with the
 * item's label, so that resource must be a TextView or the cast fails.
 */
package de.dalvetro.umkreissuche.android.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class LocationArrayAdapter extends ArrayAdapter<SelectedLocation> {

	private ArrayList<SelectedLocation> data = new ArrayList<SelectedLocation>();
	
	public LocationArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public void add(SelectedLocation object) {
		data.add(object);
		super.add(object);
	}

	@Override
	public void clear() {
		data.clear();
		super.clear();
	}

	@Override
	public void remove(SelectedLocation object) {
		data.remove(object);
		super.remove(object);
	}

	@Override
	public SelectedLocation getItem(int position) {
		return data.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = (TextView) super.getView(position, convertView, parent);
		v.setText(getItem(position).getLabel());
		return v;
	}
}
