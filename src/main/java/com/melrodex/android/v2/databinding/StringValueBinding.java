/*
 * Declares a binding whose only data is one bindable String, which the subclass stores and
 * displays through setValue.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

public abstract class StringValueBinding extends ViewDataBinding {

  @Bindable
  protected String mValue;

  protected StringValueBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setValue(@Nullable String value);
}
