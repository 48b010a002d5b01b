/*
 * Binds a trip list screen to an AllowanceTripListViewModel. An ObservableBoolean empty state
 * decides whether the message text or the list is shown and whether the button is enabled, and the
 * trips LiveData feeds the RecyclerView. Field changes and setItem only set bits in mDirtyFlags
 * and request a rebind; executeBindings rereads the model and updates only the views tied to the
 * set bits. The button click goes through a PositionClickListener into onItemClick, which calls
 * submitTrips on the current model.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.allowance.AllowanceTripListViewModel;
import com.melrodex.android.v2.callbacks.PositionClickListener;
import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.utils.BindingAdapters;

import java.util.List;

public class TripListBinding extends ActionListBinding implements PositionClickListener.ItemClickCallback {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The toolbar is found by its id and placed in slot 4 rather than located by a binding
        // tag.
        sViewsWithIds.put(R.id.toolbar, 4);
    }
    @NonNull
    private final LinearLayout rootLayout;
    @Nullable
    private final TextView mboundView2;
    @Nullable
    private final View.OnClickListener clickListener;
    /**
     * Bit 0x1 is the empty state, 0x2 the trips LiveData, 0x4 a new item and 0x8 a full
     * invalidation.
     */
    private long mDirtyFlags = -1L;
    public TripListBinding(@NonNull DataBindingComponent registry, @NonNull View root) {
        this(registry, root, ViewDataBinding.mapBindings(registry, root, 5, sIncludes, sViewsWithIds));
    }
    private TripListBinding(DataBindingComponent registry, View root, Object[] bindings) {
        // The 2 reserves observation slots 0 and 1, for the ObservableBoolean and the LiveData.
        super(registry, root, 2
            , (Button) bindings[3]
            , (Toolbar) bindings[4]
            , (RecyclerView) bindings[1]
            );
        this.button.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.recyclerView.setTag(null);
        setRootTag(root);
        // Built once here and attached in executeBindings; clicks land in this binding's
        // onItemClick.
        this.clickListener = new PositionClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the only bit that attaches the click listener, so each full invalidation
                // reattaches it.
                mDirtyFlags = 8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean onChangeLoadingState(ObservableBoolean object, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTripsData(LiveData<List<AllowanceTripDetails>> object, int fieldId) {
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
        switch (localFieldId) {
            // Slot 0 is an ObservableBoolean registered with updateRegistration; slot 1 is a
            // LiveData registered with updateLiveDataRegistration.
            case 0 :
                return onChangeLoadingState((ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeTripsData((LiveData<List<AllowanceTripDetails>>) object, fieldId);
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 43 is accepted, the id that setItem announces.
        if (43 == variableId) {
            setItem((AllowanceTripListViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable AllowanceTripListViewModel Item) {
        this.mItem = Item;
        synchronized(this) {
            // Bit 0x4 is in masks 0xd and 0xe, so a new item rereads the empty state and the trips
            // but does not reattach the click listener, which needs 0x8.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(43);
        super.requestRebind();
    }

    @Override
    public final void onItemClick(int callbackArg_0, View callbackArg_1) {
        AllowanceTripListViewModel item = this.mItem;
        // item != null
        boolean itemJavaLangObjectNull = false;



        itemJavaLangObjectNull = (item) != (null);
        if (itemJavaLangObjectNull) {




            item.submitTrips();
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        List<AllowanceTripDetails> item2TripsData = null;
        AllowanceTripListViewModel item = this.mItem;
        boolean item2EmptyStateEmptyView = false;
        boolean item2EmptyStateNotEmptyView = false;

        if ((dirtyFlags & 0xfL) != 0) {
            if ((dirtyFlags & 0xdL) != 0) {
                ObservableBoolean item2EmptyState = null;
                if (item != null) {
                    // read item.getEmptyState()
                    item2EmptyState = item.getEmptyState();
                }
                updateRegistration(0, item2EmptyState);

                if (item2EmptyState != null) {
                    // read item.getEmptyState().get()
                    item2EmptyStateEmptyView = item2EmptyState.get();
                }

                // read !item.getEmptyState().get()
                item2EmptyStateNotEmptyView = !item2EmptyStateEmptyView;
            }
            if ((dirtyFlags & 0xeL) != 0) {
                LiveData<List<AllowanceTripDetails>> item2Trips = null;
                if (item != null) {
                    // read item.getTrips()
                    item2Trips = item.getTrips();
                }
                updateLiveDataRegistration(1, item2Trips);

                if (item2Trips != null) {
                    // read item.getTrips().getValue()
                    item2TripsData = item2Trips.getValue();
                }
            }
        }
        if ((dirtyFlags & 0xdL) != 0) {
            // Example: an empty state of true disables the button, passes true to setVisible for
            // the message and false for the list; false reverses all three.
            this.button.setEnabled(item2EmptyStateNotEmptyView);
            BindingAdapters.setVisible(this.mboundView2, item2EmptyStateEmptyView);
            BindingAdapters.setVisible(this.recyclerView, item2EmptyStateNotEmptyView);
        }
        if ((dirtyFlags & 0x8L) != 0) {
            this.button.setOnClickListener(clickListener);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            // Runs for bits 0x2, 0x4 or 0x8; with no model or no value yet, null is passed
            // through.
            BindingAdapters.setTripDetails(this.recyclerView, item2TripsData);
        }
    }
}
