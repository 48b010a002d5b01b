/*
 * Base RecyclerView adapter that inflates every row through data binding and hands binding and
 * clicks to subclass hooks. The value a subclass returns from getLayoutType becomes the view type
 * and then the layout resource inflated for it. On each bind the subclass receives the binding
 * first, then the holder sets the item and flushes it. A tap on a row's root reports the holder's
 * layout position back to the subclass.
 */
package com.melrodex.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BindingAdapter extends RecyclerView.Adapter<BindingAdapter.BindingViewHolder> {

    protected abstract int getLayoutType(int position);

    protected abstract Object getItem(int position);

    protected abstract void onItemClick(View view, int position);

    protected abstract void onViewHolderCreated(View view);

    protected abstract void bindItem(ViewDataBinding binding);

    @Override
    public int getItemViewType(int position) {
        // Returning the layout id here lets onCreateViewHolder pass viewType straight to the
        // inflater.
        return getLayoutType(position);
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        bindItem(holder.binding);
        holder.bind(getItem(position));
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewDataBinding binding = DataBindingUtil.inflate(
                LayoutInflater.from(parent.getContext()), viewType, parent, false);
        return new BindingViewHolder(binding);
    }


    public class BindingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ViewDataBinding binding;

        public BindingViewHolder(ViewDataBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            onViewHolderCreated(binding.getRoot());
            binding.getRoot().setOnClickListener(this);
        }

        public void bind(Object data) {
            // Variable id 28 receives the item, and executePendingBindings applies it now rather
            // than on the next frame.
            binding.setVariable(28, data);
            binding.executePendingBindings();
        }

        @Override
        public void onClick(View view) {
            onItemClick(view, getLayoutPosition());
        }
    }
}
