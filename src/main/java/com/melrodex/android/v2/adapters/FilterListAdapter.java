/*
 * Shows a list of filter fields and picks a row layout from each field's type: date range,
 * drop-down, text, or an empty row for any other type. Each bind shows the field's name, draws the
 * row whose position equals selectedIndex in bold on the accent background, and shows an applied
 * indicator when the field holds a value. Tapping a row's root view sends the field, parcelled in
 * a Bundle under "field", together with its type to the ResultCallback and moves selectedIndex to
 * that row. The adapter calls no notify method itself, so the new highlight appears only at the
 * next rebind. As a SaveCallback it passes saved values and errors straight on to the same
 * ResultCallback.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.FilterFieldModel;

import app.callbacks.ResultCallback;
import app.callbacks.SaveCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.BaseFilterViewHolder> implements SaveCallback {


  /**
   * Position of the highlighted row; taps and setSelectedIndex write it, and binding reads it.
   */
  public int selectedIndex = 0;
  ArrayList<FilterFieldModel> filterFields;
  ResultCallback listener;

  Activity activity;


  public FilterListAdapter(Activity activity, ArrayList<FilterFieldModel> fields, ResultCallback listener) {
    this.filterFields = fields;
    this.activity = activity;
    this.listener = listener;
    setHasStableIds(false);
  }

  /**
   * This only stores the index; the caller must refresh the rows before the new highlight is
   * drawn.
   */
  public void setSelectedIndex(int index) {
    selectedIndex = index;
  }


  @Override
  public void onSaved(String key, String value, boolean clear) {
    listener.onResult(key, value, clear);
  }

  @Override
  public void onError(String error) {
    listener.onError(error);
  }

  @Override
  public void onBindViewHolder(BaseFilterViewHolder holder, int position) {
    // Holders are marked non-recyclable, so one is never put back in the pool for another
    // position. A holder rebound in place keeps what its date inputs already hold, because those
    // inputs are filled only while empty.
    holder.setIsRecyclable(false);
    if (holder instanceof TypeFilterViewHolder) {
      TypeFilterViewHolder h2 = (TypeFilterViewHolder) holder;
      FilterFieldModel filter = filterFields.get(position);
      String selection = filter.getName();
      String choiceText;
      h2.titleText.setText(selection);
      choiceText = filter.getChoiceSearchText();
      // A text field counts as applied when its choice search text is non-empty.
      if (choiceText != null && !choiceText.isEmpty()) {
        h2.appliedIndicator.setVisibility(View.VISIBLE);
      } else {
        h2.appliedIndicator.setVisibility(View.GONE);

      }


      if (selectedIndex == position) {
        h2.titleText.setTypeface(null, Typeface.BOLD);
        h2.rootView.setBackgroundResource(R.color.accent_light);
      } else {
        h2.titleText.setTypeface(null, Typeface.NORMAL);
        h2.rootView.setBackgroundResource(R.color.white);
      }
    } else if (holder instanceof DateRangeViewHolder) {
      DateRangeViewHolder h2 = (DateRangeViewHolder) holder;
      h2.titleText.setText(filterFields.get(position).getName());
      // Only the part before the first space is shown, so any time part after the date is dropped.
      if (filterFields.get(position).getDates() != null && filterFields.get(position).getDates().has("from")) {
        try {
          h2.summaryText.setText(filterFields.get(position).getDates().getString("from").split(" ")[0]);
          // The input is filled only while empty, so text already in it survives a rebind.
          if (h2.fromInput.getText().toString().equalsIgnoreCase("")) {
            h2.fromInput.setText(filterFields.get(position).getDates().getString("from").split(" ")[0]);

          }
        } catch (JSONException e) {

        }
      } else {
        // With no "from" value the input and the summary are cleared.
        h2.fromInput.setText("");
        h2.summaryText.setText("");


      }
      if (filterFields.get(position).getDates() != null && filterFields.get(position).getDates().has("to")) {
        try {
          // This appends to whatever the from branch left: with only a to value, the summary reads
          // " to " followed by that date.
          h2.summaryText.append(" to " + filterFields.get(position).getDates().getString("to").split(" ")[0]);
          if (h2.toInput.getText().toString().equalsIgnoreCase("")) {
            h2.toInput.setText(filterFields.get(position).getDates().getString("to").split(" ")[0]);

          }
        } catch (JSONException e) {

        }
      } else {
        // Unlike the from branch, the summary is left alone here, so a from date set above stays
        // visible.
        h2.toInput.setText("");


      }
      // The indicator shows when either date key is present.
      if (filterFields.get(position).getDates() == null
          || (!filterFields.get(position).getDates().has("from") && !filterFields.get(position).getDates().has("to"))) {
        h2.appliedIndicator.setVisibility(View.GONE);
      } else {
        h2.appliedIndicator.setVisibility(View.VISIBLE);

      }
      if (selectedIndex == position) {
        h2.titleText.setTypeface(null, Typeface.BOLD);
        h2.rootLayout.setBackgroundResource(R.color.accent_light);
      } else {
        h2.titleText.setTypeface(null, Typeface.NORMAL);
        h2.rootLayout.setBackgroundResource(R.color.white);
      }


    } else if (holder instanceof DropDownViewHolder) {
      DropDownViewHolder h2 = (DropDownViewHolder) holder;
      h2.titleText.setText(filterFields.get(position).getName());
      StringBuilder summary = new StringBuilder();
      // Any behaviour other than multiselect is treated as single select; a null behaviour makes
      // this call throw.
      if (!filterFields.get(position).getBehaviour().equalsIgnoreCase("multiselect")) {
        //single select
        String key = filterFields.get(position).getSelection();

        // The single selection is a choice id; the name of each choice with that id is added, and
        // an empty selection leaves the summary empty.
        if (!key.isEmpty()) {
          for (int i = 0; i < filterFields.get(position).getFieldsList().size(); i++) {
            if (filterFields.get(position).getFieldsList().get(i).getId().equals(key)) {
              summary.append(filterFields.get(position).getFieldsList().get(i).getName());
            }
          }
        }
      } else {
        try {
          JSONArray selectedKeys = filterFields.get(position).getSelections();
          // Each selected id is compared, ignoring case, with every choice id, and each match adds
          // the name and a comma: ids a and c over choices A, B, C give "A, C, ". The summary
          // decides only whether the indicator is visible.
          if (selectedKeys.length() > 0)
            for (int i = 0; i < filterFields.get(position).getFieldsList().size(); i++) {
              for (int j = 0; j < selectedKeys.length(); j++) {
                if (selectedKeys.getString(j).equalsIgnoreCase(filterFields.get(position).getFieldsList().get(i).getId())) {
                  summary.append(filterFields.get(position).getFieldsList().get(i).getName() + ", ");
                }
              }
            }
        } catch (JSONException ignored) {

        }
      }
      if (!summary.toString().isEmpty()) {
        h2.appliedIndicator.setVisibility(View.VISIBLE);
      } else {
        h2.appliedIndicator.setVisibility(View.GONE);


      }
      if (selectedIndex == position) {
        h2.titleText.setTypeface(null, Typeface.BOLD);
        h2.rootLayout.setBackgroundResource(R.color.accent_light);
      } else {
        h2.titleText.setTypeface(null, Typeface.NORMAL);
        h2.rootLayout.setBackgroundResource(R.color.white);
      }


    } else if (holder instanceof EmptyViewHolder) {
      //do nothing
    }
  }

  @Override
  public BaseFilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    BaseFilterViewHolder viewHolder = null;
    // The view types match getItemViewType: 0 date range, 1 drop-down, 2 text and 3 empty. That
    // method yields only these four, so every type gets a holder.
    if (viewType == 0) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_filter_date_range, parent, false);
      viewHolder = new DateRangeViewHolder(view);
    } else if (viewType == 1) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_filter_drop_down, parent, false);
      viewHolder = new DropDownViewHolder(view);
    } else if (viewType == 2) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_filter_type, parent, false);
      viewHolder = new TypeFilterViewHolder(view);
    } else if (viewType == 3) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
      viewHolder = new EmptyViewHolder(view);
    }
    return viewHolder;
  }

  @Override
  public int getItemCount() {
    // A null list makes size throw; that case reports zero rows.
    try {
      return filterFields.size();
    } catch (Exception e) {
      return 0;
    }
  }

  @Override
  public int getItemViewType(int position) {
    // Types are compared ignoring case; any unmatched type maps to 3 and the empty row, and a null
    // type throws.
    if (filterFields.get(position).getType().equalsIgnoreCase("daterange"))
      return 0;
    else if (filterFields.get(position).getType().equalsIgnoreCase("dropdown"))
      return 1;
    else if (filterFields.get(position).getType().equalsIgnoreCase("text"))
      return 2;
    else
      return 3;
  }

  /**
   * A shared base type lets onCreateViewHolder return any of the four holders.
   */
  public class BaseFilterViewHolder extends RecyclerView.ViewHolder {
    public BaseFilterViewHolder(View itemView) {
      super(itemView);
    }
  }

  public class EmptyViewHolder extends BaseFilterViewHolder {

    public EmptyViewHolder(View itemView) {
      super(itemView);
    }

  }

  public class TypeFilterViewHolder extends BaseFilterViewHolder {

    TextView titleText;
    View appliedIndicator;
    View rootView;


    public TypeFilterViewHolder(View itemView) {
      super(itemView);
      rootView = itemView.findViewById(R.id.view_root);
      titleText = itemView.findViewById(R.id.tv_title_drop_down);
      appliedIndicator = itemView.findViewById(R.id.view_applied_indicator);
      // A tap reports the field and its type, then makes this row the selected one.
      rootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Bundle b = new Bundle();
          b.putParcelable("field", filterFields.get(getLayoutPosition()));
          listener.onDataReceived(filterFields.get(getLayoutPosition()).getType(), b);
          selectedIndex = getLayoutPosition();
        }
      });
    }
  }

  public class DropDownViewHolder extends BaseFilterViewHolder implements View.OnClickListener {

    TextView titleText, summaryText, clearButton;
    ImageView expandIcon;
    RecyclerView choicesRecycler;
    LinearLayout rootLayout;
    View appliedIndicator;

    public DropDownViewHolder(View itemView) {
      super(itemView);
      rootLayout = itemView.findViewById(R.id.ll_root);
      titleText = itemView.findViewById(R.id.tv_title_drop_down);
      summaryText = itemView.findViewById(R.id.tv_summary_drop_down);
      clearButton = itemView.findViewById(R.id.tv_drop_down_clear);
      expandIcon = itemView.findViewById(R.id.iv_drop_down_expand);
      choicesRecycler = itemView.findViewById(R.id.recycler_filter_dd_choices);
      choicesRecycler.setLayoutManager(new LinearLayoutManager(activity));
      appliedIndicator = itemView.findViewById(R.id.view_applied_indicator);
      clearButton.setOnClickListener(this);
      expandIcon.setOnClickListener(this);
      rootLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // Reports the field at the current layout position together with its type, then makes this
      // row the selected one.
      if (v.getId() == R.id.ll_root) {
        Bundle b = new Bundle();
        b.putParcelable("field", filterFields.get(getLayoutPosition()));
        listener.onDataReceived(filterFields.get(getLayoutPosition()).getType(), b);


        selectedIndex = getLayoutPosition();
      }
    }
  }

  public class DateRangeViewHolder extends BaseFilterViewHolder implements View.OnClickListener {

    TextView titleText, summaryText, clearText;
    LinearLayout rootLayout;
    ImageView expandIcon, fromIcon, toIcon;

    RelativeLayout fromContainer, toContainer;
    EditText fromInput, toInput;

    View appliedIndicator;

    public DateRangeViewHolder(View itemView) {
      super(itemView);
      rootLayout = itemView.findViewById(R.id.ll_root);
      titleText = itemView.findViewById(R.id.tv_title_date_range);
      summaryText = itemView.findViewById(R.id.tv_summary_date_range);
      clearText = itemView.findViewById(R.id.tv_date_range_clear);
      expandIcon = itemView.findViewById(R.id.iv_date_range_expand);
      fromIcon = itemView.findViewById(R.id.iv_filter_date_from);
      toIcon = itemView.findViewById(R.id.iv_filter_date_to);

      LinearLayout dateSelectionLayout = itemView.findViewById(R.id.ll_filter_date_selection);

      fromContainer = itemView.findViewById(R.id.rl_filter_date_from);
      toContainer = itemView.findViewById(R.id.rl_filter_date_to);
      fromInput = itemView.findViewById(R.id.et_filter_date_from);
      toInput = itemView.findViewById(R.id.et_filter_date_to);

      appliedIndicator = itemView.findViewById(R.id.view_applied_indicator);
      clearText.setOnClickListener(this);
      expandIcon.setOnClickListener(this);
      fromContainer.setOnClickListener(this);
      toContainer.setOnClickListener(this);
      toIcon.setOnClickListener(this);
      fromIcon.setOnClickListener(this);
      fromInput.setOnClickListener(this);
      toInput.setOnClickListener(this);

      rootLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // Reports the field at the current layout position together with its type, then makes this
      // row the selected one.
      if (v.getId() == R.id.ll_root) {
        Bundle b = new Bundle();
        b.putParcelable("field", filterFields.get(getLayoutPosition()));
        listener.onDataReceived(filterFields.get(getLayoutPosition()).getType(), b);
        selectedIndex = getLayoutPosition();
      }
    }
  }
}
