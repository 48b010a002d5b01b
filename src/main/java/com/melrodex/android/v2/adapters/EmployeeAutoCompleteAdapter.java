package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.melrodex.android.v2.R;
import com.melrodex.models.EmployeeModel;

import java.util.ArrayList;

/**
 * Items live in the employees field, not in ArrayAdapter's own storage. The super constructor
 * receives none, so getCount and getItem must read the field, and the filter keeps them all: the
 * caller fills the field with the matches for the typed text.
 */
public class EmployeeAutoCompleteAdapter extends ArrayAdapter<EmployeeModel> {

    Context context;
    public ArrayList<EmployeeModel> employees;

    public EmployeeAutoCompleteAdapter(Context context, ArrayList<EmployeeModel> employeeModel) {
        super(context, R.layout.layout_autocomplete_item_dropdown);
        this.context = context;
        employees = employeeModel;
    }

    @Override
    public int getCount() {
        return employees.size();
    }

    @Override
    public EmployeeModel getItem(int position) {
        return employees.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.count = employees.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call. convertView is never reused.
        convertView = mInflater.inflate(R.layout.layout_autocomplete_item_dropdown, null);

        EmployeeModel employee = getItem(position);
        TextView nameText = (TextView) convertView.findViewById(R.id.text_name);

        // A null item leaves the name as the layout's default text.
        if (employee != null)
            nameText.setText(employee.getEmployee_name());

        return convertView;
    }
}
