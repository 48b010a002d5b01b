/*
 * Feeds a RecyclerView with one header row followed by one row per bill, each backed by a
 * data-binding layout. submitList rebuilds the row list, getItemViewType maps each row kind to
 * type 1 for the header or 2 for a bill, and onCreateViewHolder inflates the matching layout for
 * that type. onBindViewHolder then passes the listener, plus either the bill or the trip details,
 * into the binding. The editable flag is applied only when a header holder is created, and the
 * trip details are read only when the header is bound.
 */
package com.melrodex.android.v2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.databinding.AttachmentItemBaseBinding;
import com.melrodex.android.v2.databinding.BillImageBaseBinding;
import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.models.BillModel;

import java.util.ArrayList;
import java.util.List;

public class BillListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed to AttachFileViewHolder.create, where it decides once, at inflation, whether the
     * header's attachment view is visible or gone.
     */
    private boolean editable;

    /**
     * Does not notify the adapter, so the header shows the new details only when it is next bound,
     * for example after submitList.
     */
    public void setTripDetails(AllowanceTripDetails tripDetails) {
        this.tripDetails = tripDetails;
    }

    private AllowanceTripDetails tripDetails;

    public interface BillActionListener {
        void onBillClicked(BillModel bill);

        void onTripDetailsClicked(AllowanceTripDetails details);
    }

    private BillActionListener listener;
    /**
     * Empty until submitList runs, so the count is 0; after that, position 0 is the header and
     * bill k sits at position k + 1.
     */
    private List<BillListItem> items = new ArrayList<>();

    public BillListAdapter(BillActionListener listener, boolean editable) {
        this.listener = listener;
        this.editable = editable;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the whole list: it clears it, adds the header, then adds one BillItem per model in
     * order. Three bills give four rows. A null list leaves only the header. notifyDataSetChanged
     * is used because every position may have changed.
     */
    public void submitList(List<BillModel> models) {
        items.clear();
        items.add(new BillListItem.HeaderItem());
        if (models != null) {
            for (BillModel model : models) {
                items.add(new BillListItem.BillItem(model));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        BillListItem item = items.get(position);
        // These numbers must match the ones onCreateViewHolder checks: 2 for a bill, 1 for the
        // header.
        if (item instanceof BillListItem.BillItem) return 2;
        if (item instanceof BillListItem.HeaderItem) return 1;
        throw new RuntimeException("ItemView not created for this instance: " + item);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class. The cast to BillItem holds because an
        // AttachedFileViewHolder is created only for type 2, and only BillItem rows return type 2.
        if (holder instanceof AttachedFileViewHolder) {
            BillListItem item = items.get(position);
            ((AttachedFileViewHolder) holder).bind((BillListItem.BillItem) item, listener);
            return;
        }
        if (holder instanceof AttachFileViewHolder) {
            ((AttachFileViewHolder) holder).bind(listener, tripDetails);
            return;
        }
        throw new RuntimeException("ViewHolder not created for this: " + holder);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 2) return AttachedFileViewHolder.create(parent);
        if (viewType == 1) return AttachFileViewHolder.create(parent, editable);
        throw new RuntimeException("ViewHolder not created for this viewType: " + viewType);
    }

    /**
     * Marker type that lets the header and the bills share one list.
     */
    private interface BillListItem {
        class HeaderItem implements BillListItem {
        }

        class BillItem implements BillListItem {
            private BillModel bill;

            private BillItem(BillModel bill) {
                this.bill = bill;
            }
        }
    }

    private static class AttachedFileViewHolder extends RecyclerView.ViewHolder {
        private BillImageBaseBinding binding;

        private AttachedFileViewHolder(BillImageBaseBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        private void bind(BillListItem.BillItem item, BillActionListener listener) {
            binding.setBill(item.bill);
            binding.setPresenter(listener);
            // Applies the new values now rather than on the next frame, so a recycled row does not
            // briefly show the previous bill.
            binding.executePendingBindings();
        }

        private static AttachedFileViewHolder create(ViewGroup parent) {
            BillImageBaseBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                    R.layout.attached_file_layout, parent, false);
            return new AttachedFileViewHolder(binding);
        }
    }

    private static class AttachFileViewHolder extends RecyclerView.ViewHolder {
        private AttachmentItemBaseBinding binding;

        public AttachFileViewHolder(AttachmentItemBaseBinding attachmentItemBaseBinding) {
            super(attachmentItemBaseBinding.getRoot());
            this.binding = attachmentItemBaseBinding;
        }

        private void bind(BillActionListener listener, AllowanceTripDetails tripDetails) {
            binding.setPresenter(listener);
            binding.setDetails(tripDetails);
            binding.executePendingBindings();
        }

        private static AttachFileViewHolder create(ViewGroup parent, boolean editable) {
            AttachmentItemBaseBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                    R.layout.attach_file_layout, parent, false);
            // The visibility is fixed when the holder is inflated and is not changed again at bind
            // time.
            if (editable) binding.attachmentView.setVisibility(View.VISIBLE);
            else binding.attachmentView.setVisibility(View.GONE);
            return new AttachFileViewHolder(binding);
        }
    }
}
