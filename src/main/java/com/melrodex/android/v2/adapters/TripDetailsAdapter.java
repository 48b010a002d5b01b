/*
 * Shows one title row followed by one row per allowance trip, using a data-bound string layout for
 * the title and a data-bound trip layout that holds its own horizontal bill list. Nothing appears
 * until setTrips is called, and a null or empty list shows nothing, not even the title. View type
 * 1 marks the title and 2 marks a trip. onCreateViewHolder reads the screen config to show or hide
 * the trip's menu icon and to set up each row's bill adapter. The TripActionListener is bound as
 * the layout handler and also receives the edit and delete picks from the row menu.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.databinding.AllowanceTripBindingBase;
import com.melrodex.android.v2.databinding.StringValueBinding;
import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.models.DATripDetailsScreenConfig;

import java.util.ArrayList;
import java.util.List;

public class TripDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Mixes TextHolder (title) and AllowanceTripHolder (trip) entries. The entry's class decides
     * its view type and which holder binds it.
     */
    private List<Object> items;
    private String headerTitle;
    private BillListAdapter.BillActionListener itemActions;
    /**
     * Read in onCreateViewHolder, so it must be non-null by the time the first trip row is
     * created.
     */
    private DATripDetailsScreenConfig screenConfig;
    private TripActionListener actionListener;


    public TripDetailsAdapter(String headerTitle, TripActionListener actionListener,
                              BillListAdapter.BillActionListener itemActions,
                              DATripDetailsScreenConfig screenConfig) {

        this.headerTitle = headerTitle;
        this.items = new ArrayList<>();
        this.actionListener = actionListener;
        this.itemActions = itemActions;
        this.screenConfig = screenConfig;
    }

    /**
     * Rebuilds the list from scratch. For example, 3 trips give 4 items with the title at position
     * 0, while null or an empty list leaves 0 items.
     */
    public void setTrips(List<AllowanceTripDetails> trips) {
        this.items.clear();
        if (trips != null && trips.size() != 0) {

            this.items.add(new TextHolder(headerTitle));

            for (AllowanceTripDetails details : trips) {
                this.items.add(new AllowanceTripHolder(details));
            }
        }
        // A full refresh, since the list is cleared and refilled rather than changed item by item.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        // These codes must match the viewType == 1 check in onCreateViewHolder.
        return item instanceof TextHolder ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Chooses the binding by holder class; any other holder is cast as the title holder and
        // given a TextHolder.
        if (holder instanceof TripDetailsViewHolder) {
            ((TripDetailsViewHolder) holder).bindItem((AllowanceTripHolder) items.get(position), actionListener);
        } else {

            ((TripHeaderViewHolder) holder).bindHeader((TextHolder) items.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == 1) {
            return TripHeaderViewHolder.createHeader(parent);
        }

        // The flags are read when each holder is created, so holders that already exist keep the
        // config they were built with.
        return TripDetailsViewHolder.createViewHolder(parent,
                itemActions,
                screenConfig.isTripEditOrDeleteCta(),
                screenConfig.isAttachmentCta());
    }

    /**
     * Owns one binding, one popup menu and one bill adapter, all made once per holder in
     * createViewHolder and reused on every bind.
     */
    public static class TripDetailsViewHolder extends RecyclerView.ViewHolder {
        private AllowanceTripBindingBase binding;
        private PopupMenu menu;
        private BillListAdapter rowAdapter;


        /**
         * Private, so holders are built only through createViewHolder. The bill list is wired once
         * here rather than on each bind.
         */
        private TripDetailsViewHolder(@NonNull AllowanceTripBindingBase binding, PopupMenu menu, BillListAdapter rowAdapter) {
            super(binding.getRoot());
            this.binding = binding;
            this.menu = menu;
            this.rowAdapter = rowAdapter;
            setupList();

        }


        /**
         * The icon and menu listeners are set again on every bind so they capture the current
         * trip, since the holder and its menu are reused across trips.
         */
        private void bindItem(AllowanceTripHolder details, TripActionListener listener) {
            binding.setTrip(details.tripDetails);
            binding.setHandler(listener);
            // Applies the trip and handler right away instead of on the next frame, so the row
            // shows the new trip before it is laid out.
            binding.executePendingBindings();

            binding.iconView.setOnClickListener(v -> {
                menu.show();
            });

            // Handles every menu item: the edit id goes to onEditClick, the delete id goes to
            // onDeleteClick, and any other id does nothing.
            menu.setOnMenuItemClickListener(item -> {
                int id = item.getItemId();

                if (id == R.id.action_edit_request) {
                    listener.onEditClick(details.tripDetails);
                } else if (id == R.id.delete) {
                    listener.onDeleteClick(details.tripDetails);
                }
                return true;
            });


        }

        /**
         * Inflates the trip layout, sets the icon's visibility from editOrDelete and builds the
         * popup from da_trip_action_menu. A hidden icon leaves no way to open the menu. The bill
         * adapter receives the negated attachment flag.
         */
        private static TripDetailsViewHolder createViewHolder(ViewGroup group,
                                                              BillListAdapter.BillActionListener itemActions,
                                                              boolean editOrDelete,
                                                              boolean attachment) {
            AllowanceTripBindingBase binding = DataBindingUtil.inflate(LayoutInflater.from(group.getContext()),
                    R.layout.allowance_single_trip_details, group, false);
            if (editOrDelete){
                binding.iconView.setVisibility(View.VISIBLE);
            }
            else {
                binding.iconView.setVisibility(View.GONE);
            }
            // Anchored to the icon so the popup opens beside it.
            PopupMenu menu = new PopupMenu(group.getContext(), binding.iconView);
            menu.getMenuInflater().inflate(R.menu.da_trip_action_menu, menu.getMenu());
            BillListAdapter rowAdapter = new BillListAdapter(itemActions, !attachment);

            return new TripDetailsViewHolder(binding, menu, rowAdapter);
        }

        /**
         * Gives the nested bill list its adapter and a horizontal LinearLayoutManager built from
         * the row's context.
         */
        private void setupList() {
            binding.headerBinding.billsList.setAdapter(rowAdapter);
            Context context = binding.getRoot().getContext();
            LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            binding.headerBinding.billsList.setLayoutManager(manager);
        }

    }

    public static class TripHeaderViewHolder extends RecyclerView.ViewHolder {
        StringValueBinding binding;

        private TripHeaderViewHolder(StringValueBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * Sets the title string and applies it at once.
         */
        private void bindHeader(TextHolder headerText) {
            this.binding.setValue(headerText.text);
            binding.executePendingBindings();
        }

        private static TripHeaderViewHolder createHeader(ViewGroup parent) {
            StringValueBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                    R.layout.da_trip_details_recycler_header, parent, false);
            return new TripHeaderViewHolder(binding);
        }


    }

    /**
     * This adapter calls onEditClick and onDeleteClick directly; the whole listener is also handed
     * to each trip binding as its handler.
     */
    public interface TripActionListener {
        void onAttachClick(AllowanceTripDetails allowanceTripDetails);

        void onEditClick(AllowanceTripDetails allowanceTripDetails);

        void onCopyClick(AllowanceTripDetails allowanceTripDetails);

        void onDeleteClick(AllowanceTripDetails allowanceTripDetails);

        void onSubmitClick(AllowanceTripDetails allowanceTripDetails);

        void onApproveClick(AllowanceTripDetails allowanceTripDetails);

        void onOpenDetails(AllowanceTripDetails allowanceTripDetails);

        void onShareClick(AllowanceTripDetails allowanceTripDetails);

        void onFromCityClick(AllowanceTripDetails allowanceTripDetails);

        void onDepTimeClick(AllowanceTripDetails allowanceTripDetails);
    }
}
