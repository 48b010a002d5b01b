/*
 * Feeds a list of strings to a spinner, with one layout for the closed view and two for the
 * dropdown. Each row is tagged with a string naming its layout. A recycled view is reused only
 * when its tag matches the layout that position needs, so a view from one layout is never rebound
 * as another. Position 0 of the dropdown always gets a freshly inflated view in the closed-view
 * layout.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.TRFPrivilegedActivity;

import java.util.ArrayList;

public class SpinnerStringAdapter extends ArrayAdapter<String> {

	private Context context;
	/**
	 * Reference to the list for populating dropdown
	 */
	private ArrayList<String> items;
	/**
	 * Fetched from the context's system service in the constructor and shared by both view
	 * methods.
	 */
	LayoutInflater inflater;

	/**
	 * Constructor
	 * @param context, the reference to context
	 * @param items, list to be show in drop down
	 */
	public SpinnerStringAdapter(Context context, ArrayList<String> items) {
		super(context, R.layout.toolbar_spinner_item_dropdown, items);
		this.context=context;
		this.items = items;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount(){
		return items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View row;

		// The first entry uses the closed-view layout and is inflated anew on every call. Its
		// FIRST_DROPDOWN tag keeps it from being reused for any other position.
		if (position == 0) {
			row = inflater.inflate(R.layout.workflow_spinner_dropdown_item, parent, false);
			row.setTag("FIRST_DROPDOWN");
		} else {
			// A convertView tagged FIRST_DROPDOWN or NON_DROPDOWN fails this check and is replaced
			// with a fresh inflate of the dropdown layout.
			if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
				row = inflater.inflate(R.layout.toolbar_spinner_item_dropdown, parent, false);
				row.setTag("DROPDOWN");
			} else {
				row = convertView;
			}
		}

		TextView tv = (TextView) row.findViewById(android.R.id.text1);

		// Text is white only when the host is TRFPrivilegedActivity; other hosts keep the layout's
		// own colour.
		if (context instanceof TRFPrivilegedActivity) {
			tv.setTextColor(context.getResources().getColor(R.color.white));
		}
		tv.setText(getItem(position));

		return row;
	}

	@Override
	public String getItem(int position){
		return items.get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	public ArrayList<String> getItems(){
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row;

		// The same tag scheme as the dropdown: only a view tagged NON_DROPDOWN is reused here.
		if(convertView==null || !convertView.getTag().toString().equals("NON_DROPDOWN")){

			row = inflater.inflate(R.layout.workflow_spinner_dropdown_item, parent, false);
			row.setTag("NON_DROPDOWN");
		}else{

			row = convertView;
		}

		TextView label = (TextView) row.findViewById(android.R.id.text1);
		label.setText(getItem(position));

		return row;
	}

	public void setSelectable(boolean selectable) {
	}
}
