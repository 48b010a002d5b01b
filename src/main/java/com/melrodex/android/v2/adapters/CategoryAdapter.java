/*
 * Shows one level of a category tree in a RecyclerView and lets the user walk down into it and
 * back up. Three lists are shared. displayedCategories holds the rows on screen. allItems holds
 * the current level's parent at index 0, followed by its children. parentStack holds the
 * categories entered so far, and its top is the level on screen. Tapping a row with children
 * pushes it and swaps both lists for its children, while tapping a leaf hands it to the host
 * activity. goBack pops the stack and rebuilds the previous level, and filterCategories narrows
 * displayedCategories from allItems.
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
import com.melrodex.android.v2.activity.SelectCategoryChildActivity;
import com.melrodex.models.Category;

import java.util.ArrayList;

import org.json.JSONArray;

public class CategoryAdapter extends RecyclerView.Adapter {

    Activity activity;
    ArrayList<Category> displayedCategories;
    ArrayList<Category> allItems;

    /**
     * Set only when the host is a SelectCategoryChildActivity. Every call into the activity checks
     * it for null, so other hosts get no title, empty-view, search-clearing or selection
     * callbacks.
     */
    SelectCategoryChildActivity childActivity;
    /**
     * Set to the id of the category entered by the most recent tap on a row with children.
     */
    private String currentCategoryId;
    // Stack to maintain parent categories for back navigation
    private ArrayList<Category> parentStack;
    /**
     * Id of the leaf already chosen; bound leaf rows whose id equals it, ignoring case, show a
     * checked radio button.
     */
    private String selectedId;

    /**
     * Mutates the caller's lists: the first entry of displayedCategories is removed, and
     * allItems.get(0) becomes the bottom of parentStack. Both lists must be non-empty, or remove
     * and get throw IndexOutOfBoundsException.
     */
    public CategoryAdapter(Activity activity, ArrayList<Category> displayedCategories, ArrayList<Category> allItems, String selectedId) {
        this.activity = activity;
        this.displayedCategories = displayedCategories;
        this.displayedCategories.remove(0);
        this.allItems = allItems;
        if (this.activity instanceof SelectCategoryChildActivity) {
            this.childActivity = (SelectCategoryChildActivity) this.activity;
        }
        this.allItems.get(0).getId();
        this.parentStack = new ArrayList<>();
        // Seeding the stack with the top-level parent lets goBack restore the top level after one
        // drill-down. From the top level itself, goBack pops this entry and reports there is
        // nothing left to return to.
        parentStack.add(allItems.get(0));
        this.selectedId = selectedId;
        onListUpdated(displayedCategories);
    }

    private void onListUpdated(ArrayList<Category> categories) {
    }

    /**
     * Update empty view visibility based on list state
     */
    private void updateEmptyView() {
        // Does nothing unless the activity is a SelectCategoryChildActivity.
        if (childActivity == null) {
            return;
        }
        // Swaps visibility so that exactly one of the list and the empty view is shown.
        if (displayedCategories.size() == 0) {
            childActivity.recyclerView.setVisibility(View.GONE);
            childActivity.emptyView.setVisibility(View.VISIBLE);
        } else {
            childActivity.emptyView.setVisibility(View.GONE);
            childActivity.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update action bar title
     */
    private void updateTitle(String title) {
        if (childActivity != null) {
            childActivity.setActionBarTitle(title);
        }
    }

    public int getItemCount() {
        return displayedCategories.size();
    }

    /**
     * Every row reports type 1, so onCreateViewHolder builds a CategoryViewHolder for each row;
     * the header layout is inflated only for other view types.
     */
    public int getItemViewType(int position) {
        return 1;
    }

    @NonNull
    @Override
    public BaseCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_category_item, parent, false);
            return new CategoryViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_category_header, parent, false);
            return new CategoryHeaderViewHolder(view);
        }
    }

    /**
     * Filter categories based on search query
     */
    public void filterCategories(String query) {
        // Rebuilds from allItems on each call rather than narrowing the current rows, so deleting
        // characters from the query widens the results again.
        displayedCategories.clear();
        // Starts at 1 because index 0 of allItems is the parent of the current level, not one of
        // its children. Matching is a case-insensitive substring test, so "ter" matches "Printer".
        // An empty query matches every child and restores the full level. A null query throws
        // NullPointerException.
        for (int i = 1; i < allItems.size(); i++) {
            if (allItems.get(i).getName().toLowerCase().contains(query.toLowerCase())) {
                displayedCategories.add(allItems.get(i));
            }
        }
        if (query.equals(""))
            onListUpdated(displayedCategories);
        notifyDataSetChanged();
    }

    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CategoryViewHolder) {
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            categoryViewHolder.nameText.setText(displayedCategories.get(position).getName());

            // A category with children shows an arrow and no radio button, since tapping it opens
            // its children instead of selecting it.
            if(displayedCategories.get(position).getChildCategories().size() > 0) {
                categoryViewHolder.radioButton.setVisibility(View.GONE);
                categoryViewHolder.arrowIcon.setVisibility(View.VISIBLE);
            }else {
                categoryViewHolder.arrowIcon.setVisibility(View.GONE);
                categoryViewHolder.radioButton.setVisibility(View.VISIBLE);
                if(displayedCategories.get(position).getId().equalsIgnoreCase(selectedId)) {
                    categoryViewHolder.radioButton.setChecked(true);
                } else {
                    categoryViewHolder.radioButton.setChecked(false);
                }
            }

            // Only state "1" enables the row; a null state or any other value disables the row,
            // its text and its radio button.
            if(displayedCategories.get(position).getState() != null && displayedCategories.get(position).getState().equalsIgnoreCase("1")) {
                categoryViewHolder.rowLayout.setEnabled(true);
                categoryViewHolder.nameText.setEnabled(true);
                categoryViewHolder.radioButton.setEnabled(true);
            }else {
                categoryViewHolder.rowLayout.setEnabled(false);
                categoryViewHolder.nameText.setEnabled(false);
                categoryViewHolder.radioButton.setEnabled(false);
            }
        } else if(holder instanceof CategoryHeaderViewHolder){
            CategoryHeaderViewHolder categoryHeaderViewHolder = (CategoryHeaderViewHolder) holder;
            // Position 0 gets the top-level label and any later position the sub-level label.
            categoryHeaderViewHolder.headerText.setText((position == 0) ? "Category" : "Sub Category");
        }
    }

    /**
     * Navigate back to parent category
     */
    public boolean goBack() {
        // Pops the level on screen first. If the stack is then empty there is no parent to return
        // to, and true tells the caller so. Otherwise the new top is re-expanded from its child
        // array. Trace: stack [root, A, B], pop B, rebuild A's children, title A, return false.
        parentStack.remove(parentStack.size() - 1);
        boolean isBack = true;
        if (parentStack.size() > 0) {
            Category currentParent = parentStack.get(parentStack.size() - 1);
            displayedCategories.clear();
            displayedCategories.addAll(Category.getCategoriesList(currentParent.getChildArray()));
            // As when drilling in, index 0 of allItems gets a clone of the new top, flagged with
            // setIsCurrentLevelParent(1), followed by its children.
            Category currentCategory = (Category) parentStack.get(parentStack.size() - 1).clone();
            currentCategory.setIsCurrentLevelParent(1);
            updateTitle(currentCategory.getName());
            allItems.clear();
            allItems.add(0, currentCategory);
            allItems.addAll(displayedCategories);
            onListUpdated(displayedCategories);
            notifyDataSetChanged();
            updateEmptyView();
            isBack = false;
            // The search box is cleared because displayedCategories now holds the unfiltered
            // level.
            if (childActivity != null) {
                childActivity.clearSearch();
            }
        }
        return isBack;
    }

    /**
     * Common return type that lets onCreateViewHolder hand back either a row holder or a header
     * holder.
     */
    public class BaseCategoryViewHolder extends RecyclerView.ViewHolder {

        public BaseCategoryViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class CategoryHeaderViewHolder extends BaseCategoryViewHolder {
        TextView headerText;
        public CategoryHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.tv_category_head);
        }
    }

    public class CategoryViewHolder extends BaseCategoryViewHolder {

        LinearLayout rowLayout;
        TextView nameText;
        RadioButton radioButton;
        ImageView arrowIcon;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.rl_category);
            nameText = itemView.findViewById(R.id.tv_category);
            radioButton = itemView.findViewById(R.id.rb_category);
            arrowIcon = itemView.findViewById(R.id.iv_category);
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // getAdapterPosition returns -1 when the holder is not bound to a row, for
                    // example during a data change, so such a tap is ignored.
                    if (position > -1) {
                        if (displayedCategories.get(position).getChildCategories().size() > 0) {
                            // The uncloned category is pushed, so goBack later rebuilds this level
                            // from its child array.
                            parentStack.add(displayedCategories.get(position));
                            Category parentCategory = (Category) displayedCategories.get(position).clone();
                            if (parentCategory != null) {
                                parentCategory.setChildArray(new JSONArray());
                                parentCategory.setIsCurrentLevelParent(1);
                                updateTitle(parentCategory.getName());
                                // The right-hand side reads the tapped category from the old list
                                // before displayedCategories is replaced by a new list of its
                                // children.
                                displayedCategories = Category.getCategoriesList(displayedCategories.get(position).getChildArray());
                                currentCategoryId = parentCategory.getId();
                                allItems.clear();
                                allItems.add(0, parentCategory);
                                allItems.addAll(displayedCategories);
                                onListUpdated(displayedCategories);
                                notifyDataSetChanged();
                                updateEmptyView();
                                if (childActivity != null) {
                                    childActivity.clearSearch();
                                }
                            }
                        } else {
                            // A leaf ends the walk: the tapped category is passed back to the host
                            // activity.
                            if (childActivity != null)
                                childActivity.returnCategory(displayedCategories.get(position));
                        }
                    }
                }
            });
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the radio button runs the row's handler, so both targets select or
                    // drill in the same way.
                    rowLayout.performClick();
                }
            });
        }
    }
}
