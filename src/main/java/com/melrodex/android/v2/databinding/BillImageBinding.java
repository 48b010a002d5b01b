/*
 * Binds one bill to an image view: the bill's URL is loaded into the image, and a tap forwards the
 * current bill to the presenter. Each setter stores its variable, sets a dirty bit and requests a
 * rebind. executeBindings later takes and clears the bits under a lock and updates only the views
 * whose inputs changed. The presenter is never bound to a view and is read only at tap time, so
 * changing it needs no view update.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrodex.android.v2.adapters.BillListAdapter;
import com.melrodex.android.v2.callbacks.PositionClickListener;
import com.melrodex.models.BillModel;
import com.melrodex.utils.BindingAdapters;

public class BillImageBinding extends BillImageBaseBinding implements PositionClickListener.ItemClickCallback {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private final android.view.View.OnClickListener mCallback7;
    /**
     * Dirty bits are 0x1 for the bill, 0x2 for the presenter and 0x4 for a full rebind that also
     * attaches the click listener. The value stays -1 until the constructor's invalidateAll sets
     * it to 0x4.
     */
    private long mDirtyFlags = -1L;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public BillImageBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    private BillImageBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (ImageView) bindings[0]
        );
        this.imageView.setTag(null);
        setRootTag(root);
        // Callback id 1 is handed to PositionClickListener together with this binding, which
        // receives the tap in onItemClick.
        this.mCallback7 = new PositionClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns rather than ORs: a full rebind replaces any pending bits, since 0x4
            // already covers every view.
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
        // Ids 5 and 22 are the variable ids for the bill and the presenter; any other id returns
        // false as not handled.
        if (5 == variableId) {
            setBill((BillModel) variable);
        } else if (22 == variableId) {
            setPresenter((BillListAdapter.BillActionListener) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setBill(BillModel Bill) {
        this.mBill = Bill;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    public final void onItemClick(int position, android.view.View callbackArg_0) {
        // bill
        com.melrodex.models.BillModel bill = mBill;
        // presenter != null
        boolean presenterJavaLangObjectNull = false;
        // presenter
        com.melrodex.android.v2.adapters.BillListAdapter.BillActionListener presenter = mPresenter;

        // Both fields are read when the tap happens, not when bound, so the latest bill and
        // presenter are used. A null presenter makes the tap a no-op, while a null bill is passed
        // on as is.
        presenterJavaLangObjectNull = (presenter) != (null);
        if (presenterJavaLangObjectNull) {

            presenter.onBillClicked(bill);
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // The bits are snapshotted and cleared under the lock, so a setter running during this
            // pass sets fresh bits and schedules another pass instead of being lost.
            mDirtyFlags = 0;
        }
        java.lang.String urlBill = null;
        com.melrodex.models.BillModel bill = mBill;

        // Mask 0x5 means the bill changed or a full rebind is pending. Example: after setPresenter
        // only, the flags are 0x2; 0x2 & 0x5 = 0 and 0x2 & 0x4 = 0, so no view is touched.
        if ((dirtyFlags & 0x5L) != 0) {

            if (bill != null) {
                // read bill.url
                urlBill = bill.getUrl();
            }

            // This is called even when the bill is null, in which case the URL passed is null.
            BindingAdapters.loadImage(this.imageView, urlBill);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // The listener is attached only on a full rebind; it reads the fields itself, so it
            // never needs reattaching.
            this.imageView.setOnClickListener(mCallback7);
        }
    }

}
