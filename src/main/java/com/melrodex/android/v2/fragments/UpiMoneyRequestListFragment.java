package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.UPIPaymentActivity;
import com.melrodex.android.v2.adapters.UpiRequestAdapter;
import com.melrodex.models.Pagination;
import com.melrodex.models.UpiMoneyRequest;
import com.melrodex.utils.AppParams;
import com.melrodex.utils.SpacingItemDecoration;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import api.parser.PageResultParser;
import api.parser.UpiMoneyRequestParser;
import app.request.SearchRequest;
import app.request.UpiCollectRequest;
import app.model.types.ApprovalStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link UpiMoneyRequestListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UpiMoneyRequestListFragment extends Fragment
        implements UpiRequestAdapter.UpiRequestActionListener,
        SwipyRefreshLayout.OnRefreshListener,
        ItemChangeListener {

    private List<UpiMoneyRequest> requests;
    private Pagination pagination;
    private RecyclerView recyclerView;
    private UpiRequestAdapter adapter;

    private View progressBar;
    private SwipyRefreshLayout swipeRefreshLayout;
    private UpiCollectRequest statusPresenter;
    private TextView emptyMessageView;

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Binds the view fields from the inflated layout.
     *
     * @param view the inflated root view
     */
    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.money_requests_recycler);
        progressBar = view.findViewById(R.id.progressBar);
        emptyMessageView = (TextView) view.findViewById(R.id.textEmptyListMessage);
        swipeRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipe_to_refresh);

        swipeRefreshLayout.setColorSchemeResources(R.color.logo_pink,
                R.color.logo_blue, R.color.logo_orange, R.color.logo_green);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment UpiMoneyRequestListFragment.
     */
    public static UpiMoneyRequestListFragment newInstance() {

        UpiMoneyRequestListFragment fragment = new UpiMoneyRequestListFragment();
        return fragment;
    }

    /**
     * Registers the refresh listener and starts the first load from the top.
     */
    private void setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefreshLayout.setRefreshing(true);
                onRefresh(swipeRefreshLayout.getDirection());
            }
        });
    }

    private void setupRecyclerView() {
        requests = new ArrayList<>();
        // The adapter shares this list instance. The clear and addAll in onItemChanged become
        // visible after adapter.refresh(). The cast needs the list to stay an ArrayList.
        adapter = new UpiRequestAdapter((ArrayList<UpiMoneyRequest>) requests, this);

        recyclerView.addItemDecoration(new SpacingItemDecoration(15));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager mLinearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // load the next page once the last item is reached
                if (mLinearLayoutManager.findLastVisibleItemPosition() + 1 == requests.size()) {
                    // Next-page loads continue only while the pagination reports more results.
                    if (pagination.isMore() && !swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                        swipeRefreshLayout.setRefreshing(true);
                        onRefresh(swipeRefreshLayout.getDirection());
                    }
                }
            }
        });
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the list and shows the empty message when there are no requests.
     */
    private void updateEmptyState() {
        // Refreshes the adapter and stops the spinner; the empty message shows only for an empty
        // list.
        adapter.refresh();
        swipeRefreshLayout.setRefreshing(false);
        emptyMessageView.setVisibility(requests.isEmpty() ? View.VISIBLE
                : View.GONE);
    }

    @Override
    public void onDeclineRequest(UpiMoneyRequest request) {

        // Created lazily once. Its request code 2 routes declines to the second case of
        // onItemChanged.
        if (statusPresenter == null) {
            statusPresenter = new UpiCollectRequest(this, getContext(), 2);
        }

        showProgress();
        statusPresenter.send(request, ApprovalStatus.toLabel(ApprovalStatus.DECLINED), null);

    }

    /**
     * TOP restarts from index 0 with a page size of 10. BOTTOM reuses the current pagination as it
     * stands. Both search "collect_notification" with request code 1.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {

        swipeRefreshLayout.setRefreshing(true);

        if (direction == SwipyRefreshLayoutDirection.TOP) {
            pagination.setStartIndex(0);
            pagination.setCount(10);
            new SearchRequest(this, "collect_notification",
                    pagination, 1);
        } else {
            new SearchRequest(this, "collect_notification",
                    pagination, 1);
        }
    }

    @Override
    public void onPayNowRequest(UpiMoneyRequest request) {
        Intent paymentIntent = new Intent(getActivity(), UPIPaymentActivity.class);
        paymentIntent.putExtra("upi_money_request", request);
        // Request code 2 here is an activity result, separate from the decline presenter's code 2
        // delivered to onItemChanged. A successful payment reloads from the top.
        startActivityForResult(paymentIntent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {

            onRefresh(SwipyRefreshLayoutDirection.TOP);

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pagination must exist before the posted first refresh touches it.
        pagination = new Pagination();
        new AppParams().init(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_upi_money_request_list, container, false);

        // Initialize the view variables, UI inputs etc.
        bindViews(view);

        setupSwipeRefresh();


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(UpiMoneyRequestListFragment.class.getSimpleName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getContext();
        setupRecyclerView();
    }

    @Override
    public void onItemChanged(Object results, int requestCode) {

        ApiResponse apiResponse = (ApiResponse) results;

        switch (requestCode) {

            case 1:

                if (apiResponse.getStatusCode() == 200) {

                    // A start index of 0 means a top refresh, so old rows are dropped. This runs
                    // before parseResultPage, which is given the same pagination object.
                    if (pagination.getStartIndex() == 0) {
                        requests.clear();
                    }

                    JSONArray moneyRequestsJson = PageResultParser
                            .parseResultPage(apiResponse.getResponseBody(), pagination);

                    if (requests == null) {
                        requests = new ArrayList<>();
                    }

                    requests.addAll(UpiMoneyRequestParser
                            .parseUpiMoneyRequests(moneyRequestsJson, getActivity().getApplication()));

                    // The count view is optional, and any failure setting it is ignored.
                    try {
                        ((TextView) getView().findViewById(R.id.count))
                                .setText(getString(R.string.text_pagination_count, pagination.getTotal()));
                    } catch (Exception ignored) {

                    }

                }

                // Runs even on a non-200 status, so the spinner always stops.
                updateEmptyState();

                break;

            case 2:

                // A successful decline reloads the list from the top.
                UiUtils.showToast(getActivity(), apiResponse.getMessage());
                if (apiResponse.getStatusCode() == 200) {
                    onRefresh(SwipyRefreshLayoutDirection.TOP);
                }

                break;
        }

        // Progress is hidden for every request code.
        hideProgress();
    }
}
