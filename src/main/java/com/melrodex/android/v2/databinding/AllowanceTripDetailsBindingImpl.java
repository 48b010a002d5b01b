/*
 * Binds one AllowanceTripDetails object to eight views: seven text views get the formatted arrival
 * and departure dates and times, the two city names and the mode of travel, and a spinner gets the
 * stay type, whose user selection is written back to the object. Setters and observed property
 * changes only set bits in mDirtyFlags and request a rebind; executeBindings later takes those
 * bits and updates just the views whose masks they hit. Four date and time views forward clicks
 * through PositionClickListener codes to onItemClick, which calls the current TripActionListener
 * with the current details.
 */
package com.melrodex.android.v2.databinding;

import androidx.databinding.adapters.TextViewBindingAdapter;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.AllowanceTripsAdapter;
import com.melrodex.android.v2.callbacks.PositionClickListener;
import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.utils.BindingAdapters;

/**
 * Acts as its own click callback: each of the four PositionClickListener fields carries a code
 * from 1 to 4, and onItemClick turns that code into one TripActionListener call.
 */
public class AllowanceTripDetailsBindingImpl extends TripReviewContentBinding implements PositionClickListener.ItemClickCallback {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Holds views that have an ID but no binding expression, mapped to slots 9 to 24 of the
        // bindings array that mapBindings fills; slots 1 to 8 are the bound views, found through
        // their tags, and slot 0 is the root.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.arrivalTimeHeading, 9);
        sViewsWithIds.put(R.id.arrivalTimeUnderline, 10);
        sViewsWithIds.put(R.id.ArrivalDateHeading, 11);
        sViewsWithIds.put(R.id.ArrivalDateUnderline, 12);
        sViewsWithIds.put(R.id.departureTimeHeading, 13);
        sViewsWithIds.put(R.id.depTimeUnderline, 14);
        sViewsWithIds.put(R.id.departureDateHeading, 15);
        sViewsWithIds.put(R.id.guidelineLeft, 16);
        sViewsWithIds.put(R.id.fromCityHeading, 17);
        sViewsWithIds.put(R.id.guidelineMiddle, 18);
        sViewsWithIds.put(R.id.guidelineRight, 19);
        sViewsWithIds.put(R.id.modeOfTravelHeading, 20);
        sViewsWithIds.put(R.id.toCityHeading, 21);
        sViewsWithIds.put(R.id.depDateUnderline, 22);
        sViewsWithIds.put(R.id.stayTypeHeading, 23);
        sViewsWithIds.put(R.id.stayTypeUnderline, 24);
    }
    @NonNull
    private final ConstraintLayout rootLayout;
    /**
     * The four click listeners are built once in the constructor and attached to views only on the
     * initial-bind pass.
     */
    @NonNull
    private final View.OnClickListener depDateClickListener;
    @NonNull
    private final View.OnClickListener arrivalDateClickListener;
    @NonNull
    private final View.OnClickListener depTimeClickListener;
    @NonNull
    private final View.OnClickListener arrivalTimeClickListener;
    // Inverse Binding Event Handlers
    private InverseBindingListener stayTypeListener = new InverseBindingListener() {
        // Runs when the spinner selection changes, through the listener installed by
        // setOnSpinnerSelected; it reads mDetails at that moment, so the value goes to whichever
        // details object is bound then and is dropped while none is.
        @Override
        public void onChange() {
            // writes the spinner's selection back to details.stayType
            String stayTypeVal = BindingAdapters.getSelectedText(spinner);
            AllowanceTripDetails details = mDetails;
            boolean detailsJavaLangObjectNull = (details) != (null);
            if (detailsJavaLangObjectNull) {
                details.setStayType(stayTypeVal);
            }
        }
    };
    // dirty flag
    private  long mDirtyFlags = -1L;
    /* flag mapping
        flag 0 (0x1L): details
        flag 1 (0x2L): listener
        flag 2 (0x4L): details.formattedArrivalTime
        flag 3 (0x8L): details.formattedArrivalDate
        flag 4 (0x10L): details.formattedDepTime
        flag 5 (0x20L): details.formattedDepDate
        flag 6 (0x40L): details.fromCity
        flag 7 (0x80L): details.modeOfTravel
        flag 8 (0x100L): details.toCity
        flag 9 (0x200L): details.stayType
        flag 10 (0x400L): initial bind
    flag mapping end*/

    public AllowanceTripDetailsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 25 is the size of the bindings array: the root at 0, eight bound views at 1 to 8 and
        // sixteen ID-only views at 9 to 24.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 25, sIncludes, sViewsWithIds));
    }
    private AllowanceTripDetailsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 means only details is observed, in registration slot 0; the
        // listener is a plain field and is never observed.
        super(bindingComponent, root, 1
            , (TextView) bindings[11]
            , (View) bindings[12]
            , (TextView) bindings[2]
            , (TextView) bindings[9]
            , (View) bindings[10]
            , (TextView) bindings[1]
            , (View) bindings[22]
            , (View) bindings[14]
            , (TextView) bindings[15]
            , (TextView) bindings[4]
            , (TextView) bindings[13]
            , (TextView) bindings[3]
            , (TextView) bindings[17]
            , (TextView) bindings[5]
            , (Guideline) bindings[16]
            , (Guideline) bindings[18]
            , (Guideline) bindings[19]
            , (TextView) bindings[20]
            , (TextView) bindings[6]
            , (TextView) bindings[23]
            , (View) bindings[24]
            , (Spinner) bindings[8]
            , (TextView) bindings[21]
            , (TextView) bindings[7]
            );
        // mapBindings used these tags to find the bound views; they are cleared once each view
        // sits in its field.
        this.headerText.setTag(null);
        this.nameText.setTag(null);
        this.dateText.setTag(null);
        this.fareText.setTag(null);
        this.timeText.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.amountText.setTag(null);
        this.spinner.setTag(null);
        this.statusText.setTag(null);
        // Stores this binding on the root view so it can be looked up from the view later.
        setRootTag(root);
        // Codes as onItemClick reads them: 4 calls onTripEdit, 2 onTripRemove, 3 onTripReviewed
        // and 1 onTripSelected; which view gets which listener is decided in executeBindings.
        depDateClickListener = new PositionClickListener(this, 4);
        arrivalDateClickListener = new PositionClickListener(this, 2);
        depTimeClickListener = new PositionClickListener(this, 3);
        arrivalTimeClickListener = new PositionClickListener(this, 1);
        // Replaces the -1 start value of mDirtyFlags with the initial-bind bit and schedules the
        // first full bind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Setting only 0x400 redraws everything, because every mask tested in executeBindings
        // includes that bit.
        synchronized(this) {
                mDirtyFlags = 0x400L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // True from any setter or tracked field change until executeBindings takes and clears the
        // flags.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 36 and 23 are the ids that setDetails and setListener pass to notifyPropertyChanged; any
        // other id returns false so the caller knows this layout has no such variable, and a wrong
        // type for a known id throws ClassCastException.
        if (36 == variableId) {
            setDetails((AllowanceTripDetails) variable);
        }
        else if (23 == variableId) {
            setListener((AllowanceTripsAdapter.TripActionListener) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setDetails(@Nullable AllowanceTripDetails Details) {
        // Stops observing the previous details and observes the new one in slot 0, so its property
        // changes reach onFieldChange; null just drops the observation.
        updateRegistration(0, Details);
        this.mDetails = Details;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(36);
        // requestRebind schedules executeBindings instead of running it now, so several setters
        // called before the next frame share one pass.
        super.requestRebind();
    }
    @Override
    public void setListener(@Nullable AllowanceTripsAdapter.TripActionListener Listener) {
        // The listener sets bit 0x2, which no view mask in executeBindings tests; the click
        // handlers read mListener when a click happens, so a new listener works without any view
        // update.
        this.mListener = Listener;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(23);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only registration; returning true makes the library schedule a rebind,
        // false ignores the change.
        switch (localFieldId) {
            case 0 :
                return onChangeDetails((AllowanceTripDetails) object, fieldId);
        }
        return false;
    }
    private boolean onChangeDetails(AllowanceTripDetails Details, int fieldId) {
        // Field id 0 means the whole object changed and marks details (0x1), which every value
        // mask includes; each other id marks only its own property bit from the flag mapping, for
        // example 15 sets 0x4 (formattedArrivalTime). Unlisted ids return false and leave the
        // views untouched.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 15) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 13) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 18) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 16) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 19) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 27) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 33) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == 32) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared under the lock, so a change that arrives during this pass
        // sets fresh bits and gets its own pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once into a local so the whole pass works on one details object even if setDetails
        // runs meanwhile.
        AllowanceTripDetails details = mDetails;
        String detailsStayType = null;
        String detailsFormattedDepDate = null;
        String detailsToCityName = null;
        String detailsModeOfTravel = null;
        String detailsFormattedDepTime = null;
        String detailsFromCityName = null;
        String detailsFormattedArrivalTime = null;
        String detailsFormattedArrivalDate = null;
        // details?.fromCity
        AllowanceTripDetails.City detailsFromCity = null;
        // details?.toCity
        AllowanceTripDetails.City detailsToCity = null;

        // 0x7fd is every bit except the listener bit, so a listener-only change reads nothing.
        // Each inner mask is details, one property and initial bind: a change to field 13 sets
        // 0x8, 0x8 & 0x409 is non-zero, so only the arrival date is read here and written to
        // headerText below.
        if ((dirtyFlags & 0x7fdL) != 0) {
            if ((dirtyFlags & 0x501L) != 0) {
                // With null details every value stays null, and the matching views are given null
                // text and a null stay type.
                if (details != null) {
                    detailsToCity = details.getToCity();
                }
                if (detailsToCity != null) {
                    // details?.toCity?.name
                    detailsToCityName = detailsToCity.getName();
                }
            }
            if ((dirtyFlags & 0x405L) != 0) {
                if (details != null) {
                    detailsFormattedArrivalTime = details.getFormattedArrivalTime();
                }
            }
            if ((dirtyFlags & 0x601L) != 0) {
                if (details != null) {
                    detailsStayType = details.getStayType();
                }
            }
            if ((dirtyFlags & 0x409L) != 0) {
                if (details != null) {
                    detailsFormattedArrivalDate = details.getFormattedArrivalDate();
                }
            }
            if ((dirtyFlags & 0x421L) != 0) {
                if (details != null) {
                    detailsFormattedDepDate = details.getFormattedDepDate();
                }
            }
            if ((dirtyFlags & 0x441L) != 0) {
                if (details != null) {
                    detailsFromCity = details.getFromCity();
                }
                if (detailsFromCity != null) {
                    // details?.fromCity?.name
                    detailsFromCityName = detailsFromCity.getName();
                }
            }
            if ((dirtyFlags & 0x481L) != 0) {
                if (details != null) {
                    detailsModeOfTravel = details.getModeOfTravel();
                }
            }
            if ((dirtyFlags & 0x411L) != 0) {
                if (details != null) {
                    detailsFormattedDepTime = details.getFormattedDepTime();
                }
            }
        }
        // Handlers never change for this instance, so they are attached only on the initial-bind
        // pass: headerText gets code 2, nameText code 1, dateText code 4 and fareText code 3.
        if ((dirtyFlags & 0x400L) != 0) {
            this.headerText.setOnClickListener(arrivalDateClickListener);
            this.nameText.setOnClickListener(arrivalTimeClickListener);
            this.dateText.setOnClickListener(depDateClickListener);
            this.fareText.setOnClickListener(depTimeClickListener);
            BindingAdapters.setOnSpinnerSelected(this.spinner, stayTypeListener);
        }
        // Each write uses the same mask as its read above, so a view is written only when its
        // value was fetched in this pass.
        if ((dirtyFlags & 0x409L) != 0) {
            TextViewBindingAdapter.setText(this.headerText, detailsFormattedArrivalDate);
        }
        if ((dirtyFlags & 0x405L) != 0) {
            TextViewBindingAdapter.setText(this.nameText, detailsFormattedArrivalTime);
        }
        if ((dirtyFlags & 0x421L) != 0) {
            TextViewBindingAdapter.setText(this.dateText, detailsFormattedDepDate);
        }
        if ((dirtyFlags & 0x411L) != 0) {
            TextViewBindingAdapter.setText(this.fareText, detailsFormattedDepTime);
        }
        if ((dirtyFlags & 0x441L) != 0) {
            TextViewBindingAdapter.setText(this.timeText, detailsFromCityName);
        }
        if ((dirtyFlags & 0x481L) != 0) {
            TextViewBindingAdapter.setText(this.amountText, detailsModeOfTravel);
        }
        if ((dirtyFlags & 0x601L) != 0) {
            BindingAdapters.setStayType(this.spinner, detailsStayType);
        }
        if ((dirtyFlags & 0x501L) != 0) {
            TextViewBindingAdapter.setText(this.statusText, detailsToCityName);
        }
    }

    @Override
    public final void onItemClick(int type, View view) {
        // Each case reads mDetails and mListener at click time; a null listener drops the click,
        // null details are passed on as they are, and codes outside 1 to 4 do nothing.
        switch(type) {
            case 4: {
                    AllowanceTripDetails details = mDetails;
                    AllowanceTripsAdapter.TripActionListener listener = mListener;
                    boolean listenerJavaLangObjectNull = (listener) != (null);
                    if (listenerJavaLangObjectNull) {
                        listener.onTripEdit(details);
                    }
                break;
            }
            case 2: {
                    AllowanceTripDetails details = mDetails;
                    AllowanceTripsAdapter.TripActionListener listener = mListener;
                    boolean listenerJavaLangObjectNull = (listener) != (null);
                    if (listenerJavaLangObjectNull) {
                        listener.onTripRemove(details);
                    }

                break;
            }
            case 3: {
                    AllowanceTripDetails details = mDetails;
                    AllowanceTripsAdapter.TripActionListener listener = mListener;
                    boolean listenerJavaLangObjectNull = (listener) != (null);
                    if (listenerJavaLangObjectNull) {
                        listener.onTripReviewed(details);
                    }

                break;
            }
            case 1: {
                    AllowanceTripDetails details = mDetails;
                    AllowanceTripsAdapter.TripActionListener listener = mListener;
                    boolean listenerJavaLangObjectNull = (listener) != (null);
                    if (listenerJavaLangObjectNull) {
                        listener.onTripSelected(details);
                    }

                break;
            }
        }
    }
}
