/*
 * A hand-written ListAdapter over plain strings that inflates a fresh row on every getView call.
 * When NetworkUtil reports no connection, the item at index 2 is disabled, both in isEnabled and
 * in its text view. Observer registration does nothing, so no data-change notices reach the list
 * view.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melrodex.android.v2.R;
import com.melrodex.utils.NetworkUtil;

import java.util.ArrayList;

public class SelectItemAdapter implements ListAdapter {

    ArrayList<String> items;
    private Activity activity;

    public SelectItemAdapter(Activity activity, ArrayList<String> items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because isEnabled can turn off one item, which tells the list to ask
        // isEnabled per position.
        return false;
    }

    // Without a connection the third item is disabled
    @Override
    public boolean isEnabled(int position) {
        if (NetworkUtil.isConnected(activity))
            return true;
        else {
            // Offline, only index 2 returns false. With four items, 0, 1 and 3 stay selectable.
            return position != 2;
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every id is 0, matching hasStableIds returning false.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String item = getItem(position);
        // convertView is ignored and a new row is inflated each time.
        convertView = mInflater.inflate(R.layout.layout_select_item, parent, false);
        TextView tagText = convertView.findViewById(R.id.text_tag);
        tagText.setText(item);

        // The text view is disabled to mirror isEnabled for the same position.
        if (!isEnabled(position))
            tagText.setEnabled(false);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        // Always false, even when the list holds no items.
        return false;
    }
}
