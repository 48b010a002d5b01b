/*
 * Shows the EventsModels list given to newInstance in a vertical list, with an empty-state layout
 * when the list has no items. newInstance puts the list in the arguments, onCreate reads it back,
 * and onCreateView builds the adapter over that same field. refresh re-renders from the field and
 * toggles the empty view. The static instance field lets other code reach the latest fragment to
 * call refresh on it.
 */
package com.melrodex.android.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.EventsAdapter;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.models.EventsModels;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

public class EventsFragment extends Fragment implements View.OnClickListener
{
	private EmptySupportRecyclerView recyclerView = null;
	private LinearLayout emptyView;
	/**
	 * Overwritten by each newInstance call, so it refers to the most recently created fragment,
	 * until that fragment is destroyed.
	 */
	public static EventsFragment instance;
	private ArrayList<EventsModels> events;
	private RecyclerView.Adapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	/**
	 * Stores the list under "events", the key onCreate reads, so the two keys must stay equal.
	 */
	public static EventsFragment newInstance(ArrayList<EventsModels> events)
	{
		instance = new EventsFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("events", events);
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Call only after onCreateView: adapter and emptyView are assigned there.
	 */
	public void refresh()
	{
		if (adapter != null)
			adapter.notifyDataSetChanged();
		if (this.events != null)
		{
			// An empty list shows the empty layout and a non-empty one hides it; a null list
			// leaves its visibility as it was.
			if (this.events.size() == 0)
			{
				emptyView.setVisibility(View.VISIBLE);
			}
			else
				emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		v.getId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
			events = getArguments().getParcelableArrayList("events");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_events, container, false);
		emptyView = (LinearLayout) v.findViewById(R.id.ll_empty);
		recyclerView = (EmptySupportRecyclerView) v.findViewById(R.id.recycler_expenses);
		LinearLayout ll_no_expenses_view = (LinearLayout) v.findViewById(R.id.ll_filter);
		recyclerView.setEmptyView(emptyView);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager); //vertical layout
		// events is null here when the fragment was created without arguments.
		adapter = new EventsAdapter(getActivity(), events);
		recyclerView.setAdapter(adapter);
		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		UiUtils.ignore(EventsFragment.class.getSimpleName());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clears the static reference only if it still points at this fragment, so destroying an
		// older fragment keeps a newer one reachable.
		if (instance == this) {
			instance = null;
		}
	}
}
