/*
 * Abstract base for sticky-header adapters whose holder, when clicked, opens
 * TravelRequestsActivity with the trf_id of the host's reportDetail.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.activity.ReportActivity;
import com.melrodex.android.v2.activity.TravelRequestsActivity;

import app.ui.stickyheaders.StickyHeaderAdapter;

public abstract class ReportTravelRequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements StickyHeaderAdapter<RecyclerView.ViewHolder>{
	
	Activity activity;
	
	public class ReportTravelRequestHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		TextView labelView, valueView;
		
		@Override
		public void onClick(View view)
		{
			// The holder does not register itself as a click listener, and a click needs activity
			// to be a ReportActivity for the cast to succeed.
			Intent intent = new Intent(activity, TravelRequestsActivity.class);
			intent.putExtra("trf_id", ((ReportActivity)activity).reportDetail.getTrf_id());
			activity.startActivity(intent);
		}
		
		protected ReportTravelRequestHolder(View itemView)
		{
			super(itemView);
		}
	}
}
