/*
 * Backs an ExpandableListView of categories. Each group is a Category from the list, and its
 * children are the map entry keyed by that group's name, so the map needs an entry for every group
 * name. Row views are inflated fresh on each call and convertView is not reused. Their check mark
 * and text style come from the categories' selection flags and from the id passed at construction.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;

import com.melrodex.android.v2.R;
import com.melrodex.models.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryExpandableAdapter extends BaseExpandableListAdapter {

    private Activity activity;
    private ArrayList<Category> groups;
    private HashMap<String, List<Category>> children;
    /**
     * Id of the group to draw as checked. getGroupView compares it with each group id, ignoring
     * case.
     */
    private String selectedId;
    /**
     * When true, group rows show the pedigree instead of the name. It is read while rows are
     * drawn, so a change shows the next time the list redraws.
     */
    private boolean showPedigree = false;

    public CategoryExpandableAdapter(Activity activity, ArrayList<Category> groups,
                                     HashMap<String, List<Category>> children, String id) {
        this.activity = activity;
        this.groups = groups;
        this.children = children;
        this.selectedId = id;
    }
    @Override
    public Category getChild(int groupPosition, int childPosition) {
        // Children are found by group name, not by position, so two groups with the same name
        // share one child list.
        return children.get(groups.get(groupPosition).getName()).get(childPosition);
    }

    @Override
    public Category getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public void setShowPedigree(boolean showPedigree)
    {
        this.showPedigree = showPedigree;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are bare positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View v = null;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.layout_sub_category_item_choice, null);
        CheckedTextView textV = (CheckedTextView) v.findViewById(R.id.text_checked);
        Category child = children.get(groups.get(groupPosition).getName()).get(childPosition);
        textV.setText(getChild(groupPosition,childPosition).getName());
        // A child's check state and style follow only its own isSelected flag. The accent style is
        // used for checked rows and the normal body style otherwise.
        if (getChild(groupPosition,childPosition).isSelected()) {
            textV.setChecked(true);
            textV.setTextAppearance(activity, R.style.accent_heading2);
        } else {
            textV.setChecked(false);
            textV.setTextAppearance(activity, R.style.normal_body_large);
        }
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Logs at error level every time the list asks for a count, then repeats the same name
        // lookup to return the size.
        Log.e("getChildCount", groups.get(groupPosition).getPedigree()+"-"+children.get(groups.get(groupPosition).getName()).size());
        return children.get(groups.get(groupPosition).getName()).size();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View v = null;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.layout_category_item_choice, null);
        String name = getGroup(groupPosition).getPedigree();
        CheckedTextView textV = (CheckedTextView) v.findViewById(R.id.text_checked);
        // Groups not marked isShowSelected get an arrow whose direction follows the expanded
        // state. The others are checked by their own isSelected flag.
        if (!getGroup(groupPosition).isShowSelected()) {
            if (isExpanded)
                textV.setCheckMarkDrawable(R.drawable.ic_arrow_drop_up_black_24dp);
            else
                textV.setCheckMarkDrawable(R.drawable.aa_chevron_right_dark_16dp);
            textV.setTextAppearance(activity, R.style.normal_body_large);
        } else {
            if (getGroup(groupPosition).isSelected()) {
                textV.setChecked(true);
                textV.setTextAppearance(activity, R.style.accent_heading2);
            } else {
                textV.setChecked(false);
                textV.setTextAppearance(activity, R.style.normal_body_large);
            }
        }

        textV.setText(!showPedigree ? getGroup(groupPosition).getName() : getGroup(groupPosition).getPedigree());
        // This comparison sets the final check state and text style of every group, replacing what
        // the branch above set. Only the arrow drawable from that branch remains.
        if (getGroup(groupPosition).getId().equalsIgnoreCase(selectedId)) {
            textV.setChecked(true);
            textV.setTextAppearance(activity, R.style.accent_heading2);
        } else {
            textV.setChecked(false);
            textV.setTextAppearance(activity, R.style.normal_body_large);
        }

        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
