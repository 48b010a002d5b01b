/*
 * Binds one gallery attachment tile whose tap reports the current trip details to a bill-action
 * presenter. The setters store their value and mark dirty bits, and the details are observed for
 * property changes. Even so, executeBindings writes no view from either value; its only work is
 * attaching the click listener on a full rebind. onItemClick reads both fields at tap time, so the
 * latest values set are the ones delivered.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.BillListAdapter;
import com.melrodex.android.v2.callbacks.PositionClickListener;
import com.melrodex.models.AllowanceTripDetails;

public class GalleryAttachmentBinding extends AttachmentItemBaseBinding implements PositionClickListener.ItemClickCallback {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    private final FrameLayout mboundView0;
    private final FrameLayout mboundView1;
    private final android.view.View.OnClickListener mCallback1;

    /**
     * Dirty bits are 0x1 for the details, 0x2 for the presenter and 0x4 for a full rebind. The
     * value stays -1 until the constructor's invalidateAll runs.
     */
    private long mDirtyFlags = -1L;

    static {
        sIncludes = null;
        // Slot 2 is the gallery image and slot 3 the attachment-disable view. Slots 0 and 1 are
        // the two FrameLayouts, which are found as bound views rather than by id.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.gallery_image, 2);
        sViewsWithIds.put(R.id.attachmentDisable, 3);
    }

    public GalleryAttachmentBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private GalleryAttachmentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There is one observed local field, slot 0, for the details; bindings[3] becomes
        // attachmentView.
        super(bindingComponent, root, 1
                , (View) bindings[3]
                , (ImageView) bindings[2]
        );
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (FrameLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Click id 1 routes taps on the inner frame back to onItemClick.
        this.mCallback1 = new PositionClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Id 22 is the presenter variable and 36 the details variable; any other id returns false.
        if (22 == variableId) {
            setPresenter((BillListAdapter.BillActionListener) variable);
        } else if (36 == variableId) {
            setDetails((AllowanceTripDetails) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setPresenter(BillListAdapter.BillActionListener Presenter) {
        this.mPresenter = Presenter;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(22);
        super.requestRebind();
    }

    @Override
    public void setDetails(AllowanceTripDetails Details) {
        // Observing slot 0 makes a property change on the details reach onChangeDetails; a new
        // value replaces the previous registration.
        updateRegistration(0, Details);
        this.mDetails = Details;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(36);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeDetails((AllowanceTripDetails) object, fieldId);
        }
        return false;
    }

    private boolean onChangeDetails(AllowanceTripDetails Details, int fieldId) {
        // Only field id 0 marks the details dirty; any other id returns false.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public final void onItemClick(int position, android.view.View callbackArg_0) {
        // presenter != null
        boolean presenterJavaLangObjectNull = false;
        // presenter
        com.melrodex.android.v2.adapters.BillListAdapter.BillActionListener presenter = mPresenter;
        // details
        com.melrodex.models.AllowanceTripDetails details = mDetails;

        // A null presenter drops the tap, while null details are passed through unchanged.
        presenterJavaLangObjectNull = (presenter) != (null);
        if (presenterJavaLangObjectNull) {

            presenter.onTripDetailsClicked(details);
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Only a full rebind touches a view, and the listener goes on the inner frame in slot 1,
        // not on the root. Changes to the details or presenter alone (bits 0x1 and 0x2) clear the
        // flags without updating any view.
        if ((dirtyFlags & 0x4L) != 0) {
            this.mboundView1.setOnClickListener(mCallback1);
        }
    }

}
