/*
 * Shows a single-choice list of strings in which the row at selectedPosition gets an accent text
 * style and a visible tick. The adapter only stores the selection. Clicks go to the
 * SelectTextListener, and the row shown as selected changes only after a new position is set and
 * rows are rebound. The listener also decides whether rows show a category icon looked up from
 * their own text.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

public class SelectTextAdapter extends RecyclerView.Adapter {

    ArrayList<String> items;
    Context context;
    SelectTextListener listener;
  /**
   * Defaults to 0, so the first row appears selected until setSelectedPosition is called.
   */
  int selectedPosition;
    public SelectTextAdapter(Context context, SelectTextListener listener, ArrayList<String> items) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @NonNull
    @Override
    public SelectTextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View constructionView = layoutInflater.inflate(R.layout.aa_layout_select_text_item, parent, false);
        return new SelectTextViewHolder(constructionView);
    }

    public void setSelectedPosition(int selectedPosition) {
        // No notify call is made here, so rows already on screen keep their old styling until they
        // are rebound.
        this.selectedPosition = selectedPosition;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        SelectTextViewHolder ourViewHolder = (SelectTextViewHolder) holder;
        String item = items.get(i);
        if (i == selectedPosition) {

            // Both branches set the style and the tick visibility, so a rebound row never keeps
            // the other state's look.
            ourViewHolder.text.setTextAppearance(context, R.style.accent_heading2);
            ourViewHolder.tick.setVisibility(View.VISIBLE);
        } else {
            ourViewHolder.text.setTextAppearance(context, R.style.normal_body_large);
            ourViewHolder.tick.setVisibility(View.INVISIBLE);
        }
        ourViewHolder.text.setText(item);
        // A null listener means no icon is shown; otherwise the icon resource comes from
        // UiUtils.getCategoryIcon using the row's text.
        if(listener!=null&& listener.shouldShowIcon()){
            ourViewHolder.icon.setVisibility(View.VISIBLE);
            ourViewHolder.icon.setImageResource(UiUtils.getCategoryIcon(item));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class SelectTextViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView tick;
        TextView text;
        ImageView icon;

        public SelectTextViewHolder(@NonNull View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text_tag);
            tick = (ImageView) itemView.findViewById(R.id.image_tick);
            icon=(ImageView) itemView.findViewById(R.id.iv_icon);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getAdapterPosition gives the row's current position in the data, and the clicked
                // view's id is passed as the long id argument.
                listener.onItemClick(view, getAdapterPosition(), view.getId());
            }
        }
    }

    public interface SelectTextListener {
        void onItemClick(View view, int position, long id);
        boolean shouldShowIcon();
    }
}
