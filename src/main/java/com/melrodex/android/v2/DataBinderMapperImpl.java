/*
 * Turns an inflated layout's resource id and root view into the binding object for that layout. A
 * layout id is first translated through INTERNAL_LAYOUT_ID_LOOKUP into a small local number, which
 * picks a switch case. That case checks that the root view's tag is the exact string expected for
 * the layout before building the binding, so a view inflated from a different layout is refused
 * instead of bound to the wrong class. INTERNAL_TAG_LOOKUP runs the other way, from a tag string
 * back to the resource id. Both tables are static and filled once when the class loads, and
 * layouts not listed here yield null or 0 instead of an error.
 */
package com.melrodex.android.v2;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrodex.android.v2.databinding.AddOrModifyTripBindingImpl;
import com.melrodex.android.v2.databinding.AllowanceCategoryItemBinding;
import com.melrodex.android.v2.databinding.AllowanceDetailsItemBinding;
import com.melrodex.android.v2.databinding.AllowanceOverviewBinding;
import com.melrodex.android.v2.databinding.AllowanceTripDetailsBindingImpl;
import com.melrodex.android.v2.databinding.BillImageBinding;
import com.melrodex.android.v2.databinding.DaSingleTripDetailsBinding;
import com.melrodex.android.v2.databinding.GalleryAttachmentBinding;
import com.melrodex.android.v2.databinding.MealBinding;
import com.melrodex.android.v2.databinding.NetBankingBinding;
import com.melrodex.android.v2.databinding.PassengerSearchBindingImpl;
import com.melrodex.android.v2.databinding.StringValueBindingImpl;
import com.melrodex.android.v2.databinding.TravellerItemBinding;
import com.melrodex.android.v2.databinding.TravellerSearchBinding;
import com.melrodex.android.v2.databinding.TripDetailsBinding2;
import com.melrodex.android.v2.databinding.TripListBinding;
import com.melrodex.android.v2.databinding.TripReviewBindingImpl;
import com.melrodex.android.v2.databinding.TripTimelineBinding2;
import com.melrodex.android.v2.databinding.TripTimelineBindingImpl;
import com.melrodex.android.v2.databinding.TripTimelineItemBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps this module's layout resource ids to their binding classes. Each layout spans four places
 * that must change together: a LAYOUT_ constant, its line in the lookup table, its line in the tag
 * table, and its case in getDataBinder with the tag string and error text.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Local numbers run from 1 to 20 without gaps, and none may be 0: SparseIntArray.get returns 0
   * for a missing key, and getDataBinder treats 0 as a layout this mapper does not handle.
   */
  private static final int LAYOUT_ACTIVITYADDORMODIFYDATRIP = 1;

  private static final int LAYOUT_ACTIVITYADDPASSENGER = 2;

  private static final int LAYOUT_ACTIVITYDATRIPSREVIEW = 3;

  private static final int LAYOUT_ACTIVITYEDITDATIMELINE = 4;

  private static final int LAYOUT_ACTIVITYTRAVELLERDETAIL = 5;

  private static final int LAYOUT_ALLOWANCEOVERVIEWMONEYDETAILS = 6;

  private static final int LAYOUT_ALLOWANCEOVERVIEWSINGLEITEM = 7;

  private static final int LAYOUT_ALLOWANCESINGLETRIPDETAILS = 8;

  private static final int LAYOUT_ATTACHFILELAYOUT = 9;

  private static final int LAYOUT_ATTACHEDFILELAYOUT = 10;

  private static final int LAYOUT_CHECKDAMEAL = 11;

  private static final int LAYOUT_DASINGLETRIPDETAILSCHILD = 12;

  private static final int LAYOUT_DATRIPDETAILSRECYCLERHEADER = 13;

  private static final int LAYOUT_DATRIPSREVIEWRECYCLERSINGLEITEM = 14;

  private static final int LAYOUT_DATRIPSREVIEWRECYCLERSINGLEITEMCONTENT = 15;

  private static final int LAYOUT_EDITDATIMELINELAYOUT = 16;

  private static final int LAYOUT_FRAGMENTDAOVERVIEW = 17;

  private static final int LAYOUT_ITEMPASSENGER = 18;

  private static final int LAYOUT_ITEMTRIPTIMELINE = 19;

  private static final int LAYOUT_LAYOUTFRAGNETBANKING = 20;

  /**
   * Keyed by R.layout resource id and valued by the LAYOUT_ constant; the initial capacity of 20
   * matches the twenty entries put below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(20);

  /**
   * Keyed by the tag string a layout's root view carries and valued by the R.layout id; only
   * getLayoutId reads it.
   */
  private static final HashMap<String, Integer> INTERNAL_TAG_LOOKUP = new HashMap<String, Integer>(20);

  static {
    // Each layout gets one entry here and one in the tag table below. A layout missing here makes
    // getDataBinder return null for it, and one missing below makes getLayoutId return 0 for its
    // tag.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_add_or_modify_da_trip, LAYOUT_ACTIVITYADDORMODIFYDATRIP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_add_passenger, LAYOUT_ACTIVITYADDPASSENGER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_da_trips_review, LAYOUT_ACTIVITYDATRIPSREVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_edit_da_timeline, LAYOUT_ACTIVITYEDITDATIMELINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_traveller_detail, LAYOUT_ACTIVITYTRAVELLERDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.allowance_overview_money_details, LAYOUT_ALLOWANCEOVERVIEWMONEYDETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.allowance_overview_single_item, LAYOUT_ALLOWANCEOVERVIEWSINGLEITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.allowance_single_trip_details, LAYOUT_ALLOWANCESINGLETRIPDETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.attach_file_layout, LAYOUT_ATTACHFILELAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.attached_file_layout, LAYOUT_ATTACHEDFILELAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.check_da_meal, LAYOUT_CHECKDAMEAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.da_single_trip_details_child, LAYOUT_DASINGLETRIPDETAILSCHILD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.da_trip_details_recycler_header, LAYOUT_DATRIPDETAILSRECYCLERHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.da_trips_review_recycler_single_item, LAYOUT_DATRIPSREVIEWRECYCLERSINGLEITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.da_trips_review_recycler_single_item_content, LAYOUT_DATRIPSREVIEWRECYCLERSINGLEITEMCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.edit_da_time_line_layout, LAYOUT_EDITDATIMELINELAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_da_overview, LAYOUT_FRAGMENTDAOVERVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_passenger, LAYOUT_ITEMPASSENGER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_trip_timeline, LAYOUT_ITEMTRIPTIMELINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_frag_net_banking, LAYOUT_LAYOUTFRAGNETBANKING);
    // Tag keys are 'layout/' plus the layout name plus '_0'. These are the same strings the switch
    // cases in getDataBinder compare against, so both places must be edited together.
    INTERNAL_TAG_LOOKUP.put("layout/activity_add_or_modify_da_trip_0", R.layout.activity_add_or_modify_da_trip);
    INTERNAL_TAG_LOOKUP.put("layout/activity_add_passenger_0", R.layout.activity_add_passenger);
    INTERNAL_TAG_LOOKUP.put("layout/activity_da_trips_review_0", R.layout.activity_da_trips_review);
    INTERNAL_TAG_LOOKUP.put("layout/activity_edit_da_timeline_0", R.layout.activity_edit_da_timeline);
    INTERNAL_TAG_LOOKUP.put("layout/activity_traveller_detail_0", R.layout.activity_traveller_detail);
    INTERNAL_TAG_LOOKUP.put("layout/allowance_overview_money_details_0", R.layout.allowance_overview_money_details);
    INTERNAL_TAG_LOOKUP.put("layout/allowance_overview_single_item_0", R.layout.allowance_overview_single_item);
    INTERNAL_TAG_LOOKUP.put("layout/allowance_single_trip_details_0", R.layout.allowance_single_trip_details);
    INTERNAL_TAG_LOOKUP.put("layout/attach_file_layout_0", R.layout.attach_file_layout);
    INTERNAL_TAG_LOOKUP.put("layout/attached_file_layout_0", R.layout.attached_file_layout);
    INTERNAL_TAG_LOOKUP.put("layout/check_da_meal_0", R.layout.check_da_meal);
    INTERNAL_TAG_LOOKUP.put("layout/da_single_trip_details_child_0", R.layout.da_single_trip_details_child);
    INTERNAL_TAG_LOOKUP.put("layout/da_trip_details_recycler_header_0", R.layout.da_trip_details_recycler_header);
    INTERNAL_TAG_LOOKUP.put("layout/da_trips_review_recycler_single_item_0", R.layout.da_trips_review_recycler_single_item);
    INTERNAL_TAG_LOOKUP.put("layout/da_trips_review_recycler_single_item_content_0", R.layout.da_trips_review_recycler_single_item_content);
    INTERNAL_TAG_LOOKUP.put("layout/edit_da_time_line_layout_0", R.layout.edit_da_time_line_layout);
    INTERNAL_TAG_LOOKUP.put("layout/fragment_da_overview_0", R.layout.fragment_da_overview);
    INTERNAL_TAG_LOOKUP.put("layout/item_passenger_0", R.layout.item_passenger);
    INTERNAL_TAG_LOOKUP.put("layout/item_trip_timeline_0", R.layout.item_trip_timeline);
    INTERNAL_TAG_LOOKUP.put("layout/layout_frag_net_banking_0", R.layout.layout_frag_net_banking);
  }

  /**
   * Returns a new one-element list holding the base adapters mapper from the data binding library,
   * which is the one mapper this one depends on.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Single-root lookup with three outcomes. It returns null when layoutId is not in
   * INTERNAL_LAYOUT_ID_LOOKUP. It throws RuntimeException when the layout is known but the view
   * has no tag. It throws IllegalArgumentException when the tag differs from the one expected for
   * that layout.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // An unknown layoutId comes back as 0, SparseIntArray's default, which fails the check below
    // and falls through to return null. Example: R.layout.item_passenger maps to 18, which selects
    // the item_passenger case.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only for known layouts, so views of other layouts are never required to
      // carry one.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case pairs one layout with one binding class, and the class names do not follow the
      // layout names (activity_add_passenger builds PassengerSearchBindingImpl). When a layout or
      // binding is renamed, this pairing must be updated by hand.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYADDORMODIFYDATRIP: {
          // equals is called on the literal, so a tag of any object type is accepted as input, and
          // a non-String tag simply fails the match.
          if ("layout/activity_add_or_modify_da_trip_0".equals(tag)) {
            return new AddOrModifyTripBindingImpl(bindingComponent, view);
          }
          // The message includes the received tag, so the log shows what the view actually
          // carried.
          throw new IllegalArgumentException("The tag for activity_add_or_modify_da_trip is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYADDPASSENGER: {
          if ("layout/activity_add_passenger_0".equals(tag)) {
            return new PassengerSearchBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_add_passenger is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYDATRIPSREVIEW: {
          if ("layout/activity_da_trips_review_0".equals(tag)) {
            return new TripListBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_da_trips_review is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYEDITDATIMELINE: {
          if ("layout/activity_edit_da_timeline_0".equals(tag)) {
            return new TripTimelineBinding2(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_edit_da_timeline is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYTRAVELLERDETAIL: {
          if ("layout/activity_traveller_detail_0".equals(tag)) {
            return new TravellerSearchBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_traveller_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_ALLOWANCEOVERVIEWMONEYDETAILS: {
          if ("layout/allowance_overview_money_details_0".equals(tag)) {
            return new AllowanceDetailsItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for allowance_overview_money_details is invalid. Received: " + tag);
        }
        case  LAYOUT_ALLOWANCEOVERVIEWSINGLEITEM: {
          if ("layout/allowance_overview_single_item_0".equals(tag)) {
            return new AllowanceCategoryItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for allowance_overview_single_item is invalid. Received: " + tag);
        }
        case  LAYOUT_ALLOWANCESINGLETRIPDETAILS: {
          if ("layout/allowance_single_trip_details_0".equals(tag)) {
            return new DaSingleTripDetailsBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for allowance_single_trip_details is invalid. Received: " + tag);
        }
        case  LAYOUT_ATTACHFILELAYOUT: {
          if ("layout/attach_file_layout_0".equals(tag)) {
            return new GalleryAttachmentBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for attach_file_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_ATTACHEDFILELAYOUT: {
          if ("layout/attached_file_layout_0".equals(tag)) {
            return new BillImageBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for attached_file_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_CHECKDAMEAL: {
          if ("layout/check_da_meal_0".equals(tag)) {
            return new MealBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for check_da_meal is invalid. Received: " + tag);
        }
        case  LAYOUT_DASINGLETRIPDETAILSCHILD: {
          if ("layout/da_single_trip_details_child_0".equals(tag)) {
            return new TripDetailsBinding2(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for da_single_trip_details_child is invalid. Received: " + tag);
        }
        case  LAYOUT_DATRIPDETAILSRECYCLERHEADER: {
          if ("layout/da_trip_details_recycler_header_0".equals(tag)) {
            return new StringValueBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for da_trip_details_recycler_header is invalid. Received: " + tag);
        }
        case  LAYOUT_DATRIPSREVIEWRECYCLERSINGLEITEM: {
          if ("layout/da_trips_review_recycler_single_item_0".equals(tag)) {
            return new TripReviewBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for da_trips_review_recycler_single_item is invalid. Received: " + tag);
        }
        case  LAYOUT_DATRIPSREVIEWRECYCLERSINGLEITEMCONTENT: {
          if ("layout/da_trips_review_recycler_single_item_content_0".equals(tag)) {
            return new AllowanceTripDetailsBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for da_trips_review_recycler_single_item_content is invalid. Received: " + tag);
        }
        case  LAYOUT_EDITDATIMELINELAYOUT: {
          if ("layout/edit_da_time_line_layout_0".equals(tag)) {
            return new TripTimelineBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for edit_da_time_line_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDAOVERVIEW: {
          if ("layout/fragment_da_overview_0".equals(tag)) {
            return new AllowanceOverviewBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_da_overview is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPASSENGER: {
          if ("layout/item_passenger_0".equals(tag)) {
            return new TravellerItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_passenger is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMTRIPTIMELINE: {
          if ("layout/item_trip_timeline_0".equals(tag)) {
            return new TripTimelineItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_trip_timeline is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTFRAGNETBANKING: {
          if ("layout/layout_frag_net_banking_0".equals(tag)) {
            return new NetBankingBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for layout_frag_net_banking is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when layoutId is not one of the layouts listed here; every listed case either
    // returns a binding or throws.
    return null;
  }

  /**
   * Multi-root lookup. It returns null for null or empty views, and it also returns null in every
   * other case, after throwing if a known layout's first view has no tag. No case here builds a
   * binding from several root views.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if (views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only views[0] is checked for a tag; the other roots are not read.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Maps a root view tag to its R.layout id, returning 0 for a null tag or one not in
   * INTERNAL_TAG_LOOKUP. For example, 'layout/check_da_meal_0' gives R.layout.check_da_meal.
   */
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = INTERNAL_TAG_LOOKUP.get(tag);
    // The null check is needed because HashMap.get returns null for an absent key, and unboxing
    // that null would throw NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  public String convertBrIdToString(int localId) {
    // null means this mapper does not name the id; dependency mappers are asked instead.
    return null;
  }
}
