/*
 * Adapts a list of ExpenseType entries to a Spinner, showing each type's name in both the closed
 * spinner and its dropdown. The closed view and the dropdown rows use different layouts. Each
 * inflated view is tagged "NON_DROPDOWN" or "DROPDOWN", so a recycled view is reused only for the
 * kind it was made for.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrodex.android.v2.R;
import com.melrodex.models.ExpenseType;

import java.util.ArrayList;

public class ExpenseTypeSpinnerAdapter extends ArrayAdapter<ExpenseType> {

    private Context context;
    private ArrayList<ExpenseType> expenseTypes;

    LayoutInflater inflater;

    public ExpenseTypeSpinnerAdapter(Context context, ArrayList<ExpenseType> expenseTypes) {
        super(context, R.layout.toolbar_spinner_item, android.R.id.text1, expenseTypes);

        this.context = context;
        this.expenseTypes = expenseTypes;

        // The inflater is fetched once here and reused for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Count and items come from the list kept here, which is the same list that was handed to
        // the ArrayAdapter constructor.
        return expenseTypes.size();
    }

    @Override
    public ExpenseType getItem(int position) {
        return expenseTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when entries before it are added
        // or removed.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled view is reused only if it carries the DROPDOWN tag. Otherwise a fresh
        // dropdown row is inflated and tagged.
        if (view == null || !view.getTag().toString().equals("DROPDOWN")) {
            view = inflater.inflate(R.layout.toolbar_spinner_item_dropdown, parent, false);
            view.setTag("DROPDOWN");
        }

        TextView textView = view.findViewById(android.R.id.text1);
        textView.setText(getItem(position).getName());
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null || !view.getTag().toString().equals("NON_DROPDOWN")) {
            view = inflater.inflate(R.layout.toolbar_spinner_item, parent, false);
            view.setTag("NON_DROPDOWN");
        }
        TextView textaView = view.findViewById(android.R.id.text1);
        textaView.setText(getItem(position).getName());
        return view;
    }
}
