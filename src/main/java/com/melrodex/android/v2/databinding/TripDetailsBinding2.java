/*
 * Binds one trip-details row layout to an AllowanceTripDetails object and a
 * TripDetailsAdapter.TripActionListener presenter, built on the androidx data binding library.
 * Setters and observer callbacks only set bits in mDirtyFlags and ask for a rebind, and
 * executeBindings later snapshots those bits and refreshes just the views whose masks match. Two
 * observed sources feed the bits: local field 1 is the details object itself and local field 0 is
 * its bill-model list, which executeBindings re-registers whenever details change. Per-field diff
 * values on the details decide each section's background drawable and whether its small icon is
 * shown. Taps on those icons come back through onItemClick, which forwards the current details to
 * a presenter method picked by the listener's source id.
 */
package com.melrodex.android.v2.databinding;

import androidx.appcompat.content.res.AppCompatResources;

import androidx.databinding.adapters.ViewBindingAdapter;

import androidx.databinding.adapters.CompoundButtonBindingAdapter;

import androidx.databinding.adapters.TextViewBindingAdapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TripDetailsAdapter;
import com.melrodex.android.v2.callbacks.PositionClickListener;
import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.models.BillModel;
import com.melrodex.models.DiffTravelDetails;
import com.melrodex.utils.BindingAdapters;

/**
 * Extends the layout's base binding, which holds the public view fields and the mDetails and
 * mPresenter variables, and implements the click callback so every icon listener created below
 * reports back to this one object.
 */
public class TripDetailsBinding2 extends TripDetailsChildBinding implements PositionClickListener.ItemClickCallback {

    /**
     * Null because the layout pulls in no included layouts, so mapBindings has nothing extra to
     * resolve.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds;

    static {
        // Heading views have ids but no expressions; pinning them to slots 30 to 39 of the 40-slot
        // bindings array lets mapBindings hand them to the parent constructor with the bound views
        // in slots 0 to 29.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.travel_type_heading, 30);
        sViewsWithIds.put(R.id.from_city_heading, 31);
        sViewsWithIds.put(R.id.to_city_heading, 32);
        sViewsWithIds.put(R.id.departure_date_heading, 33);
        sViewsWithIds.put(R.id.arrival_date_heading, 34);
        sViewsWithIds.put(R.id.departure_time_heading, 35);
        sViewsWithIds.put(R.id.arrival_time_heading, 36);
        sViewsWithIds.put(R.id.mode_of_travel_heading, 37);
        sViewsWithIds.put(R.id.stay_type_heading, 38);
        sViewsWithIds.put(R.id.attachment_heading, 39);
    }

    // bit 0x2000 requests a full rebind
    private long mDirtyFlags = -1L;

    public TripDetailsBinding2(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the inflated tree once and returns a 40-entry array indexed by the
        // slot numbers the constructor below casts from.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 40, sIncludes, sViewsWithIds));
    }

    private TripDetailsBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the number of observable local fields this binding tracks, matching ids 0 and 1
        // in onFieldChange; the views follow in the order the parent constructor expects, so a
        // change to that order must also change these indices.
        super(bindingComponent, root, 2
                , (TextView) bindings[34]
                , (TextView) bindings[15]
                , (TextView) bindings[36]
                , (TextView) bindings[21]
                , (TextView) bindings[39]
                , (RecyclerView) bindings[29]
                , (ImageView) bindings[7]
                , (ImageView) bindings[16]
                , (ImageView) bindings[22]
                , (ImageView) bindings[13]
                , (ImageView) bindings[19]
                , (ImageView) bindings[25]
                , (ImageView) bindings[28]
                , (ImageView) bindings[10]
                , (TextView) bindings[33]
                , (TextView) bindings[12]
                , (TextView) bindings[35]
                , (TextView) bindings[18]
                , (TextView) bindings[31]
                , (TextView) bindings[6]
                , (CheckBox) bindings[4]
                , (TextView) bindings[37]
                , (TextView) bindings[24]
                , (TextView) bindings[38]
                , (TextView) bindings[27]
                , (TextView) bindings[32]
                , (TextView) bindings[9]
                , (TextView) bindings[30]
                , (ImageView) bindings[3]
                , (TextView) bindings[2]
        );
        // Clearing each bound view's tag removes the layout tag mapBindings used to find it,
        // leaving the view's tag free for other code.
        this.arrivalDateText.setTag(null);
        this.arrivalTimeText.setTag(null);
        this.billsList.setTag(null);
        this.fromCityDiffIcon.setTag(null);
        this.arrivalDateDiffIcon.setTag(null);
        this.arrivalTimeDiffIcon.setTag(null);
        this.departureDateDiffIcon.setTag(null);
        this.departureTimeDiffIcon.setTag(null);
        this.modeOfTravelDiffIcon.setTag(null);
        this.stayTypeDiffIcon.setTag(null);
        this.toCityDiffIcon.setTag(null);
        this.departureDateText.setTag(null);
        this.departureTimeText.setTag(null);
        this.fromCityText.setTag(null);
        this.layOverCheckBox.setTag(null);
        // Layouts whose backgrounds are swapped by diff state are held here rather than in the
        // parent, since only this class writes to them.
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.fromCityLayout = (RelativeLayout) bindings[1];
        this.fromCityLayout.setTag(null);
        this.modeOfTravelLayout = (RelativeLayout) bindings[11];
        this.modeOfTravelLayout.setTag(null);
        this.arrivalDateLayout = (RelativeLayout) bindings[14];
        this.arrivalDateLayout.setTag(null);
        this.departureDateLayout = (RelativeLayout) bindings[17];
        this.departureDateLayout.setTag(null);
        this.arrivalTimeLayout = (RelativeLayout) bindings[20];
        this.arrivalTimeLayout.setTag(null);
        this.departureTimeLayout = (RelativeLayout) bindings[23];
        this.departureTimeLayout.setTag(null);
        this.stayTypeLayout = (RelativeLayout) bindings[26];
        this.stayTypeLayout.setTag(null);
        this.fromCityRowLayout = (RelativeLayout) bindings[5];
        this.fromCityRowLayout.setTag(null);
        this.toCityLayout = (RelativeLayout) bindings[8];
        this.toCityLayout.setTag(null);
        this.modeOfTravelText.setTag(null);
        this.stayTypeText.setTag(null);
        this.toCityText.setTag(null);
        this.travelTypeDiffIcon.setTag(null);
        this.travelTypeText.setTag(null);
        // Marks the root view as owned by this binding so the library can find the binding again
        // from the view.
        setRootTag(root);
        // The number given to each listener is the sourceId that onItemClick switches on, so ids 1
        // to 9 here must stay in step with the cases there; the field names do not decide which
        // presenter method runs.
        this.mEditClickListener = new PositionClickListener(this, 7);
        this.mStayTypeClickListener = new PositionClickListener(this,8);
        this.mTravelTypeClickListener = new PositionClickListener(this,1);
        this.mDeleteClickListener = new PositionClickListener(this,5);
        this.mAttachmentClickListener = new PositionClickListener(this,6);
        this.mDepartureDateClickListener = new PositionClickListener(this,3);
        this.mModeOfTravelClickListener = new PositionClickListener(this,4);
        this.mBillClickListener = new PositionClickListener(this,9);
        this.mFromCityClickListener = new PositionClickListener(this,2);
        // Forces the first executeBindings to treat every view as stale, overwriting the all-ones
        // start value with the single full-rebind bit.
        invalidateAll();
    }

    /**
     * Containers whose only binding is a background drawable chosen from the diff state.
     */
    private final LinearLayout rootLayout;
    private final RelativeLayout fromCityLayout;
    private final RelativeLayout modeOfTravelLayout;
    private final RelativeLayout arrivalDateLayout;
    private final RelativeLayout departureDateLayout;
    private final RelativeLayout arrivalTimeLayout;
    private final RelativeLayout departureTimeLayout;
    private final RelativeLayout stayTypeLayout;
    private final RelativeLayout fromCityRowLayout;
    private final RelativeLayout toCityLayout;
    // item click listeners
    private final View.OnClickListener mEditClickListener;
    private final View.OnClickListener mStayTypeClickListener;
    private final View.OnClickListener mTravelTypeClickListener;
    private final View.OnClickListener mDeleteClickListener;
    private final View.OnClickListener mAttachmentClickListener;
    private final View.OnClickListener mDepartureDateClickListener;
    private final View.OnClickListener mModeOfTravelClickListener;
    private final View.OnClickListener mBillClickListener;
    private final View.OnClickListener mFromCityClickListener;

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the bill-model list and 1 is the details object, as registered by the
        // updateRegistration calls; any other id reports no change, so no rebind is requested.
        switch (localFieldId) {
            case 0 :
                return onBillModelsChanged((androidx.databinding.ObservableList<BillModel>) object, fieldId);
            case 1 :
                return onTripDetailsChanged((AllowanceTripDetails) object, fieldId);
        }
        return false;
    }
    /**
     * Turns a property id reported by the observed details into one dirty bit; returning true
     * tells the library to schedule a rebind, and false for an unlisted id leaves the views alone.
     */
    private boolean onTripDetailsChanged(AllowanceTripDetails TripDetails, int fieldId) {
        // fieldId 0 sets the same bit as setDetails, which every details-based mask in
        // executeBindings includes, so every view that reads the details is refreshed.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 35) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 25) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 19) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 33) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 16) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 13) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == 18) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == 15) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        else if (fieldId == 27) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        else if (fieldId == 32) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        // Property ids not listed above return false, so changes to other properties of the
        // details never cause a rebind here.
        return false;
    }
    /**
     * Only fieldId 0 is acted on; it sets 0x1, which only the 0x2003 masks test, so a list change
     * re-reads the list and calls setTripBills without touching other views.
     */
    private boolean onBillModelsChanged(androidx.databinding.ObservableList<BillModel> BillModels, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Maps the two variable ids this layout declares to their typed setters; a value of the
        // wrong type fails at the cast with a ClassCastException.
        if (24 == variableId) {
            setPresenter((TripDetailsAdapter.TripActionListener) variable);
        }
        else if (36 == variableId) {
            setDetails((AllowanceTripDetails) variable);
        }
        else {
            // Returning false lets the caller know the id is not a variable of this layout.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setPresenter( TripDetailsAdapter.TripActionListener Presenter) {
        // The presenter is read only when an icon is clicked, and its bit 0x4 is outside every
        // mask in executeBindings, so setting it alone changes no view.
        this.mPresenter = Presenter;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(24);
        super.requestRebind();
    }
    @Override
    public void setDetails( AllowanceTripDetails Details) {
        // Moves the local-field-1 observer onto the new details object, so its later property
        // changes arrive at onTripDetailsChanged and the old object no longer triggers rebinds.
        updateRegistration(1, Details);
        this.mDetails = Details;
        synchronized(this) {
            // Bit 0x2 is included in every details mask, so a new details object refreshes all
            // text, the checkbox, the bill list, the icons and the backgrounds.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(36);
        super.requestRebind();
    }

    @Override
    public final void onItemClick(int sourceId , View callbackArg_0) {
        // Source ids and what they reach, by the listeners attached in executeBindings: 1 from
        // travelTypeDiffIcon and 2 from fromCityDiffIcon both call onFromCityClick; 3 from
        // toCityDiffIcon, 4 from departureDateDiffIcon, 5 from arrivalDateDiffIcon, 6 from
        // departureTimeDiffIcon, 7 from arrivalTimeDiffIcon, 8 from modeOfTravelDiffIcon and 9
        // from stayTypeDiffIcon each call their own method.
        switch(sourceId) {
            case 1: {
                // presenter != null -> presenter.onFromCityClick(details)
                AllowanceTripDetails details = mDetails;
                // Fields are copied to locals so the null check and the call use the same
                // reference; details is not checked and reaches the presenter as null if none was
                // set.
                TripDetailsAdapter.TripActionListener presenter = mPresenter;
                if (presenter != null) {
                    presenter.onFromCityClick(details);
                }
                break;
            }
            case 2: {
                // presenter != null -> presenter.onFromCityClick(details)
                AllowanceTripDetails details = mDetails;
                TripDetailsAdapter.TripActionListener presenter = mPresenter;
                if (presenter != null) {
                    presenter.onFromCityClick(details);
                }
                break;
            }
            case 3: {
                // presenter != null -> presenter.onApproveClick(details)
                AllowanceTripDetails details = mDetails;
                TripDetailsAdapter.TripActionListener presenter = mPresenter;
                if (presenter != null) {
                    presenter.onApproveClick(details);
                }
                break;
            }
            case 4: {
                // presenter != null -> presenter.onCopyClick(details)
                AllowanceTripDetails details = mDetails;
                TripDetailsAdapter.TripActionListener presenter = mPresenter;
                if (presenter != null) {
                    presenter.onCopyClick(details);
                }
                break;
            }
            case 5: {
                // presenter != null -> presenter.onOpenDetails(details)
                AllowanceTripDetails details = mDetails;
                TripDetailsAdapter.TripActionListener presenter = mPresenter;
                if (presenter != null) {
                    presenter.onOpenDetails(details);
                }
                break;
            }
            case 6: {
                // presenter != null -> presenter.onDepTimeClick(details)
                AllowanceTripDetails details = mDetails;
                TripDetailsAdapter.TripActionListener presenter = mPresenter;
                if (presenter != null) {
                    presenter.onDepTimeClick(details);
                }
                break;
            }
            case 7: {
                // presenter != null -> presenter.onSubmitClick(details)
                AllowanceTripDetails details = mDetails;
                TripDetailsAdapter.TripActionListener presenter = mPresenter;
                if (presenter != null) {
                    presenter.onSubmitClick(details);
                }
                break;
            }
            case 8: {
                // presenter != null -> presenter.onAttachClick(details)
                AllowanceTripDetails details = mDetails;
                TripDetailsAdapter.TripActionListener presenter = mPresenter;
                if (presenter != null) {
                    presenter.onAttachClick(details);
                }
                break;
            }
            case 9: {
                // presenter != null -> presenter.onShareClick(details)
                AllowanceTripDetails details = mDetails;
                TripDetailsAdapter.TripActionListener presenter = mPresenter;
                if (presenter != null) {
                    presenter.onShareClick(details);
                }
                break;
            }
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are read and cleared in one locked step, so a change that arrives while views
            // are being written sets fresh bits and schedules another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Every value starts as null or false, so when Details is null the views get null text, an
        // unchecked box, false visibility and the normal backgrounds.
        AllowanceTripDetails Details = mDetails;
        String DetailsStayType = null;
        String DetailsFormattedArrivalDate = null;
        String DetailsFormattedDepTime = null;
        String DetailsTravelType = null;
        String DetailsFormattedArrivalTime = null;
        String DetailsFormattedDepDate = null;
        boolean DetailsLayOverDetailsLayOver = false;
        String DetailsToCityName = null;
        androidx.databinding.ObservableList<BillModel> DetailsBillModels = null;
        String DetailsModeOfTravel = null;
        String DetailsFromCityName = null;
        boolean DetailsDiffTravelDetailsInnerToCityDiffdetailsDiffTravelDetailsToCityDiff = false;
        boolean DetailsDiffTravelDetailsInnerArrivalDateDiffdetailsDiffTravelDetailsArrivalDateDiff = false;
        boolean DetailsDiffTravelDetailsInnerDepDateDiffdetailsDiffTravelDetailsDepDateDiff = false;
        boolean DetailsDiffTravelDetailsInnerFromCityDiffdetailsDiffTravelDetailsFromCityDiff = false;
        boolean DetailsDiffTravelDetailsInnerStayTypeDiffdetailsDiffTravelDetailsStayTypeDiff = false;
        boolean DetailsDiffTravelDetailsInnerModeOfTravelDiffdetailsDiffTravelDetailsModeOfTravelDiff = false;
        boolean DetailsDiffTravelDetailsInnerDepTimeDiffdetailsDiffTravelDetailsDepTimeDiff = false;
        boolean DetailsDiffTravelDetailsInnerArrivalTimeDiffdetailsDiffTravelDetailsArrivalTimeDiff = false;
        Drawable toCityLayoutAndroidDrawableDaDeltaItemBgtoCityLayoutAndroidDrawableDaItemNormalBg = null;
        Drawable arrivalDateLayoutAndroidDrawableDaDeltaItemBgarrivalDateLayoutAndroidDrawableDaItemNormalBg = null;
        Drawable departureDateLayoutAndroidDrawableDaDeltaItemBgdepartureDateLayoutAndroidDrawableDaItemNormalBg = null;
        Drawable fromCityRowLayoutAndroidDrawableDaDeltaItemBgfromCityRowLayoutAndroidDrawableDaItemNormalBg = null;
        Drawable fromCityLayoutAndroidDrawableDaDeltaItemBgfromCityLayoutAndroidDrawableDaItemNormalBg = null;
        Drawable stayTypeLayoutAndroidDrawableDaDeltaItemBgstayTypeLayoutAndroidDrawableDaItemNormalBg = null;
        Drawable modeOfTravelLayoutAndroidDrawableDaDeltaItemBgmodeOfTravelLayoutAndroidDrawableDaItemNormalBg = null;
        Drawable departureTimeLayoutAndroidDrawableDaDeltaItemBgdepartureTimeLayoutAndroidDrawableDaItemNormalBg = null;
        Drawable arrivalTimeLayoutAndroidDrawableDaDeltaItemBgarrivalTimeLayoutAndroidDrawableDaItemNormalBg = null;

        // 0x3ffb covers bits 0x1 to 0x2000 except 0x4, so a presenter-only change skips all value
        // reads.
        if ((dirtyFlags & 0x3ffbL) != 0) {
            // Each getter runs only when its own bit, 0x2 or 0x2000 is set; for example a change
            // to property 16 sets 0x80, which matches 0x2082 here and later for departureDateText
            // while 0x2102 and the rest stay false.
            if ((dirtyFlags & 0x3002L) != 0 && Details != null) {
                DetailsStayType = Details.getStayType();
            }
            if ((dirtyFlags & 0x2102L) != 0 && Details != null) {
                DetailsFormattedArrivalDate = Details.getFormattedArrivalDate();
            }
            if ((dirtyFlags & 0x2202L) != 0 && Details != null) {
                DetailsFormattedDepTime = Details.getFormattedDepTime();
            }
            if ((dirtyFlags & 0x200aL) != 0 && Details != null) {
                DetailsTravelType = Details.getTravelType();
            }
            if ((dirtyFlags & 0x2402L) != 0 && Details != null) {
                DetailsFormattedArrivalTime = Details.getFormattedArrivalTime();
            }
            if ((dirtyFlags & 0x2082L) != 0 && Details != null) {
                DetailsFormattedDepDate = Details.getFormattedDepDate();
            }
            if ((dirtyFlags & 0x2012L) != 0 && Details != null) {
                DetailsLayOverDetailsLayOver = Details.getLayOver();
            }
            // The city object may be absent, in which case the name stays null and toCityText is
            // cleared.
            if ((dirtyFlags & 0x2042L) != 0) {
                AllowanceTripDetails.City DetailsToCity = null;
                if (Details != null) {
                    DetailsToCity = Details.getToCity();
                }
                if (DetailsToCity != null) {
                    DetailsToCityName = DetailsToCity.getName();
                }
            }
            // Besides reading the list, this re-registers local field 0 on whichever list the
            // current details hold, so after a details swap only the new list's changes set bit
            // 0x1.
            if ((dirtyFlags & 0x2003L) != 0) {
                if (Details != null) {
                    DetailsBillModels = Details.getBillModels();
                }
                updateRegistration(0, DetailsBillModels);
            }
            if ((dirtyFlags & 0x2802L) != 0 && Details != null) {
                DetailsModeOfTravel = Details.getModeOfTravel();
            }
            // Diff state is recomputed only on a details change or a full rebind; the diff object
            // has no observer of its own, so changes inside it show only after one of those.
            if ((dirtyFlags & 0x2002L) != 0) {
                DiffTravelDetails DetailsDiffTravelDetails = null;
                if (Details != null) {
                    DetailsDiffTravelDetails = Details.getDiffTravelDetails();
                }
                DiffTravelDetails.DiffValue DetailsDiffTravelDetailsInnerToCityDiff = null;
                DiffTravelDetails.DiffValue DetailsDiffTravelDetailsInnerArrivalDateDiff = null;
                DiffTravelDetails.DiffValue DetailsDiffTravelDetailsInnerDepDateDiff = null;
                DiffTravelDetails.DiffValue DetailsDiffTravelDetailsInnerFromCityDiff = null;
                DiffTravelDetails.DiffValue DetailsDiffTravelDetailsInnerStayTypeDiff = null;
                DiffTravelDetails.DiffValue DetailsDiffTravelDetailsInnerModeOfTravelDiff = null;
                DiffTravelDetails.DiffValue DetailsDiffTravelDetailsInnerDepTimeDiff = null;
                DiffTravelDetails.DiffValue DetailsDiffTravelDetailsInnerArrivalTimeDiff = null;
                if (DetailsDiffTravelDetails != null) {
                    DetailsDiffTravelDetailsInnerToCityDiff = DetailsDiffTravelDetails.getToCity();
                    DetailsDiffTravelDetailsInnerArrivalDateDiff = DetailsDiffTravelDetails.getArrivalDate();
                    DetailsDiffTravelDetailsInnerDepDateDiff = DetailsDiffTravelDetails.getDepDate();
                    DetailsDiffTravelDetailsInnerFromCityDiff = DetailsDiffTravelDetails.getFromCity();
                    DetailsDiffTravelDetailsInnerStayTypeDiff = DetailsDiffTravelDetails.getStayType();
                    DetailsDiffTravelDetailsInnerModeOfTravelDiff = DetailsDiffTravelDetails.getModeOfTravel();
                    DetailsDiffTravelDetailsInnerDepTimeDiff = DetailsDiffTravelDetails.getDepTime();
                    DetailsDiffTravelDetailsInnerArrivalTimeDiff = DetailsDiffTravelDetails.getArrivalTime();
                }
                // a field counts as changed when its diff value is present
                DetailsDiffTravelDetailsInnerToCityDiffdetailsDiffTravelDetailsToCityDiff = DetailsDiffTravelDetailsInnerToCityDiff != null;
                // For example, a details object whose diff has a departure-date value but no
                // arrival-date value gives true here and false just above, so only
                // departureDateLayout gets the delta background and only departureDateDiffIcon is
                // passed true.
                DetailsDiffTravelDetailsInnerArrivalDateDiffdetailsDiffTravelDetailsArrivalDateDiff = DetailsDiffTravelDetailsInnerArrivalDateDiff != null;
                DetailsDiffTravelDetailsInnerDepDateDiffdetailsDiffTravelDetailsDepDateDiff = DetailsDiffTravelDetailsInnerDepDateDiff != null;
                DetailsDiffTravelDetailsInnerFromCityDiffdetailsDiffTravelDetailsFromCityDiff = DetailsDiffTravelDetailsInnerFromCityDiff != null;
                DetailsDiffTravelDetailsInnerStayTypeDiffdetailsDiffTravelDetailsStayTypeDiff = DetailsDiffTravelDetailsInnerStayTypeDiff != null;
                DetailsDiffTravelDetailsInnerModeOfTravelDiffdetailsDiffTravelDetailsModeOfTravelDiff = DetailsDiffTravelDetailsInnerModeOfTravelDiff != null;
                DetailsDiffTravelDetailsInnerDepTimeDiffdetailsDiffTravelDetailsDepTimeDiff = DetailsDiffTravelDetailsInnerDepTimeDiff != null;
                DetailsDiffTravelDetailsInnerArrivalTimeDiffdetailsDiffTravelDetailsArrivalTimeDiff = DetailsDiffTravelDetailsInnerArrivalTimeDiff != null;

                if ((dirtyFlags & 0x2002L) != 0) {
                    dirtyFlags |= DetailsDiffTravelDetailsInnerToCityDiffdetailsDiffTravelDetailsToCityDiff ? 0x400000L : 0x800000L;
                }
                if ((dirtyFlags & 0x2002L) != 0) {
                    dirtyFlags |= DetailsDiffTravelDetailsInnerArrivalDateDiffdetailsDiffTravelDetailsArrivalDateDiff ? 0x40000L : 0x80000L;
                }
                if ((dirtyFlags & 0x2002L) != 0) {
                    dirtyFlags |= DetailsDiffTravelDetailsInnerDepDateDiffdetailsDiffTravelDetailsDepDateDiff ? 0x40000000L : 0x80000000L;
                }
                if ((dirtyFlags & 0x2002L) != 0) {
                    if (DetailsDiffTravelDetailsInnerFromCityDiffdetailsDiffTravelDetailsFromCityDiff) {
                        dirtyFlags |= 0x4000000L | 0x10000000L;
                    } else {
                        dirtyFlags |= 0x8000000L | 0x20000000L;
                    }
                }
                if ((dirtyFlags & 0x2002L) != 0) {
                    dirtyFlags |= DetailsDiffTravelDetailsInnerStayTypeDiffdetailsDiffTravelDetailsStayTypeDiff ? 0x1000000L : 0x2000000L;
                }
                if ((dirtyFlags & 0x2002L) != 0) {
                    if (DetailsDiffTravelDetailsInnerModeOfTravelDiffdetailsDiffTravelDetailsModeOfTravelDiff) {
                        dirtyFlags |= 0x4000L | 0x10000L;
                    } else {
                        dirtyFlags |= 0x8000L | 0x20000L;
                    }
                }
                if ((dirtyFlags & 0x2002L) != 0) {
                    dirtyFlags |= DetailsDiffTravelDetailsInnerArrivalTimeDiffdetailsDiffTravelDetailsArrivalTimeDiff ? 0x100000L : 0x200000L;
                }

                // Each drawable is loaded through the target view's own context so it resolves
                // against that view's theme; da_delta_item_bg marks a field with a diff value and
                // da_item_normal_bg one without.
                Context toCityLayoutContext = toCityLayout.getContext();
                toCityLayoutAndroidDrawableDaDeltaItemBgtoCityLayoutAndroidDrawableDaItemNormalBg = DetailsDiffTravelDetailsInnerToCityDiffdetailsDiffTravelDetailsToCityDiff
                        ? AppCompatResources.getDrawable(toCityLayoutContext, R.drawable.da_delta_item_bg)
                        : AppCompatResources.getDrawable(toCityLayoutContext, R.drawable.da_item_normal_bg);
                Context arrivalDateLayoutContext = arrivalDateLayout.getContext();
                arrivalDateLayoutAndroidDrawableDaDeltaItemBgarrivalDateLayoutAndroidDrawableDaItemNormalBg = DetailsDiffTravelDetailsInnerArrivalDateDiffdetailsDiffTravelDetailsArrivalDateDiff
                        ? AppCompatResources.getDrawable(arrivalDateLayoutContext, R.drawable.da_delta_item_bg)
                        : AppCompatResources.getDrawable(arrivalDateLayoutContext, R.drawable.da_item_normal_bg);
                Context departureDateLayoutContext = departureDateLayout.getContext();
                departureDateLayoutAndroidDrawableDaDeltaItemBgdepartureDateLayoutAndroidDrawableDaItemNormalBg = DetailsDiffTravelDetailsInnerDepDateDiffdetailsDiffTravelDetailsDepDateDiff
                        ? AppCompatResources.getDrawable(departureDateLayoutContext, R.drawable.da_delta_item_bg)
                        : AppCompatResources.getDrawable(departureDateLayoutContext, R.drawable.da_item_normal_bg);
                Context fromCityRowLayoutContext = fromCityRowLayout.getContext();
                // The from-city diff drives two containers, the inner row and the outer section,
                // so both change background together.
                fromCityRowLayoutAndroidDrawableDaDeltaItemBgfromCityRowLayoutAndroidDrawableDaItemNormalBg = DetailsDiffTravelDetailsInnerFromCityDiffdetailsDiffTravelDetailsFromCityDiff
                        ? AppCompatResources.getDrawable(fromCityRowLayoutContext, R.drawable.da_delta_item_bg)
                        : AppCompatResources.getDrawable(fromCityRowLayoutContext, R.drawable.da_item_normal_bg);
                Context fromCityLayoutContext = fromCityLayout.getContext();
                fromCityLayoutAndroidDrawableDaDeltaItemBgfromCityLayoutAndroidDrawableDaItemNormalBg = DetailsDiffTravelDetailsInnerFromCityDiffdetailsDiffTravelDetailsFromCityDiff
                        ? AppCompatResources.getDrawable(fromCityLayoutContext, R.drawable.da_delta_item_bg)
                        : AppCompatResources.getDrawable(fromCityLayoutContext, R.drawable.da_item_normal_bg);
                Context stayTypeLayoutContext = stayTypeLayout.getContext();
                stayTypeLayoutAndroidDrawableDaDeltaItemBgstayTypeLayoutAndroidDrawableDaItemNormalBg = DetailsDiffTravelDetailsInnerStayTypeDiffdetailsDiffTravelDetailsStayTypeDiff
                        ? AppCompatResources.getDrawable(stayTypeLayoutContext, R.drawable.da_delta_item_bg)
                        : AppCompatResources.getDrawable(stayTypeLayoutContext, R.drawable.da_item_normal_bg);
                Context modeOfTravelLayoutContext = modeOfTravelLayout.getContext();
                modeOfTravelLayoutAndroidDrawableDaDeltaItemBgmodeOfTravelLayoutAndroidDrawableDaItemNormalBg = DetailsDiffTravelDetailsInnerModeOfTravelDiffdetailsDiffTravelDetailsModeOfTravelDiff
                        ? AppCompatResources.getDrawable(modeOfTravelLayoutContext, R.drawable.da_delta_item_bg)
                        : AppCompatResources.getDrawable(modeOfTravelLayoutContext, R.drawable.da_item_normal_bg);
                if (DetailsDiffTravelDetailsInnerDepTimeDiffdetailsDiffTravelDetailsDepTimeDiff) {
                    departureTimeLayoutAndroidDrawableDaDeltaItemBgdepartureTimeLayoutAndroidDrawableDaItemNormalBg = AppCompatResources.getDrawable(departureTimeLayout.getContext(), R.drawable.da_delta_item_bg);
                } else {
                    departureTimeLayoutAndroidDrawableDaDeltaItemBgdepartureTimeLayoutAndroidDrawableDaItemNormalBg = AppCompatResources.getDrawable(departureTimeLayout.getContext(), R.drawable.da_item_normal_bg);
                }
                arrivalTimeLayoutAndroidDrawableDaDeltaItemBgarrivalTimeLayoutAndroidDrawableDaItemNormalBg = DetailsDiffTravelDetailsInnerArrivalTimeDiffdetailsDiffTravelDetailsArrivalTimeDiff
                        ? AppCompatResources.getDrawable(arrivalTimeLayout.getContext(), R.drawable.da_delta_item_bg)
                        : AppCompatResources.getDrawable(arrivalTimeLayout.getContext(), R.drawable.da_item_normal_bg);
            }
            // Same pattern as the to-city name: a missing city leaves fromCityText set to null.
            if ((dirtyFlags & 0x2022L) != 0) {
                AllowanceTripDetails.City DetailsFromCity = null;
                if (Details != null) {
                    DetailsFromCity = Details.getFromCity();
                }
                if (DetailsFromCity != null) {
                    DetailsFromCityName = DetailsFromCity.getName();
                }
            }
        }
        // View writes reuse the masks from the read phase, so a view is only touched when the
        // value computed for it was refreshed in this pass.
        if ((dirtyFlags & 0x2102L) != 0) {
                TextViewBindingAdapter.setText(this.arrivalDateText, DetailsFormattedArrivalDate);
        }
        if ((dirtyFlags & 0x2402L) != 0) {
                TextViewBindingAdapter.setText(this.arrivalTimeText, DetailsFormattedArrivalTime);
        }
        // setTripBills receives both the details and the list, so it runs on a details change, a
        // list change or a full rebind.
        if ((dirtyFlags & 0x2003L) != 0) {
                BindingAdapters.setTripBills(this.billsList, Details, DetailsBillModels);
        }
        // All icon visibilities and backgrounds are written together because they all come from
        // the one diff read guarded by the same mask.
        if ((dirtyFlags & 0x2002L) != 0) {
                BindingAdapters.setVisible(this.fromCityDiffIcon, DetailsDiffTravelDetailsInnerFromCityDiffdetailsDiffTravelDetailsFromCityDiff);
                BindingAdapters.setVisible(this.arrivalDateDiffIcon, DetailsDiffTravelDetailsInnerArrivalDateDiffdetailsDiffTravelDetailsArrivalDateDiff);
                BindingAdapters.setVisible(this.arrivalTimeDiffIcon, DetailsDiffTravelDetailsInnerArrivalTimeDiffdetailsDiffTravelDetailsArrivalTimeDiff);
                BindingAdapters.setVisible(this.departureDateDiffIcon, DetailsDiffTravelDetailsInnerDepDateDiffdetailsDiffTravelDetailsDepDateDiff);
                BindingAdapters.setVisible(this.departureTimeDiffIcon, DetailsDiffTravelDetailsInnerDepTimeDiffdetailsDiffTravelDetailsDepTimeDiff);
                BindingAdapters.setVisible(this.modeOfTravelDiffIcon, DetailsDiffTravelDetailsInnerModeOfTravelDiffdetailsDiffTravelDetailsModeOfTravelDiff);
                BindingAdapters.setVisible(this.stayTypeDiffIcon, DetailsDiffTravelDetailsInnerStayTypeDiffdetailsDiffTravelDetailsStayTypeDiff);
                BindingAdapters.setVisible(this.toCityDiffIcon, DetailsDiffTravelDetailsInnerToCityDiffdetailsDiffTravelDetailsToCityDiff);
                ViewBindingAdapter.setBackground(fromCityLayout, fromCityLayoutAndroidDrawableDaDeltaItemBgfromCityLayoutAndroidDrawableDaItemNormalBg);
                ViewBindingAdapter.setBackground(modeOfTravelLayout, modeOfTravelLayoutAndroidDrawableDaDeltaItemBgmodeOfTravelLayoutAndroidDrawableDaItemNormalBg);
                ViewBindingAdapter.setBackground(arrivalDateLayout, arrivalDateLayoutAndroidDrawableDaDeltaItemBgarrivalDateLayoutAndroidDrawableDaItemNormalBg);
                ViewBindingAdapter.setBackground(departureDateLayout, departureDateLayoutAndroidDrawableDaDeltaItemBgdepartureDateLayoutAndroidDrawableDaItemNormalBg);
                ViewBindingAdapter.setBackground(arrivalTimeLayout, arrivalTimeLayoutAndroidDrawableDaDeltaItemBgarrivalTimeLayoutAndroidDrawableDaItemNormalBg);
                ViewBindingAdapter.setBackground(departureTimeLayout, departureTimeLayoutAndroidDrawableDaDeltaItemBgdepartureTimeLayoutAndroidDrawableDaItemNormalBg);
                ViewBindingAdapter.setBackground(stayTypeLayout, stayTypeLayoutAndroidDrawableDaDeltaItemBgstayTypeLayoutAndroidDrawableDaItemNormalBg);
                ViewBindingAdapter.setBackground(fromCityRowLayout, fromCityRowLayoutAndroidDrawableDaDeltaItemBgfromCityRowLayoutAndroidDrawableDaItemNormalBg);
                ViewBindingAdapter.setBackground(toCityLayout, toCityLayoutAndroidDrawableDaDeltaItemBgtoCityLayoutAndroidDrawableDaItemNormalBg);
                BindingAdapters.setVisible(this.travelTypeDiffIcon, DetailsDiffTravelDetailsInnerFromCityDiffdetailsDiffTravelDetailsFromCityDiff);
        }
        // Only the full-rebind bit attaches listeners, which is enough since the listener objects
        // are final and outlive every rebind.
        if ((dirtyFlags & 0x2000L) != 0) {
                this.fromCityDiffIcon.setOnClickListener(mFromCityClickListener);
                this.arrivalDateDiffIcon.setOnClickListener(mDeleteClickListener);
                this.arrivalTimeDiffIcon.setOnClickListener(mEditClickListener);
                this.departureDateDiffIcon.setOnClickListener(mModeOfTravelClickListener);
                this.departureTimeDiffIcon.setOnClickListener(mAttachmentClickListener);
                this.modeOfTravelDiffIcon.setOnClickListener(mStayTypeClickListener);
                this.stayTypeDiffIcon.setOnClickListener(mBillClickListener);
                this.toCityDiffIcon.setOnClickListener(mDepartureDateClickListener);
                this.travelTypeDiffIcon.setOnClickListener(mTravelTypeClickListener);
        }
        // Remaining text and checkbox writes each use the single-property mask that also gated
        // their getter, so one property change rewrites exactly one view.
        if ((dirtyFlags & 0x2082L) != 0) {
                TextViewBindingAdapter.setText(this.departureDateText, DetailsFormattedDepDate);
        }
        if ((dirtyFlags & 0x2202L) != 0) {
                TextViewBindingAdapter.setText(this.departureTimeText, DetailsFormattedDepTime);
        }
        if ((dirtyFlags & 0x2022L) != 0) {
                TextViewBindingAdapter.setText(this.fromCityText, DetailsFromCityName);
        }
        // The layover flag is false when Details is null, so the checkbox is shown unchecked
        // rather than keeping a stale state.
        if ((dirtyFlags & 0x2012L) != 0) {
                CompoundButtonBindingAdapter.setChecked(this.layOverCheckBox, DetailsLayOverDetailsLayOver);
        }
        if ((dirtyFlags & 0x2802L) != 0) {
                TextViewBindingAdapter.setText(this.modeOfTravelText, DetailsModeOfTravel);
        }
        if ((dirtyFlags & 0x3002L) != 0) {
                TextViewBindingAdapter.setText(this.stayTypeText, DetailsStayType);
        }
        if ((dirtyFlags & 0x2042L) != 0) {
                TextViewBindingAdapter.setText(this.toCityText, DetailsToCityName);
        }
        if ((dirtyFlags & 0x200aL) != 0) {
                TextViewBindingAdapter.setText(this.travelTypeText, DetailsTravelType);
        }
    }

    /**
     * True while any bit is set, including the all-ones start value before the constructor's
     * invalidateAll and any bit set since the last executeBindings cleared them.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs the full-rebind bit, since 0x2000 is included in every
                // mask and already makes all reads and writes happen.
                mDirtyFlags = 0x2000L;
        }
        requestRebind();
    }
}
