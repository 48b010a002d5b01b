/*
 * Shows a list of container items, each row being a radio button, a title line and key-value lines
 * split between an always-visible block and a block that expands on demand. Rows are bound from
 * the shared models list, whose selected and expanded flags decide how every row is drawn. Clicks
 * change those flags and then call notifyDataSetChanged, so all rows redraw from the models.
 * Selection is single: choosing a row clears the flag on every other model before the position is
 * reported to the hosting activity.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.ContainerItemModel;

import java.util.ArrayList;

public class ContainerItemsAdapter extends RecyclerView.Adapter {

    Activity activity;
    ArrayList<ContainerItemModel> models;
    ContainerSelectListener listener;


    public ContainerItemsAdapter(Activity activity, ArrayList<ContainerItemModel> models) {
        this.activity = activity;
        this.models = models;
        // The cast throws ClassCastException at construction if the activity does not implement
        // ContainerSelectListener.
        this.listener = (ContainerSelectListener) activity;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView only reuses a holder for the same
        // position.
        return position;
    }

    @NonNull
    @Override
    public ContainerItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View constructionView = layoutInflater.inflate(R.layout.item_contrainer, parent, false);
        return new ContainerItemViewHolder(constructionView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        ContainerItemViewHolder ourViewHolder = (ContainerItemViewHolder) holder;
        ContainerItemModel model = models.get(i);
        if (model.isSelected()) {
            ourViewHolder.radio.setChecked(true);
        } else {
            ourViewHolder.radio.setChecked(false);
        }
        // Both blocks are emptied first because a reused holder still holds the detail TextViews
        // added on its last bind, which would otherwise be added again.
        ourViewHolder.visibleItems.removeAllViews();
        ourViewHolder.expandableItems.removeAllViews();
        for (int j = 0; j < model.getValues().size(); j++) {
            String name = model.getValues().get(j).getName();
            String value = model.getValues().get(j).getValue();
            // A null value leaves just the name; for example, name "Size" with value "10" gives
            // "Size : 10".
            String keyValue = name + (value != null ? " : " + value:"");
            // Index 0 becomes the title, indices 1 to 4 go to the visible block, and index 5
            // onward goes to the expandable block; seven values give one title, four visible lines
            // and two hidden ones.
            if (j == 0) {
                ourViewHolder.alias.setText(keyValue);
            } else {
                if (j <= 4) {
                    TextView details = new TextView(activity);
                    details.setPadding(0, 10, 0, 0);
                    details.setText(keyValue);
                    ourViewHolder.visibleItems.addView(details);
                } else {
                    TextView details = new TextView(activity);
                    details.setPadding(0, 10, 0, 0);
                    details.setText(keyValue);
                    ourViewHolder.expandableItems.addView(details);
                }
            }

        }
        // The expandable block is shown or hidden from the model's flag on every bind, and the
        // icon is switched to match.
        if (model.isExpanded()) {
            ourViewHolder.expandableItems.setVisibility(View.VISIBLE);
            ourViewHolder.expandIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.less));
        } else {
            ourViewHolder.expandableItems.setVisibility(View.GONE);
            ourViewHolder.expandIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.expand_down));

        }


    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    public class ContainerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout visibleItems;
        LinearLayout expandableItems;
        RadioButton radio;
        LinearLayout expandContainer;
        TextView alias;
        ImageView expandIcon;

        public ContainerItemViewHolder(@NonNull View itemView) {
            super(itemView);
            visibleItems = (LinearLayout) itemView.findViewById(R.id.ll_visible_items);
            expandableItems = (LinearLayout) itemView.findViewById(R.id.ll_expandable_items);
            radio = (RadioButton) itemView.findViewById(R.id.text_container_item_name);
            alias = (TextView) itemView.findViewById(R.id.text_alias);
            expandIcon = (ImageView) itemView.findViewById(R.id.expand);
            expandContainer = (LinearLayout) itemView.findViewById(R.id.ll_expand);
            expandContainer.setOnClickListener(this);
            radio.setOnClickListener(this);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // Only the expand strip toggles expansion; clicks on the radio or anywhere else on the
            // row fall to the selection branch.
            if (view.getId() == R.id.ll_expand) {
                models.get(getLayoutPosition()).setExpanded(!models.get(getLayoutPosition()).isExpanded());
                notifyDataSetChanged();
            } else {
                // Clearing every model before setting this one keeps at most one selected, and the
                // full rebind unchecks the radio of the row selected before.
                for (int i = 0; i < models.size(); i++) {
                    models.get(i).setSelected(false);
                }
                models.get(getLayoutPosition()).setSelected(true);
                notifyDataSetChanged();
                // The listener is told only after the models are updated and a rebind is
                // requested, and it receives the position the row had at the last layout.
                listener.onItemSelected(getLayoutPosition());
            }

        }
    }

    public interface ContainerSelectListener {
        void onItemSelected(int position);
    }
}
