/*
 * Lists employees under sticky headers grouped by the upper-cased first letter of each name.
 * onBindHeaderViewHolder and getHeaderId both go through headerLetter, so the text a header shows
 * and its id always agree. Tapping a row has two outcomes: if the host EmployeesActivity is in
 * withdraw or load mode, the row's position goes to openCardLoad; otherwise EmployeeDetailActivity
 * opens for that employee. The adapter reads the caller's list directly and casts the activity to
 * EmployeesActivity on every click.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.EmployeeDetailActivity;
import com.melrodex.android.v2.activity.EmployeesActivity;
import com.melrodex.models.EmployeeModel;


import app.ui.stickyheaders.StickyHeaderAdapter;

import java.util.ArrayList;

public class EmployeesAdapter extends RecyclerView.Adapter implements
        StickyHeaderAdapter<RecyclerView.ViewHolder> {

    Activity activity;
    ArrayList<EmployeeModel> employees;

    public EmployeesAdapter(Activity activity, ArrayList<EmployeeModel> employees) {
        this.activity = activity;
        this.employees = employees;
    }


    // Creates the sticky header view holder
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_sticky_header, parent, false);
        return new HeaderViewHolder(view);
    }

    // Binds the first letter of the employee name into the sticky header
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        HeaderViewHolder holder = (HeaderViewHolder) viewholder;
        // A null or empty employee name gives a blank header, here and in getHeaderId.
        holder.headerText.setText(headerLetter(position) + "");
    }

    /**
     * Upper-cases the name and takes its first character, so "alice" gives 'A'. A null or empty
     * name gives a space.
     */
    private char headerLetter(int position) {
        String name = employees.get(position).getEmployee_name();
        return name == null || name.isEmpty() ? ' ' : name.toUpperCase().charAt(0);
    }

    // Header id: first letter of the employee name
    @Override
    public long getHeaderId(int i) {
        // The char widens to its numeric code, for example 'A' to 65 and the blank header to 32,
        // so every row sharing a first letter shares an id.
        return headerLetter(i);

    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.tv_header);
        }
    }


    public class EmployeeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView mobileText, nameText, identifierText;
        RadioButton checkBox;

        public EmployeeViewHolder(View itemView) {
            super(itemView);
            mobileText = itemView.findViewById(R.id.text_mobile);
            nameText = itemView.findViewById(R.id.text_name);
            identifierText = itemView.findViewById(R.id.text_indentifier);
            checkBox = itemView.findViewById(R.id.check);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The host must be an EmployeesActivity, or this cast throws when a row is tapped.
            if (((EmployeesActivity) activity).withdrawMode || ((EmployeesActivity) activity).loadMode) {
                ((EmployeesActivity) activity).openCardLoad(getLayoutPosition());
            } else {
                Intent i = new Intent(activity, EmployeeDetailActivity.class);
                i.putExtra("employee", employees.get(getLayoutPosition()));
                // The detail screen is started for a result with request code 22, and that result
                // comes back to the host activity's onActivityResult.
                activity.startActivityForResult(i, 22);
            }
        }
    }

    public EmployeesAdapter.EmployeeViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_employees, parent, false);
        return new EmployeesAdapter.EmployeeViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return employees.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for the same position.
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder v, final int position) {
        // The cast holds because onCreateViewHolder creates only EmployeeViewHolder instances.
        EmployeeViewHolder holder = (EmployeeViewHolder) v;
        final EmployeeModel model = employees.get(position);


        if (model.getEmployee_name() != null) {
            holder.nameText.setText(model.getEmployee_name());
        } else
            holder.nameText.setText("");

        if (model.getEmail_id() != null) {
            holder.mobileText.setText(model.getEmail_id());
        } else
            holder.mobileText.setText("");

        holder.identifierText.setText(model.getIdentifier() != null ? model.getIdentifier() : "");

        // Two separate flags: isChecked decides whether the radio button is shown, and isSelected
        // decides whether it is ticked.
        if (model.isChecked())
            holder.checkBox.setVisibility(View.VISIBLE);
        else
            holder.checkBox.setVisibility(View.GONE);

        if (model.isSelected())
            holder.checkBox.setChecked(true);
        else
            holder.checkBox.setChecked(false);


        // Captures the position from this bind, and replaces the listener on every bind so it does
        // not keep the position from an earlier bind.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EmployeesActivity) activity).openCardLoad(position);
            }
        });
    }
}
