/*
 * Shows allowance categories in a RecyclerView with one header row above them. setCategories
 * rebuilds the flat items list with an EmptyDelegationStub at index 0 and one
 * AllowanceCategoryHolder per category. getItemViewType turns holder entries into type 1 and
 * anything else into type 0. onCreateViewHolder picks the item or header holder from that type,
 * and onBindViewHolder fills only item rows. A null or empty category list leaves items empty, so
 * the header is hidden as well.
 */
package com.melrodex.android.v2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.databinding.AllowanceCategoryBindingBase;
import com.melrodex.models.AllowanceCategoryDetails;

import java.util.ArrayList;
import java.util.List;

public class AllowanceOverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Mixed element types; the class of each entry decides the row type at its position.
     */
    private List<Object> items = new ArrayList<>();

    public void setCategories(List<AllowanceCategoryDetails> categories) {
        items.clear();

        if (categories != null && categories.size() != 0) {
            // Header row comes first, then one row per category
            items.add(new EmptyDelegationStub());
            for (AllowanceCategoryDetails details : categories) {
                items.add(new AllowanceCategoryHolder(details));
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With two categories items is [stub, holder, holder], so positions 0, 1 and 2 give types
        // 0, 1 and 1.
        return items.get(position) instanceof AllowanceCategoryHolder ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header has no data to bind. The cast holds because only type 1 creates an
        // AllowanceItemViewHolder, and type 1 only comes from AllowanceCategoryHolder entries.
        if (holder instanceof AllowanceItemViewHolder)
            ((AllowanceItemViewHolder)holder).bind((AllowanceCategoryHolder)items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType != 0 ? AllowanceItemViewHolder.create(parent) : AllowanceHeaderViewHolder.create(parent);
    }

    private static class AllowanceHeaderViewHolder extends RecyclerView.ViewHolder {
        private AllowanceHeaderViewHolder(View itemView) {
            super(itemView);
        }

        private static AllowanceHeaderViewHolder create(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.allowance_overview_recycler_header, parent, false);
            return new AllowanceHeaderViewHolder(view);
        }
    }

    private static class AllowanceItemViewHolder extends RecyclerView.ViewHolder {
        AllowanceCategoryBindingBase binding;

        private AllowanceItemViewHolder(AllowanceCategoryBindingBase binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        private void bind(AllowanceCategoryHolder holder) {
            binding.setCategory(holder.details);
            // Applies the new category now rather than on the next frame, so a recycled row never
            // shows the previous category.
            binding.executePendingBindings();
        }

        private static AllowanceItemViewHolder create(ViewGroup parent) {
            AllowanceCategoryBindingBase binding =
                    DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.allowance_overview_single_item, parent, false);
            return new AllowanceItemViewHolder(binding);
        }
    }
}
