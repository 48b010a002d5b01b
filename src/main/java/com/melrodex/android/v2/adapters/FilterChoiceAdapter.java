/*
 * Lists the choices of one filter field, as checkboxes when the field's behaviour is multiselect
 * and as radio buttons otherwise. Selection lives in each choice's selected flag, and changes are
 * reported through SaveCallback.onSaved with the field id, choice id and new state. After each tap
 * the whole list is rebound through a Runnable posted to the RecyclerView stored by
 * onAttachedToRecyclerView, so the adapter must be attached before any choice is tapped.
 */
package com.melrodex.android.v2.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.SaveCallback;

import com.melrodex.android.v2.R;
import com.melrodex.models.FilterFieldModel;

public class FilterChoiceAdapter extends RecyclerView.Adapter<FilterChoiceAdapter.ChoiceHolder>
{
	public static boolean selectionEnabled;
	SaveCallback listener;
	FilterFieldModel fieldModel;
	
	RecyclerView recyclerView;
	
	public FilterChoiceAdapter(SaveCallback listener, FilterFieldModel fieldModel)
	{
		this.fieldModel = fieldModel;
		this.listener = listener;
		// Stable ids are off, so each notifyDataSetChanged rebinds rows by position.
		setHasStableIds(false);
	}
	
	/**
	 * Single-select fields report each choice they deselect through onSaved. Multiselect fields
	 * clear every flag without per-choice reports and make one onError call for the field.
	 */
	public void clearSelections(){
		if(!fieldModel.getBehaviour().equalsIgnoreCase("multiselect"))
			for (int i = 0; i < fieldModel.getFieldsList().size(); i++){
				if(((FilterFieldModel.Fields) fieldModel.getFieldsList().get(i)).isSelected()){
					((FilterFieldModel.Fields) fieldModel.getFieldsList().get(i)).setSelected(false);
					listener.onSaved(fieldModel.getId(), ((FilterFieldModel.Fields) fieldModel.getFieldsList().get(i)).getId(), false);
				}
			}
		else {
			for (int i = 0; i < fieldModel.getFieldsList().size(); i++){
				((FilterFieldModel.Fields) fieldModel.getFieldsList().get(i)).setSelected(false);
			}
			listener.onError(fieldModel.getId());
		}
		
		notifyDataSetChanged();
	}
	
	public class ChoiceHolder extends RecyclerView.ViewHolder
	{
		public ChoiceHolder(View itemView)
		{
			super(itemView);
		}
	}
	
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		super.onAttachedToRecyclerView(recyclerView);
		this.recyclerView = recyclerView;
	}
	
	public class CheckableChoiceHolder extends ChoiceHolder
	{
		TextView nameText;
		CheckBox checkBox;
		RadioButton radioButton;
		
		public CheckableChoiceHolder(View itemView)
		{
			super(itemView);

			nameText = (TextView) itemView.findViewById(R.id.tv_choice_name);
			
			checkBox = (CheckBox)itemView.findViewById(R.id.cb_filter_dd_choice);
			radioButton = (RadioButton)itemView.findViewById(R.id.rb_filter_dd_choice);
		}
	}
	
	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}
	
	@Override
	public int getItemCount()
	{
		return fieldModel.getFieldsList().size();
	}
	
	@Override
	public ChoiceHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.layout_filter_dd_choice, parent, false);
		return new CheckableChoiceHolder(view);
	}
	
	@Override
	public void onBindViewHolder(ChoiceHolder holder, final int position)
	{
		// Holders are kept out of the recycle pool while this flag is false, so a bound row is not
		// handed to another position.
		holder.setIsRecyclable(false);

		if(holder instanceof CheckableChoiceHolder) {
			final CheckableChoiceHolder checkableChoiceHolder = (CheckableChoiceHolder)holder;
			final FilterFieldModel.Fields field = (FilterFieldModel.Fields) fieldModel.getFieldsList().get(position);
			
			// Listeners are removed before setChecked restores the stored state, so rebinding does
			// not fire them and report the same choice again.
			checkableChoiceHolder.checkBox.setOnCheckedChangeListener(null);
			checkableChoiceHolder.radioButton.setOnCheckedChangeListener(null);
			
			// The radio listener reads the row's position back from this tag.
			checkableChoiceHolder.radioButton.setTag(position);
			
			if(fieldModel.getBehaviour().equalsIgnoreCase("multiselect")){
				checkableChoiceHolder.checkBox.setVisibility(View.VISIBLE);
				checkableChoiceHolder.radioButton.setVisibility(View.GONE);
				checkableChoiceHolder.checkBox.setChecked(field.isSelected());
			}
			else {
				checkableChoiceHolder.checkBox.setVisibility(View.GONE);
				checkableChoiceHolder.radioButton.setVisibility(View.VISIBLE);
				checkableChoiceHolder.radioButton.setChecked(field.isSelected());
			}
			
			checkableChoiceHolder.nameText.setText(field.getName());
			checkableChoiceHolder.checkBox.setText(field.getName());
			// The checkbox carries the name with zero text size, so only nameText shows it.
			checkableChoiceHolder.checkBox.setTextSize(0);
			
			if(field.isSelected())
				checkableChoiceHolder.nameText.setTypeface(null, Typeface.BOLD);
			else checkableChoiceHolder.nameText.setTypeface(null, Typeface.NORMAL);
			
			
			checkableChoiceHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					field.setSelected(isChecked);
					
					listener.onSaved(fieldModel.getId(), ((FilterFieldModel.Fields) fieldModel.getFieldsList().get(position)).getId(), isChecked);
					
					// Posting defers notifyDataSetChanged until after this callback returns,
					// instead of rebinding from inside it.
					recyclerView.post(new Runnable()
					{
						@Override
						public void run()
						{
							notifyDataSetChanged();
						}
					});
				}
			});
			checkableChoiceHolder.radioButton.setOnCheckedChangeListener((button, checked) -> {
				// Example: with three choices, tapping the one tagged 2 clears flags 0 and 1 and
				// sets flag 2. Only choice 2 is reported; the cleared choices get no onSaved call.
				int non_selected_pos = (int) checkableChoiceHolder.radioButton.getTag();

				// only the tapped choice stays selected
				for (int i = 0; i < fieldModel.getFieldsList().size(); i++) {
					FilterFieldModel.Fields temp_field = (FilterFieldModel.Fields) fieldModel.getFieldsList().get(i);
					if (i != non_selected_pos) {
						temp_field.setSelected(false);
					} else {
						temp_field.setSelected(true);
					}
				}

				listener.onSaved(fieldModel.getId(), ((FilterFieldModel.Fields) fieldModel
										 .getFieldsList()
										 .get(non_selected_pos))
										 .getId(), checked);

				recyclerView.post(() -> notifyDataSetChanged());
			});
		}
	}
}
