/*
 * Drives an editable list that splits a known total across rows. Every row except the last two
 * takes user input; the second-last row is disabled and holds whatever is left of the total; the
 * last row is an add-more button. Typed amounts go straight to onAmountChanged. Typed percentages
 * pass through DebouncedWatcher to onPercentageChanged, which converts them to amounts and reuses
 * the same path. Entered amounts are mirrored in amountsByNumber, summed and checked against the
 * total, and the list is refreshed by a delayed notifyDataSetChanged.
 */
package com.melrodex.android.v2.adapters;

import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.JsonModel;
import app.callbacks.PageSelectListener;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment.FieldValidator;
import com.melrodex.models.SplitExpenseItem;
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.MelrodexUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SplitExpenseAdapter extends RecyclerView.Adapter {

    /**
     * This list is handed out by getItems. The last entry always backs the add-more row and the
     * second-last entry backs the remainder row, so the split logic expects at least two entries.
     */
    ArrayList<SplitExpenseItem> items;
    FragmentActivity fragment;
    JsonModel listener;
    String totalAmount;
    /**
     * Holds the entered amount text for each item number. The remainder row's entry is kept null
     * so that sumAmountsExcept counts it as 0. Entries are only ever overwritten or set to null,
     * never removed.
     */
    HashMap<Integer, String> amountsByNumber = new HashMap<>();
    /**
     * Set by onPercentageChanged and cleared by the delayed refresh that onAmountChanged posts.
     * While it is set, onBindViewHolder leaves each amount field without its watcher.
     */
    boolean updating = false;

    public SplitExpenseAdapter(FragmentActivity fragment, ArrayList<SplitExpenseItem> items) {
        this.fragment = fragment;
        this.items = items;
        // The row holders read listener without a null check, so the activity must implement
        // JsonModel before any row is created. The total is cached here from getTotalAmount.
        if (fragment instanceof JsonModel) {
            listener = (JsonModel) fragment;
            listener.toJson();
            getTotalAmount();
        }
    }

    /**
     * Returns the share of total as a percentage, passed to roundFloat with 2 places. A total of 0
     * or less yields 0 instead of dividing by zero. Example: 30 of 200 gives 15.
     */
    private float toPercentage(float amount, float total) {
        return MelrodexUtils.roundFloat(total > 0 ? (amount * 100) / total : 0,2);
    }

    /**
     * Inverse of toPercentage: 15 percent of 200 gives 30. A total of 0 or less yields 0.
     */
    private float toAmount(float percentage, float total) {
        return (MelrodexUtils.roundFloat(total > 0 ? (total * percentage) / 100 : 0,2));
    }

    /**
     * Adds every recorded amount except the one stored for number, counting null or empty entries
     * as 0. Float.valueOf throws on a lone ".", which is why callers store "0." instead.
     */
    private float sumAmountsExcept(int number) {
        float total = 0;
        Set<Integer> numbers = amountsByNumber.keySet();
        for (int item : numbers) {
            if (number != item) {
                float newNum = Float.valueOf((amountsByNumber.get(item) == null || TextUtils.isEmpty(amountsByNumber.get(item))) ? "0" : amountsByNumber.get(item));
                total += newNum;
            }
        }
        return total;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the final position gets view type 1 from getItemViewType, which becomes the
        // add-more row; every other position gets an editable split row.
        if (viewType == 1) {
            return new AddMoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_add_more_layout, parent, false));
        }
        return new SplitItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_split_expense, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof SplitItemViewHolder) {
            SplitExpenseItem item = items.get(i);
            if (item.getCatName() != null) {
                ((SplitItemViewHolder) holder).categoryEdit.setText(item.getCatName());
            } else ((SplitItemViewHolder) holder).categoryEdit.setText("");
            SplitItemViewHolder myHolder = (SplitItemViewHolder) holder;
            // The watchers are removed before the fields are filled, because setText fires
            // TextWatchers and the rebind would otherwise be handled as user input.
            myHolder.amountEdit.removeTextChangedListener(myHolder.amountWatcher);
            myHolder.percentageEdit.removeTextChangedListener(myHolder.percentageWatcher);

            if (item.getAmount() != null && item.getAmount().length() > 0)
                myHolder.amountEdit.setText(item.getAmount());
            else myHolder.amountEdit.setText("");
            if (item.getPercentage() != null && item.getPercentage().length() > 0)
                myHolder.percentageEdit.setText(item.getPercentage() + "");
            else myHolder.percentageEdit.setText("");

            // if the 2nd-last item is being displayed, update views
            if (i == getItemCount() - 2) {
                myHolder.amountEdit.setEnabled(false);
                myHolder.percentageEdit.setEnabled(false);
                // With four items there are two input rows, the remainder row and the add-more
                // row, so the remainder row shows a remove button. With three items there is only
                // one input row and no remove button.
                if (getItemCount() > 3)
                    myHolder.removeButton.setVisibility(View.VISIBLE);
                else myHolder.removeButton.setVisibility(View.GONE);
            } else {
                // else hide remove button and add the watchers
                myHolder.removeButton.setVisibility(View.GONE);
                if (i == getItemCount() - 3) {
                    // if the 3rd last item is displayed, enable views
                    myHolder.amountEdit.setEnabled(true);
                    myHolder.percentageEdit.setEnabled(true);
                }
                // While a percentage update is pending, the amount watcher stays off. The delayed
                // refresh in onAmountChanged clears updating and rebinds, which adds the watcher
                // back.
                if (!updating) {
                    myHolder.amountEdit.addTextChangedListener(myHolder.amountWatcher);
                }
                myHolder.percentageEdit.addTextChangedListener(myHolder.percentageWatcher);

                // Focus is requested only when the percentage field was the last one touched
                // (recorded in onTouch). The cursor goes to the end of the chosen field, whose
                // length matches the stored text set above.
                EditText editText = item.isPercentageChanging() ? myHolder.percentageEdit : myHolder.amountEdit;
                if (item.isPercentageChanging())
                    editText.requestFocus();
                int length = item.isPercentageChanging() ?
                        (item.getPercentage() != null ? item.getPercentage().length() : 0)
                        : (item.getAmount() != null ? item.getAmount().length() : 0);
                editText.setSelection(length);
            }

            // Any non-null extra field array shows a fixed prompt; otherwise the field is left
            // blank.
            String[] extraFieldArray = item.getExtraFieldArray();
            if (extraFieldArray != null)
                myHolder.extraFieldEdit.setText("Edit Extra Fields");
            else myHolder.extraFieldEdit.setText("");
        } else if (holder instanceof AddMoreViewHolder) {
            AddMoreViewHolder myHolder = (AddMoreViewHolder) holder;
            // items.size() is read after the listener call, so the indices reflect any change the
            // listener makes to this list. The row third from the end loses its amount, the
            // refresh is delayed 500 ms, and the form is marked invalid until a later amount edit
            // sets it valid again.
            myHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PageSelectListener) fragment).onPageSelected(items.size() - 1);
                    // clear the amount of the item third from the end
                    items.get(items.size() - 3).setAmount(null);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    }, 500);
                    if (listener != null)
                        listener.setValid(false);
                }
            });
        }
    }

    /**
     * The total is fetched from the listener once and cached, so later changes on the listener are
     * not picked up. Without a listener it stays null, and the Float.valueOf calls on it would
     * throw, so the amount paths need a listener.
     */
    public String getTotalAmount() {
        if (totalAmount == null && listener != null) {
            totalAmount = (listener.getTotalAmount());
        }
        return totalAmount;
    }

    public ArrayList<SplitExpenseItem> getItems() {
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the final position is the add-more row (type 1); an empty list has no such row.
        return position == (items.size() - 1) ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * One editable split row. Its touch tracking decides whether amount edits may overwrite the
     * row's percentage. Its watchers feed onAmountChanged directly, or onPercentageChanged through
     * DebouncedWatcher.
     */
    public class SplitItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener {
        TextInputLayout categoryLayout;
        TextInputLayout amountLayout;
        TextInputLayout percentageLayout;
        TextInputLayout extraFieldLayout;
        TextInputEditText categoryEdit;
        TextInputEditText amountEdit;
        TextInputEditText percentageEdit;
        TextInputEditText extraFieldEdit;
        ImageView removeButton;
        TextWatcher amountWatcher;
        TextWatcher percentageWatcher;

        public SplitItemViewHolder(View itemView) {
            super(itemView);
            amountLayout = itemView.findViewById(R.id.til_amount);
            percentageLayout = itemView.findViewById(R.id.til_percentage);
            categoryLayout = itemView.findViewById(R.id.til_category);
            extraFieldLayout = itemView.findViewById(R.id.til_ef);

            amountEdit = itemView.findViewById(R.id.edit_amount);
            percentageEdit = itemView.findViewById(R.id.edit_percentage);
            categoryEdit = itemView.findViewById(R.id.edit_category);
            extraFieldEdit = itemView.findViewById(R.id.edit_ef);
            removeButton = itemView.findViewById(R.id.button_remove);

            if (!listener.isCategoryMandatory())
                categoryLayout.setVisibility(View.GONE);
            if (listener.isPercentageShown())
                percentageLayout.setVisibility(View.VISIBLE);

            // The extra field's visibility and required-star hint are set only when the activity
            // implements FieldValidator; otherwise the layout defaults stay.
            if (fragment instanceof FieldValidator) {
                if (((FieldValidator) fragment).isRequired())
                    extraFieldLayout.setVisibility(View.VISIBLE);
                else extraFieldLayout.setVisibility(View.GONE);
                if (((FieldValidator) fragment).isValid())
                    extraFieldLayout.setHint(extraFieldLayout.getHint()+"*");
            }

            amountEdit.setFilters(new InputFilter[] {new DecimalDigitsFilter(8,2)});
            percentageEdit.setFilters(new InputFilter[] {new DecimalDigitsFilter(2,2)});

            categoryEdit.setOnClickListener(this);
            extraFieldEdit.setOnClickListener(this);
            removeButton.setOnClickListener(this);

            // The touch listeners record which of the two fields the user is editing before any
            // text change arrives.
            percentageEdit.setOnTouchListener(this);
            amountEdit.setOnTouchListener(this);

            // Amount edits are handled on every change with no delay. Any exception, such as one
            // from parsing the cached total, is logged to Crashlytics instead of propagating.
            amountWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        onAmountChanged(s.toString());
                    } catch (Exception e) {
                        MelrodexUtils.logCrashlyticsException(e);
                    }
                }
            };
            // Percentage edits reach onPercentageChanged only after the 1500 ms settle delay in
            // DebouncedWatcher.
            percentageWatcher = new DebouncedWatcher(this, SplitExpenseAdapter.this);
        }

        /**
         * Records the typed amount for this row, checks that it plus all other recorded amounts
         * stays within the total, and writes what is left into the remainder row. Example: total
         * 200, other rows 50, typed 30 gives 80 entered; the remainder row gets 120 and a
         * percentage of 60, and this row's percentage becomes 15 unless a percentage is being
         * typed. An entry over the total only shows a toast and marks the form invalid, leaving
         * the remainder amount cleared.
         */
        private void onAmountChanged(String s) {
            SplitExpenseItem item = items.get(getLayoutPosition());
            int pos = getLayoutPosition();
            if (s != null) {
                item.setAmount(s.toString().trim());
                amountLayout.setError("");
                float newAmount = 0;
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    // A lone "." cannot be parsed, so it is stored and summed as "0.", which
                    // parses to 0.
                    if (s.toString().equals(".")) {
                        newAmount = Float.valueOf("0.");
                        item.setAmount("0.");
                        s = "0.";
                    }
                    else newAmount = Float.valueOf(s.toString());
                } else {
                    // Empty input is recorded in the map as "0" so later sums can parse it; the
                    // item itself keeps the empty string.
                    s = "0";
                }

                // set 2nd last view's amount to null
                items.get(getItemCount() - 2).setAmount(null);
                // Nulling the remainder row's entry keeps it out of the sum. This row's entry is
                // keyed by item number, not by position.
                amountsByNumber.put(items.get(getItemCount() - 2).getNumber(), null);
                amountsByNumber.put(items.get(pos).getNumber(), s.toString());

                float totalEnteredValue = newAmount + sumAmountsExcept(items.get(pos).getNumber());
                // Amounts exactly equal to the total are accepted; only a larger sum is rejected.
                if (totalEnteredValue > Float.valueOf(totalAmount)) {
                    Toast.makeText(fragment, "Invalid entry", Toast.LENGTH_LONG).show();
                    if (listener != null)
                        listener.setValid(false);
                } else {

                    // Both branches write into the same row, since pos + 1 equals getItemCount() -
                    // 2 here.
                    if (pos == getItemCount() - 3) {

                        // 3rd last view is being altered
                        // set 2nd last view's amount to total remaining amount,
                        // and its percentage to the remaining amount converted into percentage
                        BigDecimal result = MelrodexUtils.roundBigDecimal(new BigDecimal(totalAmount).subtract(new BigDecimal(String.valueOf(totalEnteredValue))),2);
                        // The remainder row gets a value only when this row has text and something
                        // is left. A cleared row or an exact total leaves it null with percentage
                        // "0".
                        if (item.getAmount() != null && item.getAmount().length() > 0 && result.compareTo(BigDecimal.ZERO)>0) {
                            items.get(pos + 1).setAmount(String.valueOf(result));
                            items.get(pos + 1).setPercentage(String.valueOf(toPercentage(result.floatValue(), Float.valueOf(totalAmount).floatValue())));
                        } else {
                            items.get(pos + 1).setAmount(null);
                            items.get(pos + 1).setPercentage("0");
                        }
                        // While the user is typing a percentage, that percentage is kept as typed
                        // instead of being recomputed from the rounded amount.
                        if(!item.isPercentageChanging()) {
                            item.setPercentage(String.valueOf(toPercentage(newAmount, Float.valueOf(totalAmount).floatValue())));
                        }
                        if (listener != null)
                            listener.setValid(true);
                    } else if(pos!=getItemCount() - 3){

                        // any view other than the 3rd last or the 2nd last view is being altered
                        // set 2nd last view's amount to the remaining amount and its percentage accordingly
                        BigDecimal result = MelrodexUtils.roundBigDecimal(new BigDecimal(totalAmount).subtract(new BigDecimal(String.valueOf(totalEnteredValue))),2);
                        if(item.getAmount() != null && item.getAmount().length() > 0 && result.compareTo(BigDecimal.ZERO)>0) {
                            items.get(getItemCount() - 2).setAmount(String.valueOf(result));
                            items.get(getItemCount() - 2).setPercentage(String.valueOf(toPercentage(result.floatValue(),Float.valueOf(totalAmount).floatValue())));
                        }
                        else {
                            items.get(getItemCount() - 2).setAmount(null);
                            items.get(getItemCount() - 2).setPercentage("0");
                        }
                        if (!item.isPercentageChanging()) {
                            item.setPercentage(String.valueOf(toPercentage(newAmount, Float.valueOf(totalAmount).floatValue())));
                        }
                        if (listener != null)
                            listener.setValid(true);
                    }
                }
                // Each call posts its own refresh 1000 ms later. The refresh also clears updating,
                // so the next bind re-adds the amount watchers.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updating = false;
                        notifyDataSetChanged();
                    }
                }, 1000);
            }
        }

        /**
         * Converts the settled percentage text into an amount of the total and runs it through
         * onAmountChanged. updating is set first so that rebinds during the update skip the amount
         * watcher. Example: total 200 with "12.5" gives amount 25.0, and "15" gives 30.0. Empty
         * text clears the row's amount and percentage and is passed on as an empty amount.
         */
        final void onPercentageChanged(String s) {
            SplitExpenseItem item = items.get(getLayoutPosition());
            int pos = getLayoutPosition();
            updating = true;
            if (!s.isEmpty()) {
                // Text with a dot is parsed as a float, otherwise as an integer. The dot branch
                // writes the typed percentage after onAmountChanged and the integer branch writes
                // it before, which matters when isPercentageChanging is false and onAmountChanged
                // recomputes the percentage.
                if (s.contains(".")) {
                    float percent = Float.valueOf(s);
                    float amount = toAmount(percent, Float.valueOf(totalAmount));
                    item.setAmount(String.valueOf(amount));
                    onAmountChanged(String.valueOf(amount));
                    item.setPercentage(s);
                } else {
                    int newPer = Integer.valueOf(s);
                    float amount = toAmount(newPer, Float.valueOf(totalAmount));
                    item.setAmount(String.valueOf(amount));
                    item.setPercentage(s);
                    onAmountChanged(String.valueOf(amount));
                }
            }
            else {
                item.setAmount(null);
                item.setPercentage("");
                onAmountChanged("");
            }
        }

        /**
         * Acts only when the activity implements PageSelectListener. The remove button recomputes
         * the remainder from this row's recorded amount, clears that amount and drops the row. Any
         * other click passes the view id and row position to onRangeChanged.
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (fragment instanceof PageSelectListener) {
                if (id == R.id.button_remove) {
                    // if remove button clicked
                    // recompute the remaining amount without this view, then remove it
                    SplitExpenseItem item = items.get(getLayoutPosition());
                    int pos = getLayoutPosition();
                    // The recalculation runs only when amountsByNumber holds an entry for this
                    // row; without one the row is removed directly.
                    String itemAmount = amountsByNumber.get(item.getNumber());
                    if (itemAmount != null) {
                        item.setAmount(itemAmount.trim());
                        float val = 0;
                        if (!TextUtils.isEmpty(itemAmount.toString().trim())) {
                            if (itemAmount.toString().equals(".")) {
                                val = Float.valueOf("0.");
                                item.setAmount("0.");
                                itemAmount = "0.";
                            }
                            else {
                                val = Float.valueOf(itemAmount.toString());
                                itemAmount = itemAmount.toString();
                            }
                        } else {
                            itemAmount = "0";
                        }

                        items.get(items.size() - 2).setAmount(null);
                        amountsByNumber.put(items.get(items.size() - 2).getNumber(), null);
                        amountsByNumber.put(item.getNumber(), itemAmount);

                        float sumOfAmountsExceptItem = sumAmountsExcept(item.getNumber());
                        if (sumOfAmountsExceptItem == 0) {
                            // if the removed view was the only view entered by the user
                            // set the next view's amount to total amount
                            items.get(pos + 1).setAmount(totalAmount);
                            if (listener != null)
                                listener.setValid(false);
                        } else if (sumOfAmountsExceptItem > Float.valueOf(totalAmount)) {
                            // A sum of the other rows above the total only shows a warning,
                            // leaving the remainder row's amount cleared.
                            Toast.makeText(fragment, "Invalid entry", Toast.LENGTH_LONG).show();
                            if (listener != null)
                                listener.setValid(false);
                        } else {
                            // What is left is the total minus the other rows and this row's own
                            // value: total 200, others 50 and this row 30 gives 120. Here it goes
                            // to pos + 1; in the other branch it goes to the second-last row.
                            if (pos == items.size() - 3) {
                                // if the 3rd last view is removed
                                // set the 2nd last view's amount to the remaining amount
                                BigDecimal remaining = MelrodexUtils.roundBigDecimal(new BigDecimal(totalAmount).subtract(new BigDecimal(String.valueOf((sumOfAmountsExceptItem + val)))),2);
                                if (item.getAmount() != null && item.getAmount().length() > 0 && remaining.compareTo(BigDecimal.ZERO)>0) {
                                    items.get(pos +1).setAmount(String.valueOf(remaining));
                                }
                                else items.get(pos +1).setAmount(null);
                                if (listener != null)
                                    listener.setValid(true);
                            } else if(pos!=items.size() - 3){
                                // this code runs for any view other than the 3rd last or the 2nd last view

                                // set the 2nd last view's amount to the remaining amount
                                BigDecimal remaining = MelrodexUtils.roundBigDecimal(new BigDecimal(totalAmount).subtract(new BigDecimal(String.valueOf((sumOfAmountsExceptItem + val)))),2);
                                if (item.getAmount() != null && item.getAmount().length() > 0 && remaining.compareTo(BigDecimal.ZERO)>0) {
                                    items.get(items.size() - 2).setAmount(String.valueOf(remaining));
                                }
                                else items.get(items.size() - 2).setAmount(null);

                                if (listener != null)
                                    listener.setValid(true);
                            }
                        }
                        // This row's entry and amount are cleared so later sums no longer include
                        // it.
                        amountsByNumber.put(item.getNumber(), null);
                        item.setAmount(null);
                    }
                    // The row is removed whether or not an amount was recorded, followed by a full
                    // refresh.
                    items.remove(pos);
                    notifyDataSetChanged();
                } else {
                    ((PageSelectListener) fragment).onRangeChanged(id, getLayoutPosition());
                }
            }
        }

        /**
         * Returns false so the touch is not consumed, and the field still takes focus and moves
         * its cursor as usual.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();
            SplitExpenseItem item = items.get(getLayoutPosition());
            if (id == R.id.edit_percentage) {
                item.setPercentageChanging(true);
            } else {
                item.setPercentageChanging(false);
            }
            return false;
        }
    }

    /**
     * Holder for the final add-more row; its click handler is attached in onBindViewHolder.
     */
    public class AddMoreViewHolder extends RecyclerView.ViewHolder {
        View addButton;

        public AddMoreViewHolder(View itemView) {
            super(itemView);
            addButton = itemView.findViewById(R.id.button_add);
        }
    }
}
