/*
 * Shows a list of employees in a RecyclerView, each row carrying the name and a combined email and
 * mobile line. Rows are grouped under sticky headers whose id and text both come from the first
 * character of the employee name. Tapping a row reports its adapter position to the hosting
 * activity, which must implement PageListener.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.PageListener;
import com.melrodex.android.v2.R;
import com.melrodex.models.EmployeeModel;

import app.ui.stickyheaders.StickyHeaderAdapter;

import java.util.ArrayList;

/**
 * Rows are grouped under a sticky header built by the StickyHeaderAdapter methods from the first character of the
 * employee name.
 */
public class DelegationUserAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter<RecyclerView.ViewHolder> {
    /**
     * Holds the caller's list by reference. Changes the caller makes show up only after it
     * notifies the adapter.
     */
    ArrayList<EmployeeModel> employees;

    /**
     * The hosting activity, cast once in the constructor and called from every row tap.
     */
    PageListener listener;


    public DelegationUserAdapter(Activity activity, ArrayList<EmployeeModel> employees) {
        // Throws ClassCastException at construction if the activity does not implement
        // PageListener.
        listener = (PageListener) activity;
        this.employees = employees;
    }

    // creates the sticky header view
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.header, parent, false);
        return new HeaderViewHolder(view);
    }

    // binds the first letter of the employee name to the header
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {

        HeaderViewHolder holder = (HeaderViewHolder)viewholder;
        // Takes the first character of the name, so the name must be non-null and non-empty here,
        // even though onBindViewHolder allows a null name.
        holder.headerText.setText(employees.get(position).getEmployee_name().subSequence(0,1));
    }

    // header id is the first letter of the employee name
    @Override
    public long getHeaderId(int position) {
        // The first char widens to a long, so "Asha" gives header id 65 and "Ravi" gives 82. The
        // match is case-sensitive: "asha" gives 97 and starts a separate group from "Asha".
        return employees.get(position).getEmployee_name().subSequence(0, 1).charAt(0);
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_delegation_user, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return employees.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Makes every position its own view type, so a holder is only recycled for the same
        // position. onCreateViewHolder ignores viewType.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        UserViewHolder holder = (UserViewHolder) viewHolder;

        EmployeeModel model = employees.get(position);

        // A null name skips setText and leaves whatever text the view already shows.
        if (model.getEmployee_name() != null) {
            holder.nameText.setText(model.getEmployee_name());
        }

        String number = model.getEmail_id();

        if(number != null){
            number = number + (model.getMobile_num()!=null?", "+model.getMobile_num():"");
        } else {
            number = model.getMobile_num();
        }

        if(number != null){
            holder.mobileText.setText(number);
        }

    }

    public class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView nameText;
        TextView mobileText;

        public UserViewHolder(View itemView) {
            super(itemView);
            mobileText = (TextView) itemView.findViewById(R.id.text_mobile);
            nameText = (TextView) itemView.findViewById(R.id.text_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes the current adapter position, which is RecyclerView.NO_POSITION if the row is
            // no longer in the adapter.
            listener.onPageChanged(getAdapterPosition());
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.text_header);
        }
    }
}
