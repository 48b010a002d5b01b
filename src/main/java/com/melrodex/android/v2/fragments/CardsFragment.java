/*
 * Shows the application's card list in a vertical list, with a placeholder layout when there are
 * no cards. Both onCreateView and loadAdapter build a new CardListAdapter over that list and hand
 * it to the host. A UserActivity keeps it in its own field; under a DashBoardActivity the parent
 * fragment, cast to ProfileFragment, keeps it. loadAdapter reuses the list and placeholder views
 * found in onCreateView, so it must run after the view exists.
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

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.UserActivity;
import com.melrodex.android.v2.adapters.CardListAdapter;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.utils.UiUtils;

public class CardsFragment extends Fragment {

    private EmptySupportRecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Set by each newInstance call to the fragment it returns, so it points at the most recently
     * created one.
     */
    public static CardsFragment lastInstance;
    public RecyclerView.Adapter adapter;
    LinearLayout emptyView;

    public static CardsFragment newInstance() {
        lastInstance = new CardsFragment();
        return lastInstance;
    }

    /**
     * Rebuilds the adapter so the list reflects the current card list. It then sets the
     * placeholder from the new item count: visible for zero cards, gone otherwise.
     */
    public void loadAdapter() {

        if (getActivity() instanceof UserActivity) {
            try {
                adapter = new CardListAdapter(getActivity(), ((MelrodexApplication) getActivity().getApplication()).getCardList());
                ((UserActivity) getActivity()).cardAdapter = (CardListAdapter) adapter;
            } catch (Exception ignored) {

            }
        } else if (getActivity() instanceof DashBoardActivity) {
            try {
                // The adapter is assigned before the parent cast. If the parent is not a
                // ProfileFragment, the cast fails inside the try, and the new adapter is still
                // attached below but not registered with the parent.
                adapter = new CardListAdapter(getActivity(), ((MelrodexApplication) getActivity().getApplication()).getCardList());
                ((ProfileFragment) getParentFragment()).cardAdapter = (CardListAdapter) adapter;
            } catch (Exception ignored) {

            }
        }

        recyclerView.setAdapter(adapter);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cards, container, false);

        recyclerView = (EmptySupportRecyclerView) view.findViewById(R.id.recycler_wallet);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        emptyView = (LinearLayout) view.findViewById(R.id.ll_empty);

        if (getActivity() instanceof UserActivity) {
            try {
                adapter = new CardListAdapter(getActivity(), ((MelrodexApplication) getActivity().getApplication()).getCardList());
                ((UserActivity) getActivity()).cardAdapter = (CardListAdapter) adapter;
            } catch (Exception ignored) {

            }
        } else if (getActivity() instanceof DashBoardActivity) {
            try {
                adapter = new CardListAdapter(getActivity(), ((MelrodexApplication) getActivity().getApplication()).getCardList());
                ((ProfileFragment) getParentFragment()).cardAdapter = (CardListAdapter) adapter;
            } catch (Exception ignored) {

            }
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(emptyView);
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }


        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(CardsFragment.class.getSimpleName());
    }
}
