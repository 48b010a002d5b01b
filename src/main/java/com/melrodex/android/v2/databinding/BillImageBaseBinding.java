/*
 * Abstract data-binding base for a bill image item that exposes the bound ImageView. The bill and
 * presenter are held in protected fields, which BillImageBinding writes in its setters and reads
 * during binding and on tap.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import com.melrodex.android.v2.adapters.BillListAdapter;
import com.melrodex.models.BillModel;

abstract public class BillImageBaseBinding extends ViewDataBinding {
    public final ImageView imageView;

    protected BillModel mBill;
    protected BillListAdapter.BillActionListener mPresenter;

    protected BillImageBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView imageView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imageView = imageView;
    }
    public abstract void setBill(BillModel Bill);
    public abstract void setPresenter(BillListAdapter.BillActionListener Presenter);
}
