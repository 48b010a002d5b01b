/*
 * Abstract data-binding base for an attachment item. It exposes the attachment view and declares
 * setters for a bill-action presenter and for trip details. Their values live in the protected
 * fields below, which a concrete subclass such as GalleryAttachmentBinding writes in its setters
 * and reads on tap.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import com.melrodex.android.v2.adapters.BillListAdapter;
import com.melrodex.models.AllowanceTripDetails;

public abstract class AttachmentItemBaseBinding extends ViewDataBinding {
  public final View attachmentView;

  protected BillListAdapter.BillActionListener mPresenter;

  protected AllowanceTripDetails mDetails;

  protected AttachmentItemBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View attachmentView, ImageView galleryImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.attachmentView = attachmentView;
  }

  public abstract void setPresenter(BillListAdapter.BillActionListener Presenter);

  public abstract void setDetails(AllowanceTripDetails Details);
}
