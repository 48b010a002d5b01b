/*
 * Binds an AllowanceCategoryDetails model to a row with a title, two lists of allowance details
 * and an arrow that expands or collapses the second list. Setting the category, or a change to its
 * showMore ObservableBoolean, sets bits in mDirtyFlags and requests a rebind. executeBindings then
 * takes and clears those bits and writes only the views they affect. The showMore observable is
 * registered again on every rebind, so the listener always follows the current category. A click
 * on the arrow calls alterShowMore on the model, and any resulting showMore change comes back
 * through the registered observable.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.callbacks.PositionClickListener;
import com.melrodex.models.AllowanceCategoryDetails;
import com.melrodex.utils.BindingAdapters;

/**
 * Implements ItemClickCallback so the PositionClickListener built in the constructor can call back
 * into onItemClick.
 */
public class AllowanceCategoryItemBinding extends AllowanceCategoryBindingBase implements PositionClickListener.ItemClickCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Only the guideline is looked up by id, into slot 5; the other bound views reach their
        // slots through the tags data binding puts on them in the layout.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.guideline, 5);
    }

    /**
     * Root view from slot 0; it is hidden when the category has no allowance details.
     */
    private final ConstraintLayout rootLayout;

    // 0x1: showMore changed, 0x2: category changed, 0x4: full rebind
    private long mDirtyFlags = -1L;

    public AllowanceCategoryItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private AllowanceCategoryItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 3 and 4 are the two lists, 1 the arrow and 2 the title; one local field slot is
        // reserved for the observed showMore value.
        super(bindingComponent, root, 1 ,(LinearLayout) bindings[3], (LinearLayout) bindings[4], (Guideline) bindings[5], (ImageView) bindings[1], (TextView) bindings[2]);
        // The layout tags were only needed by mapBindings to place the views, so they are cleared
        // afterwards.
        this.firstListLayout.setTag(null);
        this.secondListLayout.setTag(null);
        this.arrowView.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleView.setTag(null);
        // Stores this binding on the root view so it can be found again from that view.
        setRootTag(root);
        // Created before invalidateAll so the first full rebind can attach it to the arrow; id 1
        // is the value this listener is built with.
        clickListener = new PositionClickListener(this, 1);
        invalidateAll();
    }
    @Override
    public void setCategory(AllowanceCategoryDetails category) {
        // The field is written before the flag is set, so the rebind that the flag triggers reads
        // the new model.
        this.categoryDetails = category;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Notifies observers of this binding under the same variable id that setVariable accepts.
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Taking and clearing the flags under the lock means a change that arrives during the pass
        // sets fresh bits and schedules another pass, instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Local snapshot, so a setCategory call during the pass cannot mix values from two models.
        AllowanceCategoryDetails categoryModel = categoryDetails;
        int databindingUtilTranslateTrue = 0;
        int databindingUtilTranslateShowArrow = 0;
        int databindingUtilTranslateShowMoreArrow = 0;

        // Mask of all three input bits; zero means nothing relevant changed, and no model value is
        // read.
        long category = (dirtyFlags & 0x7L);
        java.lang.String categoryModelCategoryName = null;
        java.util.List<com.melrodex.models.AllowanceDetails> categoryModelAllowanceDetails1 = null;
        java.util.List<com.melrodex.models.AllowanceDetails> categoryModelAllowanceDetails2 = null;
        boolean categoryShowMoreBooleanTrue = false;

        if (category != 0) {

            // Category fields are read only on a category change (0x2) or a full rebind (0x4). A
            // showMore-only change (0x1) skips them, so expanding or collapsing does not rebuild
            // the lists or the title.
            if (( dirtyFlags & 0x6L) != 0) {

                    // With a null category the locals keep their defaults. translateTrue stays 0,
                    // and XOR with 1 turns it into showArrow 1. Non-empty details also give 0 ^ 1
                    // = 1, while empty details give 1 ^ 1 = 0.
                    if (categoryModel != null) {
                        // read category.allowanceDetailsEmpty
                        databindingUtilTranslateTrue = categoryModel.isAllowanceDetailsEmpty() ? 1 : 0;
                        // read category.categoryName
                        categoryModelCategoryName = categoryModel.getCategoryName();
                        // read category.allowanceDetails1
                        categoryModelAllowanceDetails1 = categoryModel.getAllowanceDetails1();
                        // read category.allowanceDetails2
                        categoryModelAllowanceDetails2 = categoryModel.getAllowanceDetails2();
                    }


                    // read !category.allowanceDetailsEmpty
                    databindingUtilTranslateShowArrow = databindingUtilTranslateTrue ^ 1;
                }
            // read category.showMore
            ObservableBoolean categoryShowMore = null;
            // showMore is read whichever bit triggered the pass, because the second list's
            // visibility and the arrow rotation both depend on it.
            if (categoryModel != null) {
                categoryShowMore = categoryModel.isShowMore();
            }
            // Registering in slot 0 moves the change listener to the current category's observable
            // and drops the previous one; a null argument removes the registration.
            updateRegistration(0, categoryShowMore);


            // Without a showMore observable the value stays false, leaving the list collapsed and
            // the arrow unrotated.
            if (categoryShowMore != null) {
                // read category.showMore.get()
                categoryShowMoreBooleanTrue = categoryShowMore.get();
            }
            if((category & 0x7L) != 0) {
                if(categoryShowMoreBooleanTrue) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }


                // read category.showMore.get() ? 90 : 0
                databindingUtilTranslateShowMoreArrow = categoryShowMoreBooleanTrue ? 90 : 0;
        }

        // Uses the same 0x6 test as the read block, so these writes run only when their values
        // were read; on a showMore-only pass the locals are still null.
        if ((dirtyFlags & 0x6L) != 0) {
            // api target 1

            BindingAdapters.addAllowanceDetails(this.firstListLayout, categoryModelAllowanceDetails1);
            BindingAdapters.addAllowanceDetails(this.secondListLayout, categoryModelAllowanceDetails2);
            // Shows the whole row only when showArrow is non-zero; empty details hide it, while a
            // null category leaves it shown.
            BindingAdapters.setVisible(this.rootLayout, databindingUtilTranslateShowArrow != 0);
            TextViewBindingAdapter.setText(this.titleView, categoryModelCategoryName);
        }

        if ((dirtyFlags & 0x7L) != 0) {
            // The second list is visible only while showMore is true, so a collapsed row shows
            // just its first list.
            BindingAdapters.setVisible(this.secondListLayout, categoryShowMoreBooleanTrue);
            // api target 11
            if (getBuildSdkInt() >= 11) {
                // Example: showMore true turns the arrow 90 degrees and false returns it to 0;
                // View.setRotation exists only from API 11, hence the check.
                this.arrowView.setRotation(databindingUtilTranslateShowMoreArrow);
            }
        }

        // The listener is attached only on a full rebind, which invalidateAll starts from the
        // constructor; later category changes keep using it.
        if ((dirtyFlags & 0x4L) != 0) {
            // api target 1

            this.arrowView.setOnClickListener(this.clickListener);
        }
    }
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces the flags rather than ORing them, leaving only the full-rebind bit, which
            // every mask in executeBindings includes.
            mDirtyFlags = 4;
        }
        requestRebind();
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0, the showMore observable, is ever registered; other ids report no
        // change.
        switch (localFieldId) {
            case 0 :
                return onChangeCategoryShowMore((ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeCategoryShowMore(ObservableBoolean CategoryShowMore, int fieldId) {
        // fieldId 0 is what ObservableBoolean.set reports for a change of its value. Marking 0x1
        // and returning true lets the base class schedule the rebind.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True for any set bit, including the -1 the field starts with before invalidateAll
            // replaces it.
            return mDirtyFlags != 0;
        }
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Any other variable id is refused with false, so the caller can tell this binding does
        // not take it.
        if (1 == variableId) {
            setCategory((AllowanceCategoryDetails) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }


    /**
     * Built once in the constructor with this binding as its callback, and attached to the arrow
     * on the full rebind.
     */
    private final View.OnClickListener clickListener;
    @Override
    public final void onItemClick(int position, View view) {
        // Without a category the click does nothing; otherwise alterShowMore is called on the
        // model.
        boolean categoryShowMore = categoryDetails != null;
        if (categoryShowMore) {
            categoryDetails.alterShowMore();
        }
    }
}
