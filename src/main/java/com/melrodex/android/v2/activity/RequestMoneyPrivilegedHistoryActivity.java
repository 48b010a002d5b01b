/*
 * Shows a paged list of money requests in a RecyclerView with sticky headers, loaded by
 * SearchRequest calls whose answers are handled in onItemChanged under update type 38. A pull from
 * the top reloads from index zero. A pull from the bottom, or scrolling to the last row, fetches
 * the next page from the current start index. The swipe layout's direction is the state that tells
 * onItemChanged whether to replace the list or append to it. A separate CustomStatusRequest,
 * answered under type 52, fills the status list.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.MoneyRequestAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Pagination;
import com.melrodex.models.RequestMoney;
import com.melrodex.models.StatusModel;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.CustomStatusRequest;
import app.request.SearchRequest;
import app.ui.stickyheaders.StickyHeaderAdapter;
import app.ui.stickyheaders.StickyHeaderDecoration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestMoneyPrivilegedHistoryActivity extends EverythingDotMe implements SwipyRefreshLayout.OnRefreshListener, View.OnClickListener, ItemChangeListener{
    private RecyclerView recyclerView;
    /**
     * Null until setupRecyclerView first runs; every later call only notifies it.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The adapter wraps this list, so it is cleared and refilled in place rather than replaced.
     */
    ArrayList<RequestMoney> requests;
    SwipyRefreshLayout swipeRefresh;

    /**
     * Total reported by the server in the last successful page response, not the number of rows
     * held.
     */
    int totalCount=0;
    /**
     * Start index and count sent with every page request; the start index is moved to the list
     * size after each page arrives.
     */
    public Pagination pagination;




    /**
     * The first call builds the layout manager, adapter and header decoration. Later calls only
     * redraw, so the decoration is never added twice.
     */
    private void setupRecyclerView() {
        if(adapter==null) {
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new MoneyRequestAdapter(this, requests);
            recyclerView.setAdapter(adapter);
            // The cast requires MoneyRequestAdapter to implement StickyHeaderAdapter.
            StickyHeaderDecoration decor = new StickyHeaderDecoration((StickyHeaderAdapter) adapter);
            recyclerView.addItemDecoration(decor);
        }else adapter.notifyDataSetChanged();
    }


    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {

        // A top pull restarts at 0 and asks for at least as many rows as are already shown: with
        // 25 loaded it asks for 25, with 4 loaded it asks for 10. This keeps the reloaded list as
        // deep as before.
        if(direction== SwipyRefreshLayoutDirection.TOP){
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
            pagination.setStartIndex(0);
            pagination.setCount(requests.size()>10?requests.size():10);
            // Other directions keep the start index that onItemChanged left at the current list
            // size.
            new SearchRequest(this,"money_request_history",pagination,38);
        }else new SearchRequest(this,"money_request_history",pagination,38);

    }

    /**
     * Stops the spinner and allows bottom pulls only while pagination reports more items.
     */
    public void updateRefreshDirection() {
        swipeRefresh.setRefreshing(false);
        if (pagination.isMore()) {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
        } else swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
    }

    public void updateActionBarTitle() {
        // Only counts above 1 are plural: 2 gives "2 Money Requests", while 1 and 0 give "1 Money
        // Request" and "0 Money Request".
        if (totalCount>1)
            getSupportActionBar().setTitle(totalCount + " Money Requests");
        else getSupportActionBar().setTitle(totalCount + " Money Request");
    }

    /**
     * Appended from the type 52 response; no method in this class reads it.
     */
    public ArrayList<StatusModel> statuses;


    @Override
    public void onClick(View view) {
        view.getId();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_request);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // totalCount is still 0 here, so the title reads "0 Money Request" until the first page
        // arrives.
        updateActionBarTitle();
        statuses = new ArrayList<>();

        new CustomStatusRequest(this, "3", 52);
        // The list and pagination must exist before setupRecyclerView wraps the list and before
        // the posted first refresh reads pagination.
        requests =new ArrayList<>();
        pagination = new Pagination();

        recyclerView = findViewById(R.id.recycler_money_request);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
        swipeRefresh.setColorSchemeResources(R.color.logo_pink, R.color.logo_blue, R.color.logo_orange, R.color.logo_green);
        swipeRefresh.setOnRefreshListener(this);
        // Posting defers the first load until the layout has run. Setting TOP makes the response
        // replace the list.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
                onRefresh(swipeRefresh.getDirection());
            }
        });

        setupRecyclerView();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load the next page once the last item is shown
                if ((((LinearLayoutManager) RequestMoneyPrivilegedHistoryActivity.this.recyclerView.getLayoutManager()).findLastVisibleItemPosition() + 1) == requests.size() && pagination.isMore() && !swipeRefresh.isRefreshing()) {
                    // Direction is set to BOTTOM before onRefresh because both onRefresh and
                    // onItemChanged read it. With 10 rows, last visible position 9 gives 9+1 == 10
                    // and triggers a load. The isRefreshing check keeps a second request from
                    // starting while one is pending.
                    swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                    swipeRefresh.setRefreshing(true);
                    onRefresh(swipeRefresh.getDirection());
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(RequestMoneyPrivilegedHistoryActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object item, int updateType) {
        if(updateType==38){
            if(((ApiResponse)item).getStatusCode()==200) {
                try {
                    JSONObject jsonObject=new JSONObject((((ApiResponse) item).getResponseBody()));
                    // "count" is the server-side total, stored both for pagination and for the
                    // title.
                    pagination.setTotal(jsonObject.getInt("count"));
                    totalCount = jsonObject.getInt("count");
                    updateActionBarTitle();
                    // A TOP response is a full reload, so the old rows go before the new ones are
                    // appended.
                    if (swipeRefresh.getDirection() == SwipyRefreshLayoutDirection.TOP) {
                        requests.clear();
                        adapter.notifyDataSetChanged();
                    }
                    JSONArray array = jsonObject.getJSONArray("result");
                    requests.addAll(RequestMoney.getMoneyRequest(array));
                    adapter.notifyDataSetChanged();
                    // The next page starts after the rows held: after two pages of 10 the start
                    // index is 20.
                    pagination.setStartIndex(requests.size());
                    updateRefreshDirection();
                } catch (JSONException e) {
                }
            }else {
                // On a non-200 status the list is left as it was; only the spinner and allowed
                // directions are reset.
                updateRefreshDirection();
            }
        }else if(updateType==52){
            // Statuses are appended, not replaced.
            if(((ApiResponse)item).getStatusCode()==200) {
                try {
                    JSONArray array=new JSONArray(((ApiResponse) item).getResponseBody());
                    statuses.addAll(StatusModel.getStatuses(array));
                }catch(JSONException e){
                }
            }
        }
    }
}
