/*
 * Wraps the trip details fragment layout in a typed holder. inflate builds the view tree, bind
 * looks up the create button, loader frame, review text and recycler by id, and the private
 * constructor keeps them as final fields. A missing view stops bind with a NullPointerException
 * naming that view, so callers get either every field non-null or no object at all.
 */
package com.melrodex.android.v2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;

public final class TripDetailsBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnCreateNewTrip;

  @NonNull
  public final FrameLayout loader;

  @NonNull
  public final TextView textReviewTrips;

  @NonNull
  public final RecyclerView tripDetailsRecycler;

  private TripDetailsBinding(@NonNull FrameLayout rootView, @NonNull Button btnCreateNewTrip,
      @NonNull FrameLayout loader, @NonNull TextView textReviewTrips,
      @NonNull RecyclerView tripDetailsRecycler) {
    this.rootView = rootView;
    this.btnCreateNewTrip = btnCreateNewTrip;
    this.loader = loader;
    this.textReviewTrips = textReviewTrips;
    this.tripDetailsRecycler = tripDetailsRecycler;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TripDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TripDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater take layout params from the parent without
    // attaching; attaching happens only when asked, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_da_trip_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TripDetailsBinding bind(@NonNull View rootView) {
    // Tracks the id of the view being looked up so a missing one can be reported
    int id;
    missingId: {
      // Each id is assigned before its lookup, so a break leaves the id of the first missing view
      // and the later views are never searched.
      id = R.id.btnCreateNewTrip;
      Button btnCreateNewTrip = rootView.findViewById(id);
      if (btnCreateNewTrip == null) {
        break missingId;
      }

      id = R.id.loader;
      FrameLayout loader = rootView.findViewById(id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.textReviewTrips;
      TextView textReviewTrips = rootView.findViewById(id);
      if (textReviewTrips == null) {
        break missingId;
      }

      id = R.id.tripDetailsRecycler;
      RecyclerView tripDetailsRecycler = rootView.findViewById(id);
      if (tripDetailsRecycler == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so a layout whose root is another type fails here with
      // ClassCastException.
      return new TripDetailsBinding((FrameLayout) rootView, btnCreateNewTrip, loader,
          textReviewTrips, tripDetailsRecycler);
    }
    // Reached only through a break; getResourceName turns the numeric id into a readable resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
