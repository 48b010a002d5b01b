/*
 * Binds a trip timeline screen to a TripTimelineViewModel. The toolbar gets the model's title, a
 * date TextView gets the timeline's formatted travel date, and an included timeline binding gets
 * the timeline and an editable flag. The timeline is observed in slot 0; its changes, setViewModel
 * and invalidateAll only set bits in mDirtyFlags. executeBindings rereads the model, updates the
 * views tied to the set bits, and then runs the included binding.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LifecycleOwner;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.allowance.TripTimelineViewModel;
import com.melrodex.models.DATripTimeline;

public class TripTimelineBinding2 extends TripTimelineBaseBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Six slots: the included timeline layout sits inside slot 2, the details layout, with its
        // binding in slot 4, and the scroll view is found by id into slot 5.
        sIncludes = new ViewDataBinding.IncludedLayouts(6);
        sIncludes.setIncludes(2
            , new String[] {"edit_da_time_line_layout"}
            , new int[] {4}
            , new int[] {R.layout.edit_da_time_line_layout});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scrollview, 5);
    }
    @NonNull
    private final LinearLayout rootLayout;
    @NonNull
    private final LinearLayout detailsLayout;
    @NonNull
    private final TextView date;
    @NonNull
    private final TripTimelineBinding timelineItem;
    /**
     * Bit 0x1 is a timeline change, 0x2 a new view model and 0x4 a full invalidation; -1 marks
     * everything dirty until invalidateAll sets 4.
     */
    private long mDirtyFlags = -1L;
    public TripTimelineBinding2(@NonNull DataBindingComponent registry, @NonNull View root) {
        this(registry, root, ViewDataBinding.mapBindings(registry, root, 6, sIncludes, sViewsWithIds));
    }
    private TripTimelineBinding2(DataBindingComponent registry, View root, Object[] bindings) {
        // The 1 reserves a single observation slot, the one used for the timeline.
        super(registry, root, 1
            , (ScrollView) bindings[5]
            , (Toolbar) bindings[1]
            );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.detailsLayout = (LinearLayout) bindings[2];
        this.detailsLayout.setTag(null);
        this.date = (TextView) bindings[3];
        this.date.setTag(null);
        this.timelineItem = (TripTimelineBinding) bindings[4];
        setContainedBinding(this.timelineItem);
        this.toolbar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 4 alone satisfies both masks 0x6 and 0x7, so every view is rebound.
                mDirtyFlags = 4L;
        }
        this.timelineItem.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (timelineItem.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    private boolean onChangeTimeline(DATripTimeline object, int fieldId) {
        // Only field id 0 marks the binding dirty; notifications for any other property id are
        // ignored and cause no rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeTimeline((DATripTimeline) object, fieldId);
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        this.timelineItem.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 11 is accepted, the id that setViewModel announces.
        if (11 == variableId) {
            setViewModel((TripTimelineViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable TripTimelineViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 is in both masks 0x6 and 0x7, so a new model refreshes every view.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        DATripTimeline viewModelTimeline = null;
        String viewModelTitle = null;
        String viewModelTimelineGetFormattedTravelDate = null;
        TripTimelineViewModel viewModel = this.viewModel;
        boolean viewModelEditMode = false;

        if ((dirtyFlags & 0x7L) != 0) {


            // Edit mode and title are read only for a new model or a full invalidation; a
            // timeline-only change leaves them false and null, but their block below is skipped
            // too.
            if ((dirtyFlags & 0x6L) != 0 && viewModel != null) {

                    // read viewModel.editMode
                    viewModelEditMode = viewModel.isEditMode();
                    // read viewModel.title
                    viewModelTitle = viewModel.getTitle();
            }


                // The timeline is reread on any dirty bit because its registration must follow the
                // current model; a null model leaves it null and drops the old observation.
                if (viewModel != null) {
                    // read viewModel.timeline
                    viewModelTimeline = viewModel.getTimeline();
                }
                updateRegistration(0, viewModelTimeline);


                if (viewModelTimeline != null) {
                    // read viewModel.timeline.getFormattedTravelDate()
                    viewModelTimelineGetFormattedTravelDate = viewModelTimeline.getFormattedTravelDate();
                }
        }
        if ((dirtyFlags & 0x6L) != 0) {

            // Example: with flags 0x1 only, 0x1 & 0x6 is 0, so this block is skipped, while 0x1 &
            // 0x7 is 1, so the date and timeline below are still pushed.
            this.timelineItem.setEditable(viewModelEditMode);
            this.toolbar.setTitle(viewModelTitle);
        }
        if ((dirtyFlags & 0x7L) != 0) {

            this.timelineItem.setTimeline(viewModelTimeline);
            TextViewBindingAdapter.setText(this.date, viewModelTimelineGetFormattedTravelDate);
        }
        // Runs after setEditable and setTimeline, so the included binding applies them in this
        // same pass.
        executeBindingsOn(timelineItem);
    }
}
