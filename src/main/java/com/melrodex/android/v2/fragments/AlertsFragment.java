/*
 * Shows alerts in a RecyclerView with sticky headers and pull-to-refresh, loading them through a
 * ControlMessagesRequest that this fragment listens to. onCreateView builds an empty list, hands
 * it to the adapter and posts the first refresh. Each refresh sends a request tagged with type 1,
 * and onItemChanged handles responses with that type by refilling the shared list and notifying
 * the adapter. The refresh indicator is switched on in onRefresh and off again in every branch of
 * the type 1 handling, and errors show as short toasts.
 */
package com.melrodex.android.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.AlertsAdapter;
import com.melrodex.framework.ui.LastItemMarginDecoration;
import com.melrodex.models.AlertModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.ControlMessagesRequest;
import app.ui.stickyheaders.StickyHeaderDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,ItemChangeListener {

    public static AlertsFragment instance;



    TextView headerText;

    TextView noPendingText;

    ImageView typeIcon;

    SwipeRefreshLayout swipeRefresh;

    RecyclerView recyclerView;

    private AlertsAdapter adapter;

    /**
     * Assigned in onCreateView and afterwards refilled in place, so the adapter keeps seeing the
     * same list object.
     */
    private List<AlertModel> alerts;


    public AlertsFragment() {
        // Required empty public constructor
    }


    public static AlertsFragment newInstance() {
        AlertsFragment fragment = new AlertsFragment();
        // Static reference to the latest instance, until it is destroyed. Each call overwrites it.
        instance=fragment;
        return fragment;
    }


    /**
     * With no activity attached, no adapter is created and recyclerView gets none. The sticky
     * header decoration is built from the adapter and added after the last-item margin decoration
     * from onCreateView.
     */
    private void setupAlerts(List<AlertModel> alerts)
    {
        if (getActivity() != null) {
            adapter = new AlertsAdapter(getActivity(),alerts);
            recyclerView.setAdapter(adapter);
            StickyHeaderDecoration decor = new StickyHeaderDecoration(adapter);
            recyclerView.addItemDecoration(decor);
        }
    }


    @Override
    public void onRefresh() {
        // Set here too because onRefresh is also called directly for the first load, where the
        // widget does not switch its own indicator on.
        swipeRefresh.setRefreshing(true);
        // The 1 is the type that onItemChanged checks for when the response comes back.
        new ControlMessagesRequest(this,1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view=inflater.inflate(R.layout.layout_frag_alerts, container, false);

        headerText=(TextView)view.findViewById(R.id.tv_header);
        noPendingText=(TextView)view.findViewById(R.id.text_no_pending);
        typeIcon=(ImageView)view.findViewById(R.id.iv_type);
        LinearLayout clickableItem=(LinearLayout)view.findViewById(R.id.list_item);
        recyclerView=(RecyclerView)view.findViewById(R.id.rv_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new LastItemMarginDecoration());
        alerts=new ArrayList<>();
        // Header text and icon are fixed for this screen.
        headerText.setText("Alerts");
        typeIcon.setImageResource(R.drawable.comment);





        swipeRefresh =view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setOnRefreshListener(this);
        // Posting runs the first load after the current UI work, once the view returned below is
        // in place, not during inflation.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });

        // The adapter holds the same list object that onItemChanged refills.
        // notifyDataSetChanged then picks up new items without building a new adapter.
        setupAlerts(alerts);


        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(AlertsFragment.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }








    @Override
    public void onItemChanged(Object item, int type){
        // Treats every callback as an ApiResponse. Callbacks with a type other than 1 are ignored
        // and leave the indicator as it is.
        ApiResponse response=(ApiResponse) item;
        if(type==1) {
            if(response.getStatusCode()==200) {
            try {
                JSONObject s=new JSONObject(response.getResponseBody());
                // The value is discarded, but getInt throws when "count" is missing or not a
                // number. A body without it therefore goes to the catch branch and shows the
                // toast.
                s.getInt("count");
                    // This replaces rather than appends: each refresh shows only the returned
                    // messages.
                    alerts.clear();
                    alerts.addAll(AlertModel.parser(MelrodexUtils.jsonStringOrNull(s, "msgs")));
                // An empty result shows the "No Alerts" label over the now empty list.
                if (alerts.size() == 0) {
                    noPendingText.setVisibility(View.VISIBLE);
                    noPendingText.setText("No Alerts");
                } else
                    noPendingText.setVisibility(View.GONE);

                adapter.notifyDataSetChanged();

                swipeRefresh.setRefreshing(false);

            } catch (JSONException ignored) {
                swipeRefresh.setRefreshing(false);
                // The activity check keeps the toast from being built with a null context after
                // the fragment is detached.
                if(getActivity()!=null)
                {
                Toast.makeText(getActivity(),"Could not load alerts",Toast.LENGTH_SHORT).show();
                }
            }
        }else{
                // A non-200 status shows the response's own message as the toast text.
                swipeRefresh.setRefreshing(false);
                if(getActivity()!=null)
                {
                Toast.makeText(getActivity(),response.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }
        }
    }
}
