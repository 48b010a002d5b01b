/*
 * Binds the trip timeline fragment layout by plain view lookup. inflate builds the layout, and
 * bind finds each required child by id, throwing a NullPointerException that names the first
 * missing id. The root must be a SwipeRefreshLayout; it is kept both as the root and as the
 * swipeRefreshLayout field.
 */
package com.melrodex.android.v2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;

public final class TripTimelineListBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final RecyclerView perDeimRecyclerView;

  @NonNull
  public final RecyclerView recyclerTimeline;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  private TripTimelineListBinding(@NonNull SwipeRefreshLayout rootView, @NonNull View line,
      @NonNull RelativeLayout perDeimClaimLayout, @NonNull RecyclerView perDeimRecyclerView,
      @NonNull RecyclerView recyclerTimeline, @NonNull SwipeRefreshLayout swipeRefreshLayout) {
    this.rootView = rootView;
    this.perDeimRecyclerView = perDeimRecyclerView;
    this.recyclerTimeline = recyclerTimeline;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TripTimelineListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TripTimelineListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater take layout params from the parent without
    // attaching; attaching happens only when asked, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_da_trip_timeline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TripTimelineListBinding bind(@NonNull View rootView) {
    // Tracks the id of the view being looked up so a missing one can be reported
    int id;
    missingId: {
      // All four ids must resolve, checked in this order; the first null breaks out with id still
      // holding that view's id.
      id = R.id.line;
      View line = rootView.findViewById(id);
      if (line == null) {
        break missingId;
      }

      id = R.id.per_deim_claim_layout;
      RelativeLayout perDeimClaimLayout = rootView.findViewById(id);
      if (perDeimClaimLayout == null) {
        break missingId;
      }

      id = R.id.perDeimRecyclerView;
      RecyclerView perDeimRecyclerView = rootView.findViewById(id);
      if (perDeimRecyclerView == null) {
        break missingId;
      }

      id = R.id.recycler_timeline;
      RecyclerView recyclerTimeline = rootView.findViewById(id);
      if (recyclerTimeline == null) {
        break missingId;
      }

      // The refresh layout is the root itself, so getRoot and swipeRefreshLayout return the same
      // object; a root of another type fails here with ClassCastException.
      SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView;

      return new TripTimelineListBinding((SwipeRefreshLayout) rootView, line, perDeimClaimLayout,
          perDeimRecyclerView, recyclerTimeline, swipeRefreshLayout);
    }
    // Reached only through a break; getResourceName turns the failing id into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
