/*
 * Shows the choices of one filter field as checkboxes and keeps their selected flags in the
 * field's JSON values. Each choice is a JSON object with key, name and selected. Binding copies
 * these into the row and attaches a listener that updates selected in choices. The listener then
 * reports the change through UpdateCallback.onUpdated with the field id, the choice key and the
 * new state. A field of type multi_select_dropdown allows any number of checks. Any other type
 * acts as single-select and clears every choice before marking the tapped one.
 */
package com.melrodex.android.v2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.FilterFieldModel;

import app.callbacks.UpdateCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterChoiceAdapter2 extends RecyclerView.Adapter<FilterChoiceAdapter2.ChoiceBaseViewHolder>
{
    /**
     * The array returned by filterField.getValues(), held by reference, so the selected flags
     * written here land in that array.
     */
    JSONArray choices;
    FilterFieldModel filterField;
    UpdateCallback filterListener;

    public FilterChoiceAdapter2(UpdateCallback listener, FilterFieldModel filterField)
    {
        this.filterField = filterField;
        this.filterListener = listener;
        choices = filterField.getValues();
        setHasStableIds(false);
    }

    /**
     * Sets selected on every entry whose key matches, so duplicate keys are all updated. An entry
     * that fails to read is skipped silently.
     */
    private void setChoiceSelected(String key, boolean isSelected)
    {
        for (int i = 0; i < choices.length(); i++)
        {
            try
            {
                if (choices.getJSONObject(i).getString("key").equals(key))
                {
                    choices.getJSONObject(i).put("selected", isSelected);
                }
            } catch (JSONException e)
            {

            }
        }
    }

    @Override
    public ChoiceBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_filter_dd_choice, parent, false);
        return new ChoiceViewHolder(view);
    }

    public int getItemCount()
    {
        return 0;
    }

    /**
     * Every row uses the one ChoiceViewHolder layout.
     */
    public int getItemViewType(int position)
    {
        return 0;
    }

    @Override
    public void onBindViewHolder(ChoiceBaseViewHolder holder, int position)
    {
        holder.setIsRecyclable(false);
        if (holder instanceof ChoiceViewHolder)
        {
            final ChoiceViewHolder choiceViewHolder = (ChoiceViewHolder) holder;
            try
            {
                final JSONObject choice = choices.getJSONObject(position);
                // The old listener is removed before setChecked, so restoring the saved state does
                // not fire a change callback for whatever choice the row showed before.
                choiceViewHolder.checkBox.setOnCheckedChangeListener(null);
                choiceViewHolder.nameText.setText(choice.getString("name"));
                choiceViewHolder.checkBox.setText(choice.getString("name"));
                // A text size of 0 hides the checkbox's own label, and nameText shows the name
                // instead.
                choiceViewHolder.checkBox.setTextSize(0.0f);
                // If name, key or selected is missing, the JSONException ends binding at that call
                // and the row is left with no change listener.
                choiceViewHolder.checkBox.setChecked(choice.getBoolean("selected"));
                choiceViewHolder.checkBox.setTag(choice.getString("key"));
                choiceViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
                    {
                        // Single-select example: with A selected, checking B clears A and B and
                        // then marks B, and unchecking B leaves nothing selected.
                        // notifyDataSetChanged redraws the other rows so that A's box turns off.
                        if (!filterField.getType().equalsIgnoreCase("multi_select_dropdown"))
                        {
                            for (int i=0; i<choices.length(); i++)
                            {
                                try
                                {
                                    choices.getJSONObject(i).put("selected", false);
                                } catch (JSONException e)
                                {

                                }
                            }
                            if (checked)
                            {
                                try
                                {
                                    setChoiceSelected(choice.getString("key"), checked);
                                } catch (JSONException e)
                                {

                                }
                            }
                            notifyDataSetChanged();
                            try
                            {
                                // The callback receives the checked value, so false reports an
                                // uncheck even in single-select mode.
                                filterListener.onUpdated(filterField.getId(), choice.getString("key"), checked);
                            } catch (JSONException e)
                            {

                            }
                        } else
                        {
                            // Multi-select changes only this key and needs no refresh, because the
                            // tapped box already shows its new state.
                            try
                            {
                                setChoiceSelected(choice.getString("key"), checked);
                                filterListener.onUpdated(filterField.getId(), choice.getString("key"), checked);
                            } catch (JSONException e)
                            {

                            }
                        }
                    }
                });
            } catch (JSONException e)
            {
            }
        }
    }

    public class ChoiceBaseViewHolder extends RecyclerView.ViewHolder
    {
        public ChoiceBaseViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    public class ChoiceViewHolder extends ChoiceBaseViewHolder
    {
        TextView nameText;
        CheckBox checkBox;

        public ChoiceViewHolder(View itemView)
        {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_choice_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_filter_dd_choice);
        }
    }
}
