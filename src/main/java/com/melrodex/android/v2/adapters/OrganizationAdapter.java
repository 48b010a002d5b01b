/*
 * Lists organizations with their name, email and mobile text and reports row taps to the host
 * context. The constructor takes a listener only when the context implements
 * OrganizationClickListener; otherwise taps do nothing. Each holder handles clicks on its whole
 * row and reports its layout position, so the receiver must map that position back into the
 * organizations list.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.OrganizationModel;

import java.util.ArrayList;

public class OrganizationAdapter extends RecyclerView.Adapter<OrganizationAdapter.OrganizationViewHolder> {



	/**
	 * The caller's list is kept by reference; getItemCount and binding read it directly.
	 */
	ArrayList<OrganizationModel> organizations;
	OrganizationClickListener listener;
	public OrganizationAdapter(Context context, ArrayList<OrganizationModel> organizations) {
			this.organizations=organizations;
		if(context instanceof OrganizationClickListener){
			listener = (OrganizationClickListener) context;
		}
	}

	public class OrganizationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		TextView orgNameView;
		TextView mobileView;
		TextView emailView;

		public void onClick(View v) {

			OrganizationAdapter.OrganizationClickListener clickListener = OrganizationAdapter.this.listener;
			if(clickListener != null){
				// getLayoutPosition is the position as currently laid out, which is the index the
				// receiver has to look up.
				clickListener.onOrganizationClick(getLayoutPosition());
			}

		}


		public OrganizationViewHolder(View itemView) {
			super(itemView);

			this.orgNameView = (TextView) itemView.findViewById(R.id.text_org);
			this.mobileView = (TextView) itemView.findViewById(R.id.text_mobile);
			this.emailView = (TextView) itemView.findViewById(R.id.text_email);

			itemView.setOnClickListener(this);
		}
	}


	@Override
	public OrganizationAdapter.OrganizationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_org, parent, false);
		return new OrganizationAdapter.OrganizationViewHolder(v);
	}

	@Override
	public void onBindViewHolder(OrganizationAdapter.OrganizationViewHolder holder, int position) {
		final OrganizationModel organization = organizations.get(position);
		holder.orgNameView.setText(organization.getOrgDisplayText());
		holder.emailView.setText(organization.getEmailId());
		holder.mobileView.setText(organization.getMobileNumber());
	}

	@Override
	public int getItemCount() {
		return organizations.size();
	}


	@Override
	public long getItemId(int position) {
		// Ids equal row positions, so an id does not follow an organization if the list changes
		// order.
		return position;
	}
	public  interface OrganizationClickListener {

		/**
		 * position is a row position, not an organization id.
		 */
		void onOrganizationClick(int position);
	}
}
