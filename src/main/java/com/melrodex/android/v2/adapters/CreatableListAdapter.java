/*
 * Shows rows from a caller-chosen layout, with every label and every tap delegated to a
 * CreatableListener. The items list is used only for its size; the text of row n comes from
 * listener.getItemLabel(n), so the list and the listener must agree on positions. Tapping the
 * row's root layout or its favourite icon reports the holder's current layout position back to the
 * listener.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;

import java.util.ArrayList;

public class CreatableListAdapter extends RecyclerView.Adapter<CreatableListAdapter.BaseViewHolder> {

    Context context;
    int layoutId;
    ArrayList<?> items;
    CreatableListener listener;

    public CreatableListAdapter(Context context, CreatableListener listener, int layoutId, ArrayList<?> items) {
        this.context = context;
        this.listener = listener;
        this.layoutId = layoutId;
        this.items = items;
    }

    /**
     * Returning the position as the view type gives each position its own type, so a holder
     * created for one position is only ever rebound to that same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
       // onCreateViewHolder here only returns ItemViewHolder, so this check passes for every
       // holder it creates.
       if(holder instanceof ItemViewHolder){
           String label = listener.getItemLabel(position);
           ((ItemViewHolder) holder).titleView.setText(label);
       }
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false applies the parent's layout params while
        // leaving attachment to RecyclerView.
        View view = mInflater.inflate(layoutId, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ItemViewHolder extends BaseViewHolder {
        TextView titleView;
        RelativeLayout rootLayout;
        ImageView favIcon;
        /**
         * The layout given as layoutId must contain tv_create, rl_root and iv_fav; if rl_root or
         * iv_fav is missing, findViewById returns null and setting its click listener throws.
         */
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_create);
            rootLayout = itemView.findViewById(R.id.rl_root);
            favIcon = itemView.findViewById(R.id.iv_fav);
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so the listener gets the row's place in
                    // the current layout rather than its place when bound.
                    listener.onItemClicked(getLayoutPosition());
                }
            });

            favIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFavouriteClicked(getLayoutPosition());
                }
            });
        }
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Implemented by the owner of the data: it supplies each label by position and handles row and
     * favourite taps.
     */
    public interface CreatableListener {

        void onItemClicked(int position);

        String getItemLabel(int position);

        void onFavouriteClicked(int position);
    }
}
