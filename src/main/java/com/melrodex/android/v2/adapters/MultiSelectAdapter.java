/*
 * Renders a checkbox row for each MultiSelectModel and keeps each model's checked flag in step
 * with the user's taps. Rows are recycled through a holder stored in the view tag. On each bind,
 * the old change listener is dropped, the box is set from the model, and a new listener is
 * attached for that model. When the context implements ItemUpdateListener, it is told the item id
 * and new state on every change.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.appcompat.view.ContextThemeWrapper;

import com.melrodex.android.v2.R;
import com.melrodex.models.MultiSelectModel;

import app.callbacks.ItemUpdateListener;

import java.util.ArrayList;

public class MultiSelectAdapter extends ArrayAdapter<MultiSelectModel> {
    ArrayList<MultiSelectModel> items;
    LayoutInflater inflater;
    Context context;

    public MultiSelectAdapter(Context context, int resource, ArrayList<MultiSelectModel> items) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Cloning the inflater with a theme wrapper makes every row inflate with AppToolBarTheme
        // applied, whatever the context's own theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.AppToolBarTheme);
        inflater = inflater.cloneInContext(wrapper);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View view, @NonNull ViewGroup parent) {
        MultiSelectViewHolder holder;
        // A null view means there is no row to recycle, so one is inflated and its views are
        // stored in a holder on the tag; otherwise the holder is read back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_row_checkbox, parent, false);
            holder = new MultiSelectViewHolder();
            holder.text = (TextView) view.findViewById(R.id.txt_item);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            view.setTag(holder);

        } else {
            holder = (MultiSelectViewHolder) view.getTag();
        }

        final MultiSelectModel item = items.get(position);
        holder.text.setText(item.getValue());

        // a recycled row still holds the previous item's listener
        holder.checkBox.setOnCheckedChangeListener(null);
        // The state is set while no listener is attached, so binding a row is not reported as a
        // user change.
        holder.checkBox.setChecked(item.isChecked());
        holder.checkBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean input) {
                        // The model is updated before the context is notified, so a callback that
                        // reads the list already sees the new state.
                        item.setChecked(input);
                       if(context instanceof ItemUpdateListener)
                           ((ItemUpdateListener)context).onItemUpdated(item.getId() ,input);
                    }
                });

        return view;
    }

    private class MultiSelectViewHolder {
        private TextView text;

        private CheckBox checkBox;
    }
}
