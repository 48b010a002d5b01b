/*
 * Supplies data-binding adapters that let layouts bind spinner selection, visibility, image
 * loading and lists of models to views. The LinearLayout adapters rebuild their children from
 * scratch on every binding, inflating one bound row per item, while the RecyclerView adapters hand
 * data to whatever adapter is already attached. The spinner adapters work as a pair: onChange
 * installs a selection listener that tells data binding to read the value back through
 * getSelectedText, and stayType sets the selection from a string.
 */
package com.melrodex.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.databinding.BindingAdapter;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.InverseBindingAdapter;
import androidx.databinding.InverseBindingListener;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.AllowanceOverviewAdapter;
import com.melrodex.android.v2.adapters.AllowanceTripsAdapter;
import com.melrodex.android.v2.adapters.BillListAdapter;
import com.melrodex.android.v2.databinding.AllowanceDetailsBindingBase;
import com.melrodex.android.v2.databinding.MealBaseBinding;
import com.melrodex.models.AllowanceCategoryDetails;
import com.melrodex.models.AllowanceDetails;
import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.models.BillModel;
import com.melrodex.models.DATripTimeline;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

public class BindingAdapters {

    /**
     * Read side of two-way binding on android:selectedItem, called after the onChange listener
     * fires; it expects a selected item, since getSelectedItem yields null when there is none.
     */
    @InverseBindingAdapter(attribute = "android:selectedItem", event = "onChange")
    public static String getSelectedText(Spinner spinner) {
        return spinner.getSelectedItem().toString();
    }

    /**
     * False maps to GONE rather than INVISIBLE, so a hidden view takes no space; the Boolean is
     * unboxed, so it must be non-null.
     */
    @BindingAdapter(value = {"android:visible"})
    public static void setVisible(View view, Boolean visible) {
        view.setVisibility(visible?View.VISIBLE:View.GONE);
    }


    @BindingAdapter("allowanceList")
    public static void addAllowanceDetails(LinearLayout base, List<AllowanceDetails> detailsList) {
        // Clears earlier rows first so a rebind replaces the list instead of appending to it; a
        // null list leaves the layout empty.
        base.removeAllViews();

        if(detailsList != null) {
            for(AllowanceDetails details: detailsList) {
                // attachToRoot is false so the row is added explicitly on the next line.
                AllowanceDetailsBindingBase binding = DataBindingUtil.inflate(LayoutInflater.from(base.getContext()), R.layout.allowance_overview_money_details,
                    base, false);
                base.addView(binding.getRoot());
                binding.setDetails(details);

                // Applies the bindings now instead of on the next frame, so each row's content is
                // set before layout.
                binding.executePendingBindings();
            }
        }

    }

    /**
     * Runs only when both attributes are bound; every meal row receives the same isAvail flag.
     */
    @BindingAdapter(value = {"mealsLayout", "isAvail"})
    public static void addMealViews(LinearLayout baseLayout, List<DATripTimeline.Meal> meals, boolean isAvail) {
        baseLayout.removeAllViews();
        if(meals != null) {
            for(DATripTimeline.Meal meal: meals) {
                MealBaseBinding binding = DataBindingUtil.inflate(LayoutInflater.from(baseLayout.getContext()), R.layout.check_da_meal, baseLayout, false);
                baseLayout.addView(binding.getRoot());
                binding.setMeal(meal);
                binding.setAvail(isAvail);
                binding.executePendingBindings();
            }
        }
    }

    /**
     * Picasso loads asynchronously and shows the placeholder until the image arrives.
     */
    @BindingAdapter("imageUrl")
    public static void loadImage(ImageView imgView, String imageUrl) {
        Picasso.get().load(imageUrl)
            .placeholder(R.drawable.ic_placeholder)
            .into(imgView);
    }

    /**
     * Replaces any existing item-selected listener on the spinner; every selection, including one
     * made programmatically by stayType, triggers a read-back of the bound value.
     */
    @BindingAdapter("onChange")
    public static void setOnSpinnerSelected(Spinner spinner, InverseBindingListener listener) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Selects the position of type within the stayTypes array resource, using an exact,
     * case-sensitive match.
     */
    @BindingAdapter("stayType")
    public static void setStayType(Spinner spinner, String type) {

        spinner.setSelection(Arrays.asList(spinner.getContext().getResources()
            .getStringArray(R.array.stayTypes)).indexOf(type));
    }

    @BindingAdapter("categories")
    public static void setCategories(RecyclerView rv, List<AllowanceCategoryDetails> categories) {
        // Relies on an AllowanceOverviewAdapter already set on the RecyclerView; with no adapter
        // attached the categories are dropped.
        AllowanceOverviewAdapter allowanceOverviewAdapter = (AllowanceOverviewAdapter)rv.getAdapter();
        if(allowanceOverviewAdapter != null) {
            allowanceOverviewAdapter.setCategories(categories);
        }
    }


    /**
     * Runs only when both trip and bills are bound; the cast assumes a BillListAdapter, and a null
     * adapter skips both updates.
     */
    @BindingAdapter(value = {"trip", "bills"})
    public static void setTripBills(RecyclerView rv, AllowanceTripDetails trip, List<BillModel> bills) {
        BillListAdapter adapter = (BillListAdapter) rv.getAdapter();
        if(adapter != null) {
            adapter.setTripDetails(trip);
            adapter.submitList(bills);
        }
    }

    @BindingAdapter("trips")
    public static void setTripDetails(RecyclerView rv, List<AllowanceTripDetails> trips) {
        AllowanceTripsAdapter adapter = (AllowanceTripsAdapter) rv.getAdapter();
        if(adapter != null) {
            adapter.setTrips(trips);
        }
    }
    
}
