/*
 * Finds the three required views of the change history layout, either after inflating the layout
 * or from an existing root. bind checks each id in turn and stops at the first one not found,
 * reporting it by resource name in a NullPointerException.
 */
package com.melrodex.android.v2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrodex.android.v2.R;

/**
 * Holds the views of the change history layout.
 */
public final class ShowChangeHistoryBinding {
  private final LinearLayout rootView;

  public final ImageView imageClose;

  public final TextView textChanges;

  public final TextView textHeading;

  private ShowChangeHistoryBinding(LinearLayout rootView, ImageView imageClose,
      TextView textChanges, TextView textHeading) {
    this.rootView = rootView;
    this.imageClose = imageClose;
    this.textChanges = textChanges;
    this.textHeading = textHeading;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ShowChangeHistoryBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ShowChangeHistoryBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and adds the view to the parent itself. When
    // attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.show_change_history_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ShowChangeHistoryBinding bind(View rootView) {
    int id;
    // id always holds the last id tried, so after a break it names the missing view.
    missingId: {
      id = R.id.imageClose;
      ImageView imageClose = (ImageView) rootView.findViewById(id);
      if (imageClose == null) {
        break missingId;
      }

      id = R.id.textChanges;
      TextView textChanges = (TextView) rootView.findViewById(id);
      if (textChanges == null) {
        break missingId;
      }

      id = R.id.textHeading;
      TextView textHeading = (TextView) rootView.findViewById(id);
      if (textHeading == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or the cast throws ClassCastException.
      return new ShowChangeHistoryBinding((LinearLayout) rootView, imageClose, textChanges,
          textHeading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
