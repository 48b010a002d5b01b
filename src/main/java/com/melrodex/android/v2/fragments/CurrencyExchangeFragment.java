/*
 * Shows a paged list of currency exchange rates, with a button that opens a screen for adding one.
 * Pull-down, the first layout and a return from the add screen all reload from the top, while
 * scrolling to the last row loads the next page. Each load builds a CurrencyConversionListener
 * with this fragment and request code 10, and the response comes back through onItemChanged. That
 * callback fills the shared list and pagination and then resets the refresh direction. A failed
 * response can show a toast, deferred while another page of the parent ProfileFragment's pager is
 * on screen, and a 403 swaps the list for a permission message.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddCurrencyExchangeActivity;
import com.melrodex.android.v2.adapters.CurrencyExchangeAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyExchangeModel;
import com.melrodex.models.Pagination;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.CurrencyConversionListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyExchangeFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener, ItemChangeListener, View.OnClickListener {

	/**
	 * View references are set in onCreateView and replaced each time the view is recreated; the
	 * list, pagination and adapter data outlive them.
	 */
	RecyclerView recyclerView;
	SwipyRefreshLayout swipyRefresh;
    TextView emptyText;
    Button addCurrencyButton;
    Pagination pagination;
    ArrayList<CurrencyExchangeModel> currencyList;
    CurrencyExchangeAdapter adapter;
	/**
	 * Holds the most recent fragment made by newInstance.
	 */
	static CurrencyExchangeFragment instance;
    /**
     * Read from the host activity's preferences on each onCreateView and passed to every load and
     * to the add screen.
     */
    private boolean isAdmin;

	/**
	 * Stores the new fragment in the static instance and attaches an empty argument bundle.
	 */
	public static CurrencyExchangeFragment newInstance() {
		instance = new CurrencyExchangeFragment();

		Bundle args = new Bundle();
		instance.setArguments(args);

		return instance;
	}

    /**
     * Called after every code-10 response, so it always stops the spinner; both directions stay
     * open only while pagination reports more pages, otherwise only pull-down is allowed.
     */
    public void updateRefreshDirection() {
        swipyRefresh.setRefreshing(false);
        if (pagination.isMore()) {
            swipyRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
        } else {
            swipyRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
        }


    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // A top refresh restarts at index 0 but asks for at least as many rows as are already
        // shown, so the reload replaces the whole list in one response: with 25 rows loaded, count
        // becomes 25; with 4, it stays 10.
        if(direction == SwipyRefreshLayoutDirection.TOP){
            pagination.setStartIndex(0);
            pagination.setCount((currencyList.size() > 10)?currencyList.size():10);

            if (getActivity() != null) {
                new CurrencyConversionListener(getActivity(), this, pagination, isAdmin,10);
            }
        }else{
            if (getActivity() != null) {
                new CurrencyConversionListener(getActivity(), this, pagination, isAdmin,10);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 14 matches the one used to open the add screen; only a successful return
        // reloads the list.
        if(requestCode == 14 && resultCode == Activity.RESULT_OK) {
            onRefresh(SwipyRefreshLayoutDirection.TOP);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the add button is wired to this listener.
        if(v.getId() == R.id.btn_new_currency_range){

            Intent addCurrencyIntent = new Intent(getActivity(), AddCurrencyExchangeActivity.class);
            addCurrencyIntent.putExtra("isAdmin", isAdmin);
            startActivityForResult(addCurrencyIntent,14);

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Created here rather than in onCreateView so the loaded rows and page position survive
        // view recreation; the adapter made later wraps this same list.
        pagination = new Pagination();
        currencyList = new ArrayList<CurrencyExchangeModel>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_fragment_currency, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_currency);
        final LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        adapter = new CurrencyExchangeAdapter(getActivity(),this,currencyList);

        recyclerView.setAdapter(adapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                manager.getOrientation());

        recyclerView.addItemDecoration(dividerItemDecoration);
        emptyText = (TextView) view.findViewById(R.id.tv_empty);
        addCurrencyButton = (Button) view.findViewById(R.id.btn_new_currency_range);
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.fl_exchange_list);

        addCurrencyButton.setOnClickListener(this);
        // Casts the host to EverythingDotMe, so this fragment needs that activity type; a missing
        // key counts as not admin.
        isAdmin = ((EverythingDotMe) getActivity()).prefs.getBoolean("admin",false);

        recyclerView.addOnScrollListener( new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fires only when the last visible row is the final row loaded; the refreshing
                // check keeps repeated scroll events from starting a second load.
                if(((LinearLayoutManager) CurrencyExchangeFragment.this.recyclerView.getLayoutManager()).findLastVisibleItemPosition() + 1 == currencyList.size()) {
                    if (pagination.isMore() && !swipyRefresh.isRefreshing()) {
                        swipyRefresh.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                        swipyRefresh.setRefreshing(true);
                        onRefresh(swipyRefresh.getDirection());
                    }
                }
            }
        });
        // SETUP SWIPY REFRESH
        swipyRefresh = (SwipyRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipyRefresh.setColorSchemeResources(R.color.accent);
        swipyRefresh.setOnRefreshListener(this);
        // Posted so the first load starts after the view is attached, with the spinner shown.
        swipyRefresh.post(new Runnable() {
            public void run() {
                swipyRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipyRefresh.setRefreshing(true);
                onRefresh(swipyRefresh.getDirection());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(CurrencyExchangeFragment.class.getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void onItemChanged(Object item, int requestType) {

        // Only request code 10, the code every load here passes, is handled.
        if (requestType == 10) {
            ApiResponse response = (ApiResponse) item;
            Exception ex;
            if (response.getStatusCode() == 200) {
                try {

                    JSONObject object = new JSONObject(response.getResponseBody());


                    int totalCount = Integer.parseInt(object.getString("total_count"));
                    pagination.setTotal(totalCount);
                    // A start index of 0 means a top refresh, so the old rows are dropped; any
                    // other value means a next page, which is appended.
                    if (pagination.getStartIndex() == 0)
                        currencyList.clear();

                    ArrayList<CurrencyExchangeModel> temp = CurrencyExchangeModel.getArrayListFromJSONArray(object.getString("conversion_rates"));
                    currencyList.addAll(temp);
                    adapter.notifyDataSetChanged();
                    // The next page starts after the last row held: if 10 rows were already shown
                    // and 10 more arrive, the next bottom load starts at index 20.
                    pagination.setStartIndex(currencyList.size());
                    if (currencyList.size() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);

                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);
                    }


                } catch (JSONException e) {
                    ex = e;
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Could not load currency exchange rates.", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                try {
                    // All error handling, including the 403 case below, runs only when the parent
                    // fragment is a ProfileFragment.
                    if (getParentFragment() != null && getParentFragment() instanceof ProfileFragment) {

                        ProfileFragment parentFragment = (ProfileFragment) getParentFragment();
                        // Show the error only while the currency page (index 4) is the one on screen
                        if (parentFragment.viewPager.getCurrentItem() == 4) {
                            Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // When another page is on screen, the toast is deferred until the user
                            // next selects page 4, and the listener then removes itself.
                            parentFragment.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public void onPageSelected(int position) {
                                    if(position == 4) {
                                        Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();
                                        final ViewPager.OnPageChangeListener listener = this;
                                        parentFragment.viewPager.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                parentFragment.viewPager.removeOnPageChangeListener(listener);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                }
                            });
                        }
                        // A 403 hides the add button and shows the permission message in place of
                        // the list.
                        if(response.getStatusCode() == 403){
                            addCurrencyButton.setVisibility(View.GONE);
                            response.getMessage();
                            response.getStatusCode();
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText("You don't have permission to view/add currency exchange.");
                            recyclerView.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    ex = e;
                }
            }

            updateRefreshDirection();
        }
    }

}
