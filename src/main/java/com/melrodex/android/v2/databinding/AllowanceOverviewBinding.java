/*
 * Binds the allowance overview layout to a TravelAllowanceViewModel. It watches the model's
 * load-status and allowance-result LiveData, shows or hides the list, summary card and progress
 * bar by load state, and passes the category list and total amount to the list and to an included
 * single-item binding. Observers and setViewModel only set bits in mDirtyFlags and request a
 * rebind. executeBindings later takes those bits, rereads the model, updates only the views tied
 * to the set bits, and then runs the included binding's pending work.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.allowance.TravelAllowanceViewModel;
import com.melrodex.models.AllowanceCategoryDetails;
import com.melrodex.models.TravelAllowanceRes;
import com.melrodex.utils.BindingAdapters;

import app.request.LoadResult;

import java.util.List;

public class AllowanceOverviewBinding extends AllowanceBaseBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Six binding slots; the included single-item layout sits inside slot 3, the content
        // frame, and its binding lands in slot 5.
        sIncludes = new ViewDataBinding.IncludedLayouts(6);
        sIncludes.setIncludes(3
            , new String[] {"allowance_overview_single_item"}
            , new int[] {5}
            , new int[] {R.layout.allowance_overview_single_item});
        sViewsWithIds = null;
    }
    @NonNull
    private final ConstraintLayout constraintRoot;
    @NonNull
    private final FrameLayout contentFrame;
    @NonNull
    private final ProgressBar progressBar;
    @NonNull
    private final AllowanceCategoryBindingBase allowanceItem;
    /**
     * Bit 0x1 is the status LiveData, 0x2 the allowance LiveData, 0x4 a new view model and 0x8 a
     * full invalidation; -1 marks everything dirty until invalidateAll replaces it with 8.
     */
    private long mDirtyFlags = -1L;
    public AllowanceOverviewBinding(@NonNull DataBindingComponent registry, @NonNull View root) {
        this(registry, root, ViewDataBinding.mapBindings(registry, root, 6, sIncludes, sViewsWithIds));
    }
    private AllowanceOverviewBinding(DataBindingComponent registry, View root, Object[] bindings) {
        // The 2 reserves observation slots 0 and 1, which executeBindings uses for the status and
        // allowance LiveData.
        super(registry, root, 2
            , (RecyclerView) bindings[1]
            , (CardView) bindings[2]
            );
        // Clears the tags that mapBindings used to locate each view.
        this.allowanceList.setTag(null);
        this.constraintRoot = (ConstraintLayout) bindings[0];
        this.constraintRoot.setTag(null);
        this.contentFrame = (FrameLayout) bindings[3];
        this.contentFrame.setTag(null);
        this.allowanceItem = (AllowanceCategoryBindingBase) bindings[5];
        setContainedBinding(this.allowanceItem);
        this.progressBar = (ProgressBar) bindings[4];
        this.progressBar.setTag(null);
        this.summaryCard.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning 8 instead of OR-ing is enough, because 0x8 alone satisfies both the
                // status mask 0xd and the allowance mask 0xe.
                mDirtyFlags = 8L;
        }
        // The included binding is invalidated too, so its views refresh on the same pass.
        this.allowanceItem.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included binding also counts, since executeBindings ends by running
        // it.
        if (allowanceItem.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    private boolean onChangeAllowanceState(LiveData<LoadResult> object, int fieldId) {
        // Only field id 0, a new LiveData value, marks the binding dirty; returning true lets
        // ViewDataBinding schedule the rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTravelAllowance(LiveData<TravelAllowanceRes> object, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot numbers match the registrations in executeBindings: 0 is statusResult and 1 is
        // allowanceResult. Any other slot reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeAllowanceState((LiveData<LoadResult>) object, fieldId);
            case 1 :
                return onChangeTravelAllowance((LiveData<TravelAllowanceRes>) object, fieldId);
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        this.allowanceItem.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 43 is accepted, the same id setViewModel announces; any other id returns false.
        if (43 == variableId) {
            setViewModel((TravelAllowanceViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable TravelAllowanceViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // Bit 0x4 is in both masks 0xd and 0xe, so a new model rereads status and allowance
            // data and moves both LiveData registrations to it.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(43);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and cleared under the lock, so a change arriving mid-pass sets
            // fresh bits and triggers another rebind instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        LiveData<TravelAllowanceRes> viewModelAllowanceResult = null;
        LiveData<LoadResult> viewModelStatusResult = null;
        List<AllowanceCategoryDetails> viewModelAllowanceResultPostValueCategoryAmounts = null;
        LoadResult viewModelStatusResultPostValue = null;
        TravelAllowanceRes viewModelAllowanceResultPostValue = null;
        TravelAllowanceViewModel viewModel = this.viewModel;
        AllowanceCategoryDetails viewModelAllowanceResultPostValueTotalAmount = null;
        LoadResult.LoadState viewModelStatusResultPostValueState = null;
        boolean viewModelStatusLoading = false;
        boolean viewModelStatusSuccess = false;

        if ((dirtyFlags & 0xfL) != 0) {
            // The status block runs for bits 0x1, 0x4 or 0x8.
            if ((dirtyFlags & 0xdL) != 0) {

                if (viewModel != null) {
                    // read viewModel.statusResult
                    viewModelStatusResult = viewModel.getStatusResult();
                }
                // Registration runs even when the model is null; a null LiveData drops the slot's
                // previous observation.
                updateLiveDataRegistration(0, viewModelStatusResult);

                if (viewModelStatusResult != null) {
                    // read viewModel.statusResult.getValue()
                    viewModelStatusResultPostValue = viewModelStatusResult.getValue();
                }
                if (viewModelStatusResultPostValue != null) {
                    // read viewModel.statusResult.getValue().getState()
                    viewModelStatusResultPostValueState = viewModelStatusResultPostValue.getState();
                }

                // A null result or state makes both flags false; for example, before the first
                // status value the list, summary card and progress bar all receive false.
                viewModelStatusSuccess = (viewModelStatusResultPostValueState) == (LoadResult.LoadState.SUCCESS);
                viewModelStatusLoading = (viewModelStatusResultPostValueState) == (LoadResult.LoadState.LOADING);
            }
            // The allowance block runs for bits 0x2, 0x4 or 0x8. When only the allowance LiveData
            // emits, flags are 0x2: 0x2 & 0xd is 0, so visibility is left alone, while 0x2 & 0xe
            // is 2, so the list and total are rebound.
            if ((dirtyFlags & 0xeL) != 0) {

                if (viewModel != null) {
                    // read viewModel.allowanceResult
                    viewModelAllowanceResult = viewModel.getAllowanceResult();
                }
                updateLiveDataRegistration(1, viewModelAllowanceResult);

                if (viewModelAllowanceResult != null) {
                    // read viewModel.allowanceResult.getValue()
                    viewModelAllowanceResultPostValue = viewModelAllowanceResult.getValue();
                }
                // With no result yet, the category list and total stay null and are passed on as
                // null.
                if (viewModelAllowanceResultPostValue != null) {
                    viewModelAllowanceResultPostValueCategoryAmounts = viewModelAllowanceResultPostValue.getCategoryAmounts();
                    viewModelAllowanceResultPostValueTotalAmount = viewModelAllowanceResultPostValue.getTotalAmount();
                }
            }
        }
        if ((dirtyFlags & 0xdL) != 0) {
            // The list and summary card share the success flag, so they always switch together.
            BindingAdapters.setVisible(this.allowanceList, viewModelStatusSuccess);
            BindingAdapters.setVisible(this.progressBar, viewModelStatusLoading);
            BindingAdapters.setVisible(this.summaryCard, viewModelStatusSuccess);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            BindingAdapters.setCategories(this.allowanceList, viewModelAllowanceResultPostValueCategoryAmounts);
            this.allowanceItem.setCategory(viewModelAllowanceResultPostValueTotalAmount);
        }
        // Runs after setCategory, so the included binding picks up the new total in this pass.
        executeBindingsOn(allowanceItem);
    }
}
