/*
 * Builds a list of filter rows from FilterFieldModel entries, choosing a row layout from each
 * field's type string: date range, text, number, or an empty row. Row holders write user edits
 * back into the shared model list and report them through the ActionCallback. Text and number rows
 * report key/value pairs after a one-second typing pause, on the keyboard's Done action and on
 * focus loss. Date rows report from/to values, and their clear taps report removals. Expanding or
 * collapsing a row flips a per-holder flag and spins the arrow through rotateArrow, whose listener
 * later swaps the icon's drawable.
 */
package com.melrodex.android.v2.adapters;

import android.animation.Animator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.FilterFieldModel;
import com.melrodex.utils.CommonUtils;

import app.callbacks.ActionCallback;
import app.callbacks.UpdateCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also serves as the UpdateCallback handed to FilterChoiceAdapter2 in drop-down rows.
 */
public class FilterAdapter2 extends RecyclerView.Adapter<FilterAdapter2.FilterViewHolder> implements UpdateCallback {

    /**
     * Model rows in display order, held by reference, so setValue calls from the holders change
     * the caller's list as well.
     */
    ArrayList<FilterFieldModel> filterFields;
    /**
     * Context for date pickers, toasts, the choice list's layout manager and keyboard hiding. It
     * is also used to post debounced reports to the UI thread, and IconSwapRunnable loads
     * drawables through it.
     */
    Activity activity;
    /**
     * Receives every change: pairs from text and number rows, from/to values from date rows,
     * removals from the date clear button, and forwarded choice updates.
     */
    ActionCallback callback;
    // Delay reporting typed values until the user pauses typing
    Timer textDebounceTimer;
    /**
     * Kept apart from textDebounceTimer so number typing cannot cancel a pending text report. Each
     * timer is a single adapter-wide field, so typing in one row cancels the pending report of
     * another row of the same kind.
     */
    Timer numberDebounceTimer;

    public FilterAdapter2(Activity activity, ArrayList<FilterFieldModel> fields, ActionCallback actionCallback) {
        this.filterFields = fields;
        this.activity = activity;
        this.callback = actionCallback;
        // Item ids are simply the positions; see getItemId.
        this.setHasStableIds(true);
    }

    /**
     * Hides the one-line summary, spins the arrow, and slides the selection panel back to its
     * resting offset while fading it in over 400 ms.
     */
    private void expandDateRange(DateRangeViewHolder holder, int drawableRes) {
        holder.summaryText.setVisibility(View.GONE);
        rotateArrow(holder.expandIcon, 180, drawableRes);
        holder.selectionLayout.animate().translationY(0).alpha(1.0f).setDuration(400).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // After a collapse the panel is GONE, so it must be made visible before the
                // slide-in can be seen.
                holder.selectionLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                holder.selectionLayout.clearAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }).start();
    }


    /**
     * Slides the panel up by its own height while fading it out, then drops it from layout when
     * the slide ends. The arrow gets the same 0 to 180 spin as on expand; only the drawable
     * swapped in afterwards differs.
     */
    private void collapseDateRange(DateRangeViewHolder holder, int drawableRes) {
        rotateArrow(holder.expandIcon, 180, drawableRes);
        holder.selectionLayout.animate().translationY(holder.selectionLayout.getHeight() * -1).alpha(0.0f).setDuration(400).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                holder.selectionLayout.clearAnimation();
                holder.selectionLayout.setVisibility(View.GONE);
                // The summary comes back only if it holds text, so a row with no value shows just
                // its title.
                if (holder.summaryText.getText().toString().length() > 0) {
                    holder.summaryText.setVisibility(View.VISIBLE);
                    holder.summaryText.invalidate();
                } else {
                    holder.summaryText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }


    /**
     * Shows the choice list at once, with no slide animation, and hides the summary while the list
     * is open.
     */
    private void expandDropDown(DropDownViewHolder holder, int position, int drawableRes) {
        holder.choicesList.setVisibility(View.VISIBLE);
        holder.summaryText.setVisibility(View.GONE);
        rotateArrow(holder.expandIcon, 180, drawableRes);
    }

    private void collapseDropDown(DropDownViewHolder holder, int drawableRes) {
        holder.choicesList.setVisibility(View.GONE);
        // As with date rows, the summary reappears only when it has text.
        if (holder.summaryText.getText().toString().length() > 0) {
            holder.summaryText.setVisibility(View.VISIBLE);
            holder.summaryText.invalidate();
        } else {
            holder.summaryText.setVisibility(View.GONE);
        }
        rotateArrow(holder.expandIcon, 180, drawableRes);
    }


    // Rotates the arrow icon, then swaps in the given drawable once the rotation ends
    private void rotateArrow(ImageView imageView, float max, int drawableId) {
        // Type 1 is Animation.RELATIVE_TO_SELF, so the pivot sits at the icon's centre (0.5 of its
        // width and height). max is the end angle, and every caller here passes 180.
        RotateAnimation anim = new RotateAnimation(0.0f, max, 1, 0.5f, 1, 0.5f);
        anim.setDuration(400);
        // The 400 ms spin holds its rotated pose until IconSwapRunnable clears the animation 500
        // ms later. The arrow therefore stays flipped until its new drawable replaces it, and each
        // spin starts again from 0 degrees.
        anim.setFillAfter(true);
        anim.setAnimationListener(new ArrowAnimationListener(this, imageView, drawableId));
        imageView.startAnimation(anim);
    }


    /**
     * This adapter is passed as the first argument of FilterChoiceAdapter2 in DropDownViewHolder;
     * anything that reaches it here goes unchanged to callback.onDone.
     */
    @Override
    public void onUpdated(String key, String value, boolean append) {
        callback.onDone(key, value, append);
    }

    @Override
    public int getItemCount() {
        // Any exception, such as a null list, counts as having no rows.
        try {
            return filterFields.size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // With stable ids switched on, the id equals the row index, so removing a field shifts the
        // ids of every row after it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Matching ignores case: date gives 0, text 3 and number 4. "dropdown" and any other type
        // give 2, which onCreateViewHolder inflates as an empty row.
        if (filterFields.get(position).getType().equalsIgnoreCase("date")) {
            return 0;
        } else if (filterFields.get(position).getType().equalsIgnoreCase("dropdown")) {
            return 2;
        } else if (filterFields.get(position).getType().equalsIgnoreCase("text")) {
            return 3;
        } else if (filterFields.get(position).getType().equalsIgnoreCase("number")) {
            return 4;
        } else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        // Holders are never recycled, so each one keeps its own expanded flag, open panel and
        // listeners rather than carrying them over to another position.
        holder.setIsRecyclable(false);
        if (holder instanceof DateRangeViewHolder) {
            DateRangeViewHolder holderRef = (DateRangeViewHolder) holder;
            holderRef.titleText.setText(filterFields.get(position).getName());
            // The stored value doubles as the collapsed summary, which the collapse routines show
            // only when it is non-empty.
            holderRef.summaryText.setText(filterFields.get(position).getValue());
        } else if (holder instanceof DropDownViewHolder) {
            // nothing to bind for drop-down rows
        } else if (holder instanceof TextViewHolder) {
            TextViewHolder holderRef = (TextViewHolder) holder;
            holderRef.titleText.setText(filterFields.get(position).getName());
            // The tag is the field id that every listener reports as the key. It is set before
            // setText because setText fires the text watcher, whose delayed report reads the tag;
            // binding therefore also schedules a report of the bound value one second later.
            holderRef.inputField.setTag(filterFields.get(position).getId());
            holderRef.inputField.setText(filterFields.get(position).getValue());
        } else if (holder instanceof NumberViewHolder) {
            NumberViewHolder holderRef = (NumberViewHolder) holder;
            holderRef.titleText.setText(filterFields.get(position).getName());
            holderRef.inputField.setTag(filterFields.get(position).getId());
            holderRef.inputField.setText(filterFields.get(position).getValue());
        }
    }


    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        // Type codes follow getItemViewType. Each layout is inflated without being attached to the
        // parent, as RecyclerView requires.
        if (itemType == 0) {
            return new DateRangeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_filter_date, parent, false));
        } else if (itemType == 1) {
            return new DropDownViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_filter_drop_down, parent, false));
        } else if (itemType == 3) {
            return new TextViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_filter_text, parent, false));
        } else if (itemType == 4) {
            return new NumberViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_filter_number, parent, false));
        } else if (itemType == 2) {
            return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false));
        } else {
            return null;
        }
    }


    /**
     * Common base, so onCreateViewHolder can return any kind of row; it adds nothing to
     * ViewHolder.
     */
    public class FilterViewHolder extends RecyclerView.ViewHolder {

        public FilterViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Date range row: an expandable panel with from and to fields. Each field is filled through a
     * DatePickerDialog and checked against the other bound and the end of today.
     */
    public class DateRangeViewHolder extends FilterViewHolder implements View.OnClickListener {
        TextView titleText, summaryText;
        ImageView expandIcon, fromIcon, toIcon;
        LinearLayout selectionLayout, root;
        TextView clearButton;
        RelativeLayout fromLayout, toLayout;
        EditText fromInput, toInput;
        /**
         * Starts false, meaning collapsed; only the expand icon branch flips it.
         */
        boolean expanded;

        public DateRangeViewHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.ll_root);
            titleText = itemView.findViewById(R.id.tv_title_date_range);
            summaryText = itemView.findViewById(R.id.tv_summary_date_range);
            clearButton = itemView.findViewById(R.id.tv_date_range_clear);
            expandIcon = itemView.findViewById(R.id.iv_date_range_expand);
            fromIcon = itemView.findViewById(R.id.iv_filter_date_from);
            toIcon = itemView.findViewById(R.id.iv_filter_date_to);
            selectionLayout = itemView.findViewById(R.id.ll_filter_date_selection);
            fromLayout = itemView.findViewById(R.id.rl_filter_date_from);
            toLayout = itemView.findViewById(R.id.rl_filter_date_to);
            fromInput = itemView.findViewById(R.id.et_filter_date_from);
            toInput = itemView.findViewById(R.id.et_filter_date_to);

            // Every tappable part routes through onClick, which dispatches on the view id.
            clearButton.setOnClickListener(this);
            expandIcon.setOnClickListener(this);
            fromLayout.setOnClickListener(this);
            toLayout.setOnClickListener(this);
            toIcon.setOnClickListener(this);
            fromIcon.setOnClickListener(this);
            fromInput.setOnClickListener(this);
            toInput.setOnClickListener(this);
            root.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Expanding shows the "less" drawable after the spin; collapsing shows "expand_down".
            if (id == R.id.iv_date_range_expand) {
                if (!expanded) {
                    FilterAdapter2.this.expandDateRange(DateRangeViewHolder.this, R.drawable.less);
                } else {
                    FilterAdapter2.this.collapseDateRange(DateRangeViewHolder.this, R.drawable.expand_down);
                }
                // XOR with true flips the flag after the animation has started.
                expanded ^= true;
            } else if (id == R.id.tv_date_range_clear) {
                // Reports the field id for removal; this branch clears nothing in the row itself.
                callback.onRemoved(filterFields.get(getAdapterPosition()).getId());
            } else if (id == R.id.rl_filter_date_from) {
                // The picker opens on today's date.
                Calendar cal = Calendar.getInstance();
                // minDate holds the parsed "to" text and serves below as the upper bound. A result
                // of 0 is taken to mean no "to" date, and the end of today is used in its place.
                long minDate = CommonUtils.parseDateToMillisSafe(toInput.getText().toString(), "yyyy-MM-dd");
                DatePickerDialog picker = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // getAdapterPosition returns -1 once the row has left the adapter, so a
                        // late picker result is ignored.
                        if (getAdapterPosition() > -1) {
                            // DatePicker months are 0-based, hence month + 1. Both parts are
                            // zero-padded to match the yyyy-MM-dd parsing pattern; for example,
                            // month 0 and day 5 give "-01-05".
                            String dateString = year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", dayOfMonth);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(minDate == 0 ? CommonUtils.endOfTodayMillis() : minDate);
                            long selectedDate = CommonUtils.parseDateToMillisSafe(dateString, "yyyy-MM-dd");
                            // Accepts a date on or before the cap. A later date keeps the previous
                            // text and shows a toast.
                            if (calendar.getTimeInMillis() >= selectedDate) {
                                fromInput.setText(dateString);
                            } else {
                                Toast.makeText(activity, "Please select valid date", Toast.LENGTH_SHORT).show();
                            }
                            // Runs whether or not the pick was accepted, so the model and the
                            // callback get the field's current text, which may be the old or an
                            // empty value.
                            filterFields.get(getAdapterPosition()).setValue(fromInput.getText().toString());
                            callback.onTripleReceived(filterFields.get(getAdapterPosition()).getId(), fromInput.getText().toString(), "from");
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                // Greys out days after the same cap that onDateSet checks.
                picker.getDatePicker().setMaxDate(minDate == 0 ? CommonUtils.endOfTodayMillis() : minDate);
                picker.show();
            } else if (id == R.id.rl_filter_date_to) {
                Calendar cal = Calendar.getInstance();
                DatePickerDialog picker = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        if (getAdapterPosition() > -1) {
                            String dateString = year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", dayOfMonth);
                            Calendar calendar = Calendar.getInstance();
                            // The "from" text, when it parses to a non-zero value, is the lower
                            // bound. Otherwise the bound falls to 0 millis, the epoch, so any past
                            // date passes.
                            String startDateString = fromInput.getText().toString();
                            long timestamp = 0L;
                            if (!startDateString.isEmpty()) {
                                timestamp = CommonUtils.parseDateToMillisSafe(startDateString, "yyyy-MM-dd");
                            }
                            if (timestamp != 0) {
                                calendar.setTimeInMillis(timestamp);
                            } else {
                                calendar.setTimeInMillis(0L);
                            }
                            Calendar endDate = Calendar.getInstance();
                            // The upper bound is the end of today, so future days are refused.
                            endDate.setTimeInMillis(CommonUtils.endOfTodayMillis());
                            long selectedDate = CommonUtils.parseDateToMillisSafe(dateString, "yyyy-MM-dd");
                            // Both bounds are inclusive. A rejected pick leaves the old text,
                            // which is still reported below as "to".
                            if (selectedDate >= calendar.getTimeInMillis() && selectedDate <= endDate.getTimeInMillis()) {
                                toInput.setText(dateString);
                            } else {
                                Toast.makeText(activity, "Please select valid date", Toast.LENGTH_SHORT).show();
                            }
                            callback.onTripleReceived(filterFields.get(getAdapterPosition()).getId(), toInput.getText().toString(), "to");
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                // Applies the same lower bound to the picker so earlier days are disabled; with no
                // "from" date the minimum is 0.
                String startDate = fromInput.getText().toString();
                long startMillis = 0L;
                if (!startDate.isEmpty()) {
                    startMillis = CommonUtils.parseDateToMillisSafe(startDate, "yyyy-MM-dd");
                }
                picker.getDatePicker().setMinDate(startMillis);
                picker.getDatePicker().setMaxDate(CommonUtils.endOfTodayMillis());
                picker.show();
            } else if (id == R.id.ll_root) {
                // Tapping anywhere on the row acts like tapping the arrow, which toggles the
                // panel.
                expandIcon.performClick();
            } else if (id == R.id.et_filter_date_from || id == R.id.iv_filter_date_from) {
                // The input and its icon forward to the enclosing layout, so a single branch opens
                // each picker.
                fromLayout.performClick();
            } else if (id == R.id.et_filter_date_to || id == R.id.iv_filter_date_to) {
                toLayout.performClick();
            }
        }
    }


    /**
     * Drop-down row: a summary, a clear button and a nested choice list that shows or hides with
     * the arrow, with no animation.
     */
    public class DropDownViewHolder extends FilterViewHolder implements View.OnClickListener {
        TextView summaryText, clearButton;
        ImageView expandIcon;
        RecyclerView choicesList;
        LinearLayout root;
        boolean expanded;

        public DropDownViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.ll_root);
            TextView titleText = itemView.findViewById(R.id.tv_title_drop_down);
            summaryText = itemView.findViewById(R.id.tv_summary_drop_down);
            clearButton = itemView.findViewById(R.id.tv_drop_down_clear);
            expandIcon = itemView.findViewById(R.id.iv_drop_down_expand);
            choicesList = itemView.findViewById(R.id.recycler_filter_dd_choices);

            // No adapter is attached here; the clear handler below supplies one when clearing the
            // current adapter throws.
            choicesList.setLayoutManager(new LinearLayoutManager(activity));

            clearButton.setOnClickListener(this);
            expandIcon.setOnClickListener(this);
            root.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_drop_down_expand) {

                if (!expanded) {
                    // Uses the same arrow drawables as date rows: "less" while open, "expand_down"
                    // while closed.
                    FilterAdapter2.this.expandDropDown(this, getAdapterPosition(), R.drawable.less);
                } else {
                    FilterAdapter2.this.collapseDropDown(this, R.drawable.expand_down);
                }

                expanded ^= true;
            } else if (id == R.id.tv_drop_down_clear) {
                // First tries to clear the selections of the current list adapter. Any exception,
                // such as when no adapter is attached yet, leads to a new FilterChoiceAdapter2 for
                // this field, with this adapter as its callback, which is then cleared.
                try {
                    ((FilterChoiceAdapter) choicesList.getAdapter()).clearSelections();
                } catch (Exception e) {
                    choicesList.setAdapter(new FilterChoiceAdapter2(FilterAdapter2.this, filterFields.get(getAdapterPosition())));
                    ((FilterChoiceAdapter) choicesList.getAdapter()).clearSelections();
                }
            } else if (id == R.id.ll_root) {
                expandIcon.performClick();
            }
        }
    }

    /**
     * Text row that reports its text under the field-id tag in three ways: after a one-second
     * pause in typing, on the keyboard's Go or Done action, and on focus loss when the text is
     * non-empty.
     */
    public class TextViewHolder extends FilterViewHolder implements View.OnFocusChangeListener {
        TextView titleText;
        EditText inputField;

        public TextViewHolder(View itemView) {
            super(itemView);
            // Uses the same view ids as the number row.
            titleText = itemView.findViewById(R.id.tv_title_num);
            inputField = itemView.findViewById(R.id.et_num);
            inputField.setOnFocusChangeListener(this);

            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Go and Done report the text, store it in the model and hide the keyboard.
                    // Returning true consumes the action; other actions return false so the
                    // default handling runs.
                    if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                        callback.onPairAdded(inputField.getTag().toString(), inputField.getText().toString());
                        // getLayoutPosition is the index the user saw when acting, and it selects
                        // the model entry to update.
                        filterFields.get(getLayoutPosition()).setValue(inputField.getText().toString());
                        CommonUtils.hideKeyboard(activity, inputField);
                        return true;
                    }
                    return false;
                }
            });
            inputField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change cancels the pending report. A cancelled Timer cannot schedule
                    // again, so afterTextChanged always creates a new one.
                    if (textDebounceTimer != null) {
                        textDebounceTimer.cancel();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // For example, typing "ab" quickly first schedules a report for "a"; the "b"
                    // change cancels it and schedules another, so only "ab" is reported, 1000 ms
                    // after the last key.
                    textDebounceTimer = new Timer();
                    textDebounceTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // A TimerTask runs on the timer's own thread, so the report is posted
                            // to the UI thread before it reaches the callback.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // s is the live Editable, so the text sent is whatever the
                                    // field holds when the timer fires.
                                    callback.onPairAdded(inputField.getTag().toString(), s.toString());
                                }
                            });
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Empty text is skipped here, so clearing a field is reported only through the
            // debounce timer.
            if (!hasFocus) {
                EditText editText = (EditText) v;
                if (!editText.getText().toString().isEmpty()) {
                    callback.onPairAdded(v.getTag().toString(), editText.getText().toString());
                    filterFields.get(getLayoutPosition()).setValue(inputField.getText().toString());
                }
            }
        }
    }

    /**
     * Number row with the same three reporting paths as the text row, but using
     * numberDebounceTimer.
     */
    public class NumberViewHolder extends FilterViewHolder implements View.OnFocusChangeListener {
        TextView titleText;
        EditText inputField;

        public NumberViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tv_title_num);
            inputField = itemView.findViewById(R.id.et_num);
            inputField.setOnFocusChangeListener(this);

            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                        callback.onPairAdded(inputField.getTag().toString(), inputField.getText().toString());
                        CommonUtils.hideKeyboard(activity, inputField);
                        filterFields.get(getLayoutPosition()).setValue(inputField.getText().toString());
                        return true;
                    }
                    return false;
                }
            });

            inputField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Cancels only number-row reports; text-row timers are left running.
                    if (numberDebounceTimer != null) {
                        numberDebounceTimer.cancel();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Reports 1000 ms after the last change, posted to the UI thread in the same
                    // way as the text row.
                    numberDebounceTimer = new Timer();
                    numberDebounceTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onPairAdded(inputField.getTag().toString(), s.toString());
                                }
                            });
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Same rule as for text rows: on focus loss, only non-empty text is reported and
            // stored.
            if (!hasFocus) {
                EditText editText = (EditText) v;
                if (!editText.getText().toString().isEmpty()) {
                    callback.onPairAdded(v.getTag().toString(), editText.getText().toString());
                    filterFields.get(getLayoutPosition()).setValue(inputField.getText().toString());
                }
            }
        }
    }

    /**
     * Row for type 2, inflated from layout_empty; onBindViewHolder sets nothing on it.
     */
    public class EmptyViewHolder extends FilterViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
