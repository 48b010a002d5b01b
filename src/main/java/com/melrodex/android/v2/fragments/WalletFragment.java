/*
 * Shows the user's wallets in a list, with an adapter chosen by the host activity. A pull-down on
 * a DashBoardActivity host starts its sync and fetch tasks; on any other host it just stops the
 * spinner. refreshAdapter then builds a new adapter from the host's wallet list, stores it back on
 * the host and stops the spinner. A static field keeps the last live instance and is cleared on
 * destroy only while it still points to this fragment.
 */
package com.melrodex.android.v2.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.UserActivity;
import com.melrodex.android.v2.adapters.WalletAdapter2;
import com.melrodex.android.v2.adapters.WalletListAdapter;
import com.melrodex.framework.ui.LastItemMarginDecoration;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

public class WalletFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,WalletAdapter2.WalletItemListener,
        ActionDialog.DialogActivityListener{
	
	public static WalletFragment instance;
	private SwipeRefreshLayout swipeRefresh;
	
	private RecyclerView recyclerView;
    /**
     * Replaced on each refreshAdapter call, and the host keeps a reference to the current one.
     */
    public RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
	/**
	 * Hidden on every refreshAdapter call.
	 */
	View walletGroup;
	
    public static WalletFragment newInstance() {
    	instance = new WalletFragment();
        return instance;
    }

    
	/**
	 * Needs onCreateView to have run, since it uses the refresh layout, list and wallet group made
	 * there.
	 */
	public void refreshAdapter(){
		swipeRefresh.setRefreshing(false);
		walletGroup.setVisibility(View.GONE);
		if(getActivity() instanceof UserActivity){
			adapter = new WalletListAdapter(getActivity(), ((UserActivity) getActivity()).wallets);
            ((UserActivity)getActivity()).walletAdapter = (WalletListAdapter) adapter;
		}
		else if (getActivity() instanceof  DashBoardActivity){
			ArrayList<WalletModel> wallets = ((DashBoardActivity) getActivity()).wallets;
            // A "passbook" key, matched without regard to case, builds the adapter with the extra
            // true flag; the key is then cleared after one second so later refreshes use the plain
            // adapter.
            if(((DashBoardActivity)getActivity()).pendingPassbookKey.equalsIgnoreCase("passbook")){
                adapter = new WalletAdapter2(getActivity(), this, ((DashBoardActivity) getActivity()).wallets,true);
                // Clear the passbook request shortly after the adapter has consumed it
                final DashBoardActivity host = (DashBoardActivity) getActivity();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        host.pendingPassbookKey ="";
                    }
                },1000);

            }else {
                adapter = new WalletAdapter2(getActivity(), this, ((DashBoardActivity) getActivity()).wallets);
            }
            ((DashBoardActivity)getActivity()).cardAdapter = (WalletAdapter2) adapter;

		}
		// With any other host type, the adapter is whatever refreshAdapter set before.
		recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

	}

    @Override
    public void onPositiveClickAt(int position, int requestCode) {

    }

    @Override
    public void onShadowCreditClick(View view, int position) {
        // Only the shadow credit text opens the explanation dialog, with request code 11.
        if(view.getId() == R.id.text_shadow_credit){
            new ActionDialog(getContext(),this,11, getString(R.string.action_okay_got_it),null, getString(R.string.title_dialog_shadow_credit), getString(R.string.text_dialog_shadow_credit), true);
        }
    }

    @Override
    public void onPositiveClick(int requestCode) {

    }

    @Override
    public void onNegativeClick(int requestCode) {

    }


    @Override
    public void onRefresh() {
        if(getActivity() != null) {
            if(getActivity() instanceof DashBoardActivity) {
                ((DashBoardActivity) getActivity()).startSyncTask();
                ((DashBoardActivity) getActivity()).startFetchTask();
            }
            else
                swipeRefresh.setRefreshing(false);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.aa_fragment_wallet, container, false);
        ArrayList<WalletModel> wallets = null;
        if (getActivity() instanceof DashBoardActivity)
            wallets = ((DashBoardActivity) getActivity()).wallets;
        
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setOnRefreshListener(this);
        // Posted so the first refresh starts after the view is attached, with the spinner shown.
        swipeRefresh.post(new Runnable() {
            public void run() {
                swipeRefresh.setRefreshing(true);
                onRefresh();
            }
        });

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_wallet);
        // Lets the list skip relayout of its own size when its contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new LastItemMarginDecoration());
        
        walletGroup = v.findViewById(R.id.layout_wallet_group);
       
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(WalletFragment.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

}
