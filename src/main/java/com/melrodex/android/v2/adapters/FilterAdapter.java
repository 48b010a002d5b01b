/*
 * Runs a filter panel as one flat RecyclerView list of string rows. Fixed header tokens stand for
 * accounts, cards, date range and status, and while a header is expanded its account names, card
 * names or status texts sit right after it. Each row's view type comes from its string, and a
 * choice row finds its section by walking up to the nearest header. Check boxes, clear buttons and
 * date pickers update the shared selection fields. Each such change then sends the whole filter
 * state to the callback and rebinds all rows.
 */
package com.melrodex.android.v2.adapters;

import android.animation.Animator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.SmsFilterFragment;
import com.melrodex.utils.MelrodexUtils;

import app.constants.SmsConstants;
import app.provider.SmsExpenseDefaultsDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.BaseHolder> {
    /**
     * View types returned by getItemViewType. The accounts, cards and status header types share
     * one layout in onCreateViewHolder.
     */
    private final int ITEM_DATE_RANGE = 3;
    private final int ITEM_DROP_DOWN = 0;
    private final int ITEM_DROP_DOWN_CHOICE = 1;
    private final int ITEM_DROP_DOWN_CARDS = 2;
    private final int ITEM_DROP_DOWN_STATUS = 4;
    /**
     * Section codes returned by sectionCodeAt. They are kept apart from the view types so a choice
     * row is classed by the header above it, not by its own string.
     */
    private final int SECTION_ACCOUNTS = 50;
    private final int SECTION_CARDS = 51;
    private final int SECTION_STATUS = 52;
    /**
     * Every header token contains "head". sectionCodeAt stops at the first header row at or above
     * the given position.
     */
    private final String DROP_DOWN_ACCOUNTS = "head-acc";
    private final String DROP_DOWN_CARDS = "head-card";
    private final String DROP_DOWN_DATE_RANGE = "head-date-range";
    private final String DROP_DOWN_STATUS = "head-status";
    /**
     * Receives the full filter state (accounts, cards, both dates, status) after each filter
     * change.
     */
    SmsFilterFragment.SmsFilterListener callback;
    Context context;
    /**
     * Taken from the constructor's map keys in the maps' insertion order. Expand inserts them as
     * rows and collapse removes exactly this many.
     */
    List<String> accountNames;
    List<String> cardNames;
    /**
     * These texts match the keys written into statusFilter. Expand inserts them after the status
     * header, and collapse removes that many rows from there.
     */
    String[] statusOptions = {"Filed", "Not Filed"};
    /**
     * Trimmed names of checked choices, in check order. They go to the callback and are used on
     * bind to set each check box.
     */
    ArrayList<String> selectedAccounts;
    ArrayList<String> selectedCards;
    /**
     * The rows on screen. getItemCount is its size, and every position the adapter handles indexes
     * into it.
     */
    List<String> items;
    /**
     * Dates as written into the edit fields by the pickers, or empty when that end of the range is
     * unset.
     */
    String fromDate, toDate;
    /**
     * Holds a key mapped to true for each checked status text. Bind and the clear button only look
     * at which keys are present.
     */
    JSONObject statusFilter;
    SharedPreferences preferences;
    /**
     * Comma-terminated lists of checked names. Bind shows them under the header with the last
     * comma dropped.
     */
    String accountSummary, cardSummary;
    /**
     * companyId prefixes every labelMap key. The titles carry the name count and are set only for
     * a section that has names.
     */
    String companyId, accountsTitle, cardsTitle;
    /**
     * Display labels keyed by company id, a colon and the raw name.
     */
    androidx.collection.ArrayMap<String, String> labelMap;
    /**
     * Filled from the JSON array stored under "activatedAccounts" in the parse preferences.
     */
    ArrayList<String> activatedAccounts;
    JSONArray activatedAccountsArray;

    /**
     * Builds the initial header rows: accounts and cards only when their map has keys, date range
     * and status always. With three accounts and no cards the rows are head-acc, head-date-range,
     * head-status.
     */
    public FilterAdapter(Context context, SmsFilterFragment.SmsFilterListener callback, LinkedHashMap<String, Integer> accountUidNameMap, LinkedHashMap<String, Integer> cardUidNameMap) {
        this.callback = callback;
        this.context = context;
        // LinkedHashMap keeps insertion order, so the rows later appear in the order the caller
        // put the names in.
        accountNames = new ArrayList<>(accountUidNameMap.keySet());
        cardNames = new ArrayList<>(cardUidNameMap.keySet());
        selectedAccounts = new ArrayList<>();
        selectedCards = new ArrayList<>();
        statusFilter = new JSONObject();
        items = new ArrayList<>();
        fromDate = "";
        toDate = "";
        statusFilter = new JSONObject();
        accountSummary = "";
        cardSummary = "";
        SmsExpenseDefaultsDao smsExpenseDefaultsDao=new SmsExpenseDefaultsDao(context);
        labelMap = smsExpenseDefaultsDao.getDefaultNames();
        if (accountNames.size() > 0) {
            items.add(DROP_DOWN_ACCOUNTS);
            // Three names give "Accounts (3)". DropDownHolder and the expand code later pick the
            // section by the word in this title.
            accountsTitle = "Accounts (" + accountNames.size() + ")";
        }
        if (cardNames.size() > 0) {
            items.add(DROP_DOWN_CARDS);
            cardsTitle = "Cards (" + cardNames.size() + ")";
        }
        items.add(DROP_DOWN_DATE_RANGE);
        items.add(DROP_DOWN_STATUS);
        activatedAccounts = new ArrayList<>();
        // The company id falls back to an empty string when no value is stored.
        SharedPreferences prefs = context.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        companyId = prefs.getString("melrodex-cid", "");
        // A missing key parses as an empty array. On a JSON error the list keeps any entries added
        // before the failure.
        try {
            preferences = context.getSharedPreferences(SmsConstants.smsParsePrefKey, Context.MODE_PRIVATE);
            activatedAccountsArray = new JSONArray(preferences.getString("activatedAccounts", "[]"));
            for (int i = 0; i < activatedAccountsArray.length(); i++) {
                activatedAccounts.add(activatedAccountsArray.getString(i));
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Rotates the icon, then slides the date selection up by its own height while fading it out
     * over 300 ms. The view is set GONE only when the slide ends, so the motion stays visible.
     */
    private void hideDateRange(DateRangeHolder holder, int icon) {
        rotateIcon(holder.expandIcon, 180, icon);
        holder.selectionLayout.animate().
                translationY(holder.selectionLayout.getHeight() * -1).
                alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                holder.selectionLayout.clearAnimation();
                holder.selectionLayout.setVisibility(View.GONE);
                // The summary reappears only when bind has written text into it, which happens
                // only when a date is set.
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
     * Hides the summary at once, then slides the selection back to its resting place and fades it
     * in over 300 ms.
     */
    private void showDateRange(DateRangeHolder holder, int icon) {
        holder.summaryText.setVisibility(View.GONE);
        rotateIcon(holder.expandIcon, 180, icon);
        // The view's property animator is shared with hideDateRange and setListener replaces its
        // listener. Setting one here keeps the hide listener from setting the view GONE when this
        // animation ends.
        holder.selectionLayout.animate().
                translationY(0).alpha(1.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Made visible at the start because hideDateRange left it GONE, so the fade from
                // alpha 0 can be seen.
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
     * Chooses the section from the title text and removes the choices that sit directly after its
     * header: a header at 0 with 3 accounts removes positions 1 to 3.
     */
    private void collapseDropDown(DropDownHolder holder, String title, int icon) {
        // The summary shows again only if bind filled it, that is when something in this section
        // is selected.
        if (holder.summaryText.getText().toString().length() > 0) {
            holder.summaryText.setVisibility(View.VISIBLE);
            holder.summaryText.invalidate();
        } else {
            holder.summaryText.setVisibility(View.GONE);
        }
        int pos;
        // The section is chosen by the word in the title that bind set, as in "Cards (2)".
        if (title.toLowerCase().contains("accounts")) {
            pos = items.indexOf(DROP_DOWN_ACCOUNTS);
            // subList().clear() removes the range from items itself, and the matching notify lets
            // RecyclerView drop just those rows.
            items.subList(pos + 1, pos + 1 + accountNames.size()).clear();
            notifyItemRangeRemoved(pos + 1, accountNames.size());
        } else if (title.toLowerCase().contains("cards")) {
            pos = items.indexOf(DROP_DOWN_CARDS);
            items.subList(pos + 1, pos + 1 + cardNames.size()).clear();
            notifyItemRangeRemoved(pos + 1, cardNames.size());
        } else if (title.toLowerCase().contains("status")) {
            pos = items.indexOf(DROP_DOWN_STATUS);
            items.subList(pos + 1, pos + 1 + statusOptions.length).clear();
            notifyItemRangeRemoved(pos + 1, statusOptions.length);
        }
        rotateIcon(holder.expandIcon, 180, icon);
    }

    /**
     * Inserts this section's names or status texts right after its header and hides the summary
     * while they show. With the cards header at 1 and two card names, rows 2 and 3 are inserted.
     */
    private void expandDropDown(DropDownHolder holder, String title, int icon) {
        holder.summaryText.setVisibility(View.GONE);
        int pos;
        if (title.toLowerCase().contains("accounts")) {
            // indexOf still finds the header after a section above it has been expanded and
            // shifted it down.
            pos = items.indexOf(DROP_DOWN_ACCOUNTS);
            items.addAll(pos + 1, accountNames);
            notifyItemRangeInserted(pos + 1, accountNames.size());
        } else if (title.toLowerCase().contains("cards")) {
            pos = items.indexOf(DROP_DOWN_CARDS);
            items.addAll(pos + 1, cardNames);
            notifyItemRangeInserted(pos + 1, cardNames.size());
        } else if (title.toLowerCase().contains("status")) {
            pos = items.indexOf(DROP_DOWN_STATUS);
            // Both status texts are inserted, and getItemViewType classes them as choice rows.
            items.addAll(pos + 1, Arrays.asList(statusOptions));
            notifyItemRangeInserted(pos + 1, statusOptions.length);
        }
        rotateIcon(holder.expandIcon, 180, icon);
    }

    /**
     * Sends the full filter state to the callback, then rebinds every row so summaries, check
     * boxes and date fields match it.
     */
    private void applyFilters() {
        callback.onSmsParsed(selectedAccounts, selectedCards, fromDate, toDate, statusFilter);
        this.notifyDataSetChanged();
    }

    // Walks up from the given position to the nearest header and returns its section code, or -1.
    private int sectionCodeAt(int i) {
        int section = -1;
        // A position of -1, as getAdapterPosition gives for an unbound holder, skips the loop and
        // returns -1.
        for (; i >= 0; i--) {
            // Any row that is not a choice ends the walk. The date range header matches no case,
            // so a row below it gives -1.
            if (getItemViewType(i) != ITEM_DROP_DOWN_CHOICE) {
                String viewType = items.get(i);
                switch (viewType) {
                    case DROP_DOWN_ACCOUNTS:
                        section = SECTION_ACCOUNTS;
                        break;
                    case DROP_DOWN_CARDS:
                        section = SECTION_CARDS;
                        break;
                    case DROP_DOWN_STATUS:
                        section = SECTION_STATUS;
                        break;
                }
                break;
            }
        }
        return section;
    }


    @Override
    public int getItemViewType(int position) {
        // Header tokens are matched ignoring case. Every other string, whether an account, card or
        // status text, is a choice row.
        if (items.get(position).equalsIgnoreCase(DROP_DOWN_ACCOUNTS)) {
            return ITEM_DROP_DOWN;
        }
        if (items.get(position).equalsIgnoreCase(DROP_DOWN_CARDS)) {
            return ITEM_DROP_DOWN_CARDS;
        }
        if (items.get(position).equalsIgnoreCase(DROP_DOWN_DATE_RANGE)) {
            return ITEM_DATE_RANGE;
        }
        if (items.get(position).equalsIgnoreCase(DROP_DOWN_STATUS)) {
            return ITEM_DROP_DOWN_STATUS;
        }
        return ITEM_DROP_DOWN_CHOICE;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Turns the icon about its centre from 0 to the angle in 300 ms. It keeps the final pose, so
     * the flipped arrow stays until ExpandIconListener clears it and sets the end drawable.
     */
    private void rotateIcon(ImageView icon, float angle, int endIcon) {
        RotateAnimation rotate = new RotateAnimation(0, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        rotate.setAnimationListener(new ExpandIconListener(this, icon, endIcon));
        icon.startAnimation(rotate);
    }

    // Joins the names into a comma-terminated summary.
    private String joinSummary(List<String> names) {
        StringBuilder summary = new StringBuilder();
        for (String name : names) {
            summary.append(name).append(",");
        }
        return summary.toString();
    }

    /**
     * Summaries are comma-terminated lists. Selecting A then B gives "A,B,", and deselecting A
     * rebuilds the summary from the remaining selection to leave "B,". The list remove drops only
     * the first equal entry.
     */
    public void selectChoice(String choice, boolean select, int pos) {
        // Trimmed before it is stored in a list or summary or compared with the status texts.
        choice = choice.trim();
        // The section comes from the header above pos, so pos must be the choice's current row.
        if (sectionCodeAt(pos) == SECTION_ACCOUNTS) {
            if (select) {
                selectedAccounts.add(choice);
                accountSummary += choice + ",";
            } else {
                selectedAccounts.remove(choice);
                accountSummary = joinSummary(selectedAccounts);
            }
        } else if (sectionCodeAt(pos) == SECTION_CARDS) {
            if (select) {
                selectedCards.add(choice);
                cardSummary += choice + ",";
            } else {
                selectedCards.remove(choice);
                cardSummary = joinSummary(selectedCards);
            }
        } else if (sectionCodeAt(pos) == SECTION_STATUS) {
            // Status keys are written in fixed casing whatever the case of the incoming text.
            // Removing a key that is absent has no effect.
            try {
                if (choice.equalsIgnoreCase("filed")) {
                    if (!select) {
                        statusFilter.remove("Filed");
                    } else {
                        statusFilter.put("Filed", true);
                    }
                } else if (choice.equalsIgnoreCase("not filed")) {
                    if (!select) {
                        statusFilter.remove("Not Filed");
                    } else {
                        statusFilter.put("Not Filed", true);
                    }
                }
            } catch (JSONException ignored) {

            }
        }
        // The callback runs even when pos lies in no section. The full rebind refreshes header
        // summaries and check boxes.
        callback.onSmsParsed(selectedAccounts, selectedCards, fromDate, toDate, statusFilter);
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull BaseHolder holder, int i) {
        // Choice row: idText keeps the raw name that selection uses, and nameText shows this
        // company's label from labelMap, or the raw name when there is none.
        if (holder instanceof FilterChoiceHolder) {
            String item = items.get(i);
            ((FilterChoiceHolder) holder).idText.setText(item);
            ((FilterChoiceHolder) holder).nameText.setText((labelMap.get(companyId + ":" + item) != null) ? labelMap.get(companyId + ":" + item) : item);
            final FilterChoiceHolder choiceHolder = (FilterChoiceHolder) holder;
            // Detached before setChecked, so restoring the box on a recycled holder does not call
            // selectChoice and change the selection.
            choiceHolder.checkBox.setOnCheckedChangeListener(null);
            if (sectionCodeAt(i) == SECTION_ACCOUNTS) {
                if (!selectedAccounts.contains(choiceHolder.idText.getText().toString())) {
                    ((FilterChoiceHolder) holder).checkBox.setChecked(false);
                } else {
                    ((FilterChoiceHolder) holder).checkBox.setChecked(true);
                }
            } else if (sectionCodeAt(i) == SECTION_CARDS) {
                if (!selectedCards.contains(choiceHolder.idText.getText().toString())) {
                    ((FilterChoiceHolder) holder).checkBox.setChecked(false);
                } else {
                    ((FilterChoiceHolder) holder).checkBox.setChecked(true);
                }
            } else if (sectionCodeAt(i) == SECTION_STATUS) {
                // Status rows are matched by their shown text rather than by idText.
                if (choiceHolder.nameText.getText().toString().equalsIgnoreCase("filed")) {
                    if (!statusFilter.has("Filed")) {
                        ((FilterChoiceHolder) holder).checkBox.setChecked(false);
                    } else {
                        ((FilterChoiceHolder) holder).checkBox.setChecked(true);
                    }
                } else if (choiceHolder.nameText.getText().toString().equalsIgnoreCase("not filed")) {
                    if (!statusFilter.has("Not Filed")) {
                        ((FilterChoiceHolder) holder).checkBox.setChecked(false);
                    } else {
                        ((FilterChoiceHolder) holder).checkBox.setChecked(true);
                    }
                }
            }
            choiceHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Uses the holder's current adapter position. The listener is replaced on
                    // every bind.
                    selectChoice(choiceHolder.idText.getText().toString(), b, choiceHolder.getAdapterPosition());
                }
            });
        } else if (holder instanceof DropDownHolder) {
            // Header row: title, summary and clear button are filled from the section's stored
            // state.
            String item = items.get(i);
            String summary;
            // The row string is lowered and tested for the fixed header token.
            if (items.get(i).toLowerCase().contains(DROP_DOWN_ACCOUNTS)) {
                ((DropDownHolder) holder).titleText.setText(accountsTitle);
                if (!accountSummary.isEmpty()) {
                    // Drops the trailing comma, so "A,B," shows as "A,B". The clear button shows
                    // only while something is selected.
                    summary = accountSummary.toString().substring(0, accountSummary.length() - 1);
                    ((DropDownHolder) holder).summaryText.setText(summary);
                    ((DropDownHolder) holder).clearButton.setVisibility(View.VISIBLE);
                } else {
                    ((DropDownHolder) holder).summaryText.setText("");
                    ((DropDownHolder) holder).clearButton.setVisibility(View.GONE);
                }
            } else if (items.get(i).toLowerCase().contains(DROP_DOWN_CARDS)) {
                ((DropDownHolder) holder).titleText.setText(cardsTitle);
                if (!cardSummary.isEmpty()) {
                    summary = cardSummary.toString().substring(0, cardSummary.length() - 1);
                    ((DropDownHolder) holder).summaryText.setText(summary);
                    ((DropDownHolder) holder).clearButton.setVisibility(View.VISIBLE);
                } else {
                    ((DropDownHolder) holder).summaryText.setText("");
                    ((DropDownHolder) holder).clearButton.setVisibility(View.GONE);
                }
            } else if (items.get(i).toLowerCase().contains(DROP_DOWN_STATUS)) {
                ((DropDownHolder) holder).titleText.setText("Status");
                // Each present status key is appended with ", ", so both checked leave a trailing
                // separator. The clear button appears as soon as one key exists.
                Iterator<String> summaryList = statusFilter.keys();
                ((DropDownHolder) holder).clearButton.setVisibility(View.GONE);
                ((DropDownHolder) holder).summaryText.setText("");
                while (summaryList.hasNext()) {
                    summary = summaryList.next();
                    ((DropDownHolder) holder).summaryText.append(summary + ", ");
                    ((DropDownHolder) holder).clearButton.setVisibility(View.VISIBLE);
                }
            }
        } else if (holder instanceof DateRangeHolder) {
            // Date range row: the edit fields always mirror fromDate and toDate.
            DateRangeHolder dateRangeHolder = ((DateRangeHolder) holder);
            dateRangeHolder.fromEdit.setText(fromDate);
            dateRangeHolder.toEdit.setText(toDate);
            // With neither date set, the clear button and summary are hidden. Otherwise the
            // summary reads "F to T", with "-" for an unset to date, and hideDateRange decides
            // when it is visible.
            if (fromDate.isEmpty() && toDate.isEmpty()) {
                dateRangeHolder.clearButton.setVisibility(View.GONE);
                dateRangeHolder.summaryText.setText("");
                dateRangeHolder.summaryText.setVisibility(View.GONE);
            } else {
                dateRangeHolder.clearButton.setVisibility(View.VISIBLE);
                dateRangeHolder.summaryText.setText(fromDate + " to " + (toDate.isEmpty() ? "-" : toDate));
            }
        }
    }


    @NonNull
    @Override
    public BaseHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Accounts, cards and status headers share the drop-down layout, and any other type gets
        // the empty layout.
        if (i == ITEM_DROP_DOWN_CHOICE) {
            View choiceView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_filter_dd_choice, viewGroup, false);
            return new FilterChoiceHolder(choiceView);
        } else if (i == ITEM_DROP_DOWN || i == ITEM_DROP_DOWN_CARDS || i == ITEM_DROP_DOWN_STATUS) {
            View ddView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_filter_drop_down, viewGroup, false);
            return new DropDownHolder(ddView);
        } else if (i == ITEM_DATE_RANGE) {
            View dateRangeView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_filter_date_range, viewGroup, false);
            return new DateRangeHolder(dateRangeView);
        } else {
            View emptyView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_empty, viewGroup, false);
            return new EmptyHolder(emptyView);
        }
    }

    /**
     * Common holder type so one adapter can bind every row kind.
     */
    public class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Header row for accounts, cards or status. Clicks on the root, icon and clear button all come
     * to onClick.
     */
    public class DropDownHolder extends BaseHolder implements View.OnClickListener {
        LinearLayout rootLayout;
        TextView titleText, summaryText, clearButton;
        ImageView expandIcon;
        RecyclerView choicesList;
        /**
         * Starts false and lives in this holder, not the adapter. It flips on each expand-icon
         * click.
         */
        boolean expanded;

        public DropDownHolder(@NonNull View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.ll_root);
            titleText = itemView.findViewById(R.id.tv_title_drop_down);
            summaryText = itemView.findViewById(R.id.tv_summary_drop_down);
            clearButton = itemView.findViewById(R.id.tv_drop_down_clear);
            expandIcon = itemView.findViewById(R.id.iv_drop_down_expand);
            choicesList = itemView.findViewById(R.id.recycler_filter_dd_choices);
            choicesList.setLayoutManager(new LinearLayoutManager(context));
            clearButton.setOnClickListener(this);
            expandIcon.setOnClickListener(this);
            rootLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            switch (viewId) {
                case R.id.tv_drop_down_clear:
                    // The section is read from the title text, as in "Accounts (3)".
                    if (titleText.getText().toString().toLowerCase().contains("accounts")) {
                        selectedAccounts.clear();
                        accountSummary = "";
                    }
                    if (titleText.getText().toString().toLowerCase().contains("cards")) {
                        selectedCards.clear();
                        cardSummary = "";
                    }
                    if (titleText.getText().toString().toLowerCase().contains("status")) {
                        // Status is cleared by replacing the object, and its summary text is
                        // emptied here directly.
                        statusFilter = new JSONObject();
                        summaryText.setText("");
                    }
                    // Sends the cleared state out, and the rebind hides the clear button and
                    // summary.
                    callback.onSmsParsed(selectedAccounts, selectedCards, fromDate, toDate, statusFilter);
                    FilterAdapter.this.notifyDataSetChanged();
                    break;
                case R.id.ll_root:
                    // A tap anywhere on the header acts as a tap on the icon, so both go through
                    // the expand branch.
                    expandIcon.performClick();
                    break;
                case R.id.iv_drop_down_expand:
                    // Expanding swaps in the "less" image after the rotation, and collapsing swaps
                    // in "expand_down".
                    if (!expanded) {
                        expandDropDown(this, titleText.getText().toString(), R.drawable.less);
                    } else {
                        collapseDropDown(this, titleText.getText().toString(), R.drawable.expand_down);
                    }
                    expanded = !expanded;
                    break;
            }
        }
    }

    /**
     * Choice row with a check box. idText holds the raw name and nameText the label shown.
     */
    public class FilterChoiceHolder extends BaseHolder implements CheckBox.OnCheckedChangeListener {
        TextView nameText, idText;
        CheckBox checkBox;

        public FilterChoiceHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_choice_name);
            checkBox = itemView.findViewById(R.id.cb_filter_dd_choice);
            idText = itemView.findViewById(R.id.tv_id);
        }

        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean status) {
            // getAdapterPosition gives the row's current place, which sectionCodeAt needs to find
            // the section.
            selectChoice(idText.getText().toString(), status, getAdapterPosition());
        }
    }

    /**
     * Date range header with from and to pickers. expanded tracks whether the selection area is
     * shown.
     */
    public class DateRangeHolder extends BaseHolder implements View.OnClickListener {
        boolean expanded;
        LinearLayout rootLayout, selectionLayout;
        TextView summaryText, clearButton;
        ImageView expandIcon, fromIcon, toIcon;
        RelativeLayout fromLayout, toLayout;
        EditText fromEdit, toEdit;
        public DateRangeHolder(@NonNull View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.ll_root);
            TextView titleText = itemView.findViewById(R.id.tv_title_date_range);
            summaryText = itemView.findViewById(R.id.tv_summary_date_range);
            clearButton = itemView.findViewById(R.id.tv_date_range_clear);
            expandIcon = itemView.findViewById(R.id.iv_date_range_expand);
            fromIcon = itemView.findViewById(R.id.iv_filter_date_from);
            toIcon = itemView.findViewById(R.id.iv_filter_date_to);
            selectionLayout = itemView.findViewById(R.id.ll_filter_date_selection);
            fromLayout = itemView.findViewById(R.id.rl_filter_date_from);
            toLayout = itemView.findViewById(R.id.rl_filter_date_to);
            fromEdit = itemView.findViewById(R.id.et_filter_date_from);
            toEdit = itemView.findViewById(R.id.et_filter_date_to);

            // Every tappable part goes through onClick. Icons and edit fields forward to their
            // from or to layout.
            clearButton.setOnClickListener(this);
            expandIcon.setOnClickListener(this);
            fromLayout.setOnClickListener(this);
            toLayout.setOnClickListener(this);
            toIcon.setOnClickListener(this);
            fromIcon.setOnClickListener(this);
            fromEdit.setOnClickListener(this);
            toEdit.setOnClickListener(this);
            rootLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            switch (viewId) {
                // Empties both dates. The rebind from applyFilters clears the fields and hides the
                // summary and clear button.
                case R.id.tv_date_range_clear:
                    fromDate = "";
                    toDate = "";
                    applyFilters();
                    break;
                case R.id.ll_root:
                    expandIcon.performClick();
                    break;
                // Edit fields and icons forward to their layout, so each picker is opened from one
                // place.
                case R.id.et_filter_date_from:
                case R.id.iv_filter_date_from:
                    fromLayout.performClick();
                    break;
                case R.id.et_filter_date_to:
                case R.id.iv_filter_date_to:
                    toLayout.performClick();
                    break;
                case R.id.iv_date_range_expand:
                    if (!expanded) {
                        showDateRange(this, R.drawable.less);
                    } else {
                        hideDateRange(this, R.drawable.expand_down);
                    }
                    expanded = !expanded;
                    break;
                case R.id.rl_filter_date_from:
                    // Opens the picker at the current from date, or at today when none is set.
                    long mDay, mMonth, mYear;
                    Calendar calendar = Calendar.getInstance();
                    // The "to" date, if set, caps the selectable "from" date.
                    final long max = MelrodexUtils.parseDateToMillisSafe(toEdit.getText().toString(), "yyyy-MM-dd");
                    // Calendar.MONTH counts from 0, which is what DatePickerDialog expects.
                    if (!fromEdit.getText().toString().isEmpty()) {
                        calendar.setTimeInMillis(MelrodexUtils.parseDateToMillisSafe(fromEdit.getText().toString(), "yyyy-MM-dd"));
                        mDay = calendar.get(Calendar.DAY_OF_MONTH);
                        mMonth = calendar.get(Calendar.MONTH);
                        mYear = calendar.get(Calendar.YEAR);
                    } else {
                        mDay = calendar.get(Calendar.DAY_OF_MONTH);
                        mMonth = calendar.get(Calendar.MONTH);
                        mYear = calendar.get(Calendar.YEAR);
                    }
                    DatePickerDialog successDatePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int month, int day) {
                            // getAdapterPosition is -1 once the holder is no longer bound, and the
                            // pick is then ignored.
                            if (getAdapterPosition() > -1) {
                                // Picker months start at 0, so 1 is added. Parts are not zero
                                // padded, so day 5 is written as 5.
                                String mDate = year + "-" + (month + 1) + "-" + day;
                                Calendar maxCalendar=Calendar.getInstance();
                                // A max of 0 is treated as having no to date, and the end of today
                                // is used instead.
                                maxCalendar.setTimeInMillis(max==0? MelrodexUtils.endOfTodayMillis():max);
                                // A later date shows a toast and leaves fromEdit unchanged.
                                // fromDate is still reread from the field and the filters are
                                // applied.
                                if (maxCalendar.getTimeInMillis() >= MelrodexUtils.parseDateToMillisSafe(mDate, "yyyy-MM-dd")) {
                                    fromEdit.setText(mDate);
                                } else {
                                    Toast.makeText(context, "Please select valid date", Toast.LENGTH_SHORT).show();
                                }
                                fromDate = fromEdit.getText().toString();
                                applyFilters();
                            }
                        }
                    }
                            , (int) mYear, (int) mMonth, (int) mDay);
                    // The picker itself caps selection at the same bound used in onDateSet.
                    successDatePickerDialog.getDatePicker().setMaxDate(
                            max==0? MelrodexUtils.endOfTodayMillis():max);
                    successDatePickerDialog.show();
                    break;
                case R.id.rl_filter_date_to:
                    // Opens at the current to date, or at today when none is set.
                    Calendar toCalendar = Calendar.getInstance();
                    long toDay;
                    long toMonth;
                    long toYear;
                    if (!toEdit.getText().toString().isEmpty()) {
                        toCalendar.setTimeInMillis(MelrodexUtils.parseDateToMillisSafe(toEdit.getText().toString(), "yyyy-MM-dd"));
                        toDay = toCalendar.get(Calendar.DAY_OF_MONTH);
                        toMonth = toCalendar.get(Calendar.MONTH);
                        toYear = toCalendar.get(Calendar.YEAR);
                    } else {
                        toDay = toCalendar.get(Calendar.DAY_OF_MONTH);
                        toMonth = toCalendar.get(Calendar.MONTH);
                        toYear = toCalendar.get(Calendar.YEAR);
                    }
                    DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            // Ignores the pick once the holder is unbound, as in the from picker.
                            if (getAdapterPosition() > -1) {
                                String mDate = year + "-" + (month + 1) + "-" + day;
                                Calendar maxDateCalendar = Calendar.getInstance();
                                String fromEditedDate = fromEdit.getText().toString();
                                // The from date is the lower bound, and with no from date the
                                // bound is 0.
                                long min = fromEditedDate.isEmpty() ? 0 : MelrodexUtils.parseDateToMillisSafe(fromEditedDate, "yyyy-MM-dd");
                                if (min != 0) {
                                    // maxDateCalendar holds that lower bound, not a maximum.
                                    maxDateCalendar.setTimeInMillis(min);
                                } else {
                                    maxDateCalendar.setTimeInMillis(0);
                                }
                                Calendar cl = Calendar.getInstance();
                                cl.setTimeInMillis(MelrodexUtils.endOfTodayMillis());
                                long enteredTime = MelrodexUtils.parseDateToMillisSafe(mDate, "yyyy-MM-dd");
                                // Accepted only from the from date up to the end of today.
                                // Otherwise the toast shows and toEdit keeps its old value.
                                if (enteredTime >= maxDateCalendar.getTimeInMillis() &&
                                        enteredTime <= cl.getTimeInMillis()) {
                                    toEdit.setText(mDate);


                                } else {
                                    Toast.makeText(context, "Please select valid date", Toast.LENGTH_SHORT).show();
                                }
                                // toDate is reread from the field whether or not the pick was
                                // accepted, then the filters are applied.
                                toDate = toEdit.getText().toString();
                                applyFilters();
                            }
                        }
                    }, (int) toYear, (int) toMonth, (int) toDay);
                    // The picker limits match the check in onDateSet: the from date or 0 below,
                    // the end of today above.
                    String fromEditedDate = fromEdit.getText().toString();
                    long min = fromEditedDate.isEmpty() ? 0 : MelrodexUtils.parseDateToMillisSafe(fromEditedDate, "yyyy-MM-dd");
                    datePickerDialog.getDatePicker().setMinDate(min);
                    datePickerDialog.getDatePicker().setMaxDate(MelrodexUtils.endOfTodayMillis());
                    datePickerDialog.show();

                    break;

            }
        }
    }

    /**
     * Holds the empty layout inflated for any view type not matched in onCreateViewHolder.
     */
    public class EmptyHolder extends BaseHolder {
        public EmptyHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
