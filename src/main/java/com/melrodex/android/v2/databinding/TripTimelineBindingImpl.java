/*
 * Binds one DATripTimeline to a card: the city name and the journey, stay and total hours go to
 * text views, the meals list is handed to BindingAdapters.addMealViews, and the stay type goes to
 * a spinner whose selection is written back to the timeline. An editable flag switches the spinner
 * on or off and is also passed to the meal views. Setters and observed changes set bits in
 * mDirtyFlags and request a rebind; executeBindings then refreshes only the views whose masks
 * match those bits.
 */
package com.melrodex.android.v2.databinding;

import androidx.databinding.adapters.TextViewBindingAdapter;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;

import com.melrodex.android.v2.R;
import com.melrodex.models.DATripTimeline;
import com.melrodex.utils.BindingAdapters;

import java.util.List;

public class TripTimelineBindingImpl extends TripTimelineBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // ID-only views fill slots 7 to 14 of the bindings array; slots 1 to 6 are the bound views
        // and slot 0 is the root card.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.cityNameHeading, 7);
        sViewsWithIds.put(R.id.journeyHoursHeading, 8);
        sViewsWithIds.put(R.id.stayHoursHeading, 9);
        sViewsWithIds.put(R.id.centerDivider, 10);
        sViewsWithIds.put(R.id.totalHourHeading, 11);
        sViewsWithIds.put(R.id.stayTypeHeading, 12);
        sViewsWithIds.put(R.id.stayTypeUnderline, 13);
        sViewsWithIds.put(R.id.ll_parent, 14);
    }
    @NonNull
    private final CardView rootCard;
    // Inverse Binding Event Handlers
    private InverseBindingListener stayTypeListener = new InverseBindingListener() {
        // Fired through the listener that setOnSpinnerSelected installs; a selection made while no
        // timeline is bound is dropped.
        @Override
        public void onChange() {
            // writes the spinner's selection back to timeline.stayType
            String stayTypeVal = BindingAdapters.getSelectedText(stayTypeSpinner);
            DATripTimeline timeline = mTimeline;
            boolean timelineJavaLangObjectNull = (timeline) != (null);
            if (timelineJavaLangObjectNull) {
                timeline.setStayType(stayTypeVal);
            }
        }
    };
    // dirty flag
    private  long mDirtyFlags = -1L;
    /* flag mapping
        flag 0 (0x1L): timeline
        flag 1 (0x2L): editable
        flag 2 (0x4L): timeline.stayType
        flag 3 (0x8L): initial bind
    flag mapping end*/

    public TripTimelineBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 15 slots: the root card, six bound views and eight ID-only views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private TripTimelineBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 means only the timeline is observed, in slot 0; editable is
        // never observed.
        super(bindingComponent, root, 1
            , (View) bindings[10]
            , (TextView) bindings[7]
            , (TextView) bindings[1]
            , (TextView) bindings[8]
            , (TextView) bindings[2]
            , (LinearLayout) bindings[14]
            , (LinearLayout) bindings[5]
            , (TextView) bindings[9]
            , (TextView) bindings[3]
            , (TextView) bindings[12]
            , (View) bindings[13]
            , (Spinner) bindings[6]
            , (TextView) bindings[11]
            , (TextView) bindings[4]
            );
        this.cityName.setTag(null);
        this.journeyHours.setTag(null);
        this.rootCard = (CardView) bindings[0];
        this.rootCard.setTag(null);
        this.mealsLayout.setTag(null);
        this.stayHours.setTag(null);
        this.stayTypeSpinner.setTag(null);
        this.totalHours.setTag(null);
        setRootTag(root);
        // Replaces the -1 start value with the initial-bind bit 0x8 and schedules the first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is part of every mask in executeBindings, so this one bit refreshes every
                // view.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 10 and 38 match the ids passed to notifyPropertyChanged by setEditable and setTimeline;
        // other ids return false.
        if (10 == variableId) {
            setEditable((Boolean) variable);
        }
        else if (38 == variableId) {
            setTimeline((DATripTimeline) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setTimeline(@Nullable DATripTimeline Timeline) {
        // Moves the observation in slot 0 from the old timeline to the new one, so its property
        // changes reach onFieldChange.
        updateRegistration(0, Timeline);
        this.mTimeline = Timeline;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(38);
        super.requestRebind();
    }
    @Override
    public void setEditable(@Nullable Boolean Editable) {
        // Sets bit 0x2, which reaches the meal views (0xb) and the spinner enabled state (0xa),
        // but not the text views.
        this.mEditable = Editable;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeTimeline((DATripTimeline) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTimeline(DATripTimeline Timeline, int fieldId) {
        // Field id 0 means the whole timeline changed and sets 0x1; id 32 sets only the stay-type
        // bit 0x4. Any other id returns false, so a single-property change to hours, city or meals
        // leaves the views as they are until the whole object is notified or rebound.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 32) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing under the lock lets a change made during this pass set new bits and
        // trigger its own pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Boolean editable = mEditable;
        double timelineJourneyHours = 0;
        double timelineTotalHours = 0;
        double timelineStayHours = 0;
        String timelineJourneyHoursJavaLangStringFormatHrs = null;
        String timelineTotalHoursJavaLangStringFormatHrs = null;
        String timelineStayHoursJavaLangStringFormatHrs = null;
        boolean editableBoolean = false;
        DATripTimeline timeline = mTimeline;
        DATripTimeline.City timelineCity = null;
        String timelineCityName = null;
        String timelineStayType = null;
        List<DATripTimeline.Meal> timelineMeals = null;

        if ((dirtyFlags & 0xbL) != 0) {
            // 0xb is timeline, editable and initial bind; safeUnbox turns a null Boolean into
            // false.
            editableBoolean = ViewDataBinding.safeUnbox(editable);
        }
        if ((dirtyFlags & 0xfL) != 0) {
                // The hours and city are read only when the timeline object itself changed or on
                // the initial bind.
                if ((dirtyFlags & 0x9L) != 0) {
                    if (timeline != null) {
                        timelineJourneyHours = timeline.getJourneyHours();
                        timelineTotalHours = timeline.getTotalHours();
                        timelineStayHours = timeline.getStayHours();
                        timelineCity = timeline.getCity();
                    }
                    // One decimal place: 7.5 gives "7.5 hrs", and a null timeline leaves the hours
                    // at 0 and gives "0.0 hrs" while the city name stays null. String.format uses
                    // the default locale, so the decimal separator follows the device locale.
                    timelineJourneyHoursJavaLangStringFormatHrs = String.format("%.1f hrs", timelineJourneyHours);
                    timelineTotalHoursJavaLangStringFormatHrs = String.format("%.1f hrs", timelineTotalHours);
                    timelineStayHoursJavaLangStringFormatHrs = String.format("%.1f hrs", timelineStayHours);
                    if (timelineCity != null) {
                        timelineCityName = timelineCity.getName();
                    }
                }

                if ((dirtyFlags & 0xdL) != 0) {
                    if (timeline != null) {
                        timelineStayType = timeline.getStayType();
                    }
                }

                // Meals sit under 0xb, so an editable-only change passes the current meals list to
                // addMealViews again with the new flag.
                if ((dirtyFlags & 0xbL) != 0) {
                    if (timeline != null) {
                        timelineMeals = timeline.getMeals();
                    }
                }
        }
        if ((dirtyFlags & 0x9L) != 0) {
            TextViewBindingAdapter.setText(this.cityName, timelineCityName);
            TextViewBindingAdapter.setText(this.journeyHours, timelineJourneyHoursJavaLangStringFormatHrs);
            TextViewBindingAdapter.setText(this.stayHours, timelineStayHoursJavaLangStringFormatHrs);
            TextViewBindingAdapter.setText(this.totalHours, timelineTotalHoursJavaLangStringFormatHrs);
        }
        if ((dirtyFlags & 0xbL) != 0) {
            BindingAdapters.addMealViews(this.mealsLayout, timelineMeals, editableBoolean);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            BindingAdapters.setStayType(this.stayTypeSpinner, timelineStayType);
        }
        // The write-back listener is attached only on the initial bind; in that pass the stay type
        // has already been pushed to the spinner above.
        if ((dirtyFlags & 0x8L) != 0) {
            BindingAdapters.setOnSpinnerSelected(this.stayTypeSpinner, stayTypeListener);
        }
        // 0xa is editable and initial bind; a null or false editable leaves the spinner disabled.
        if ((dirtyFlags & 0xaL) != 0) {
            this.stayTypeSpinner.setEnabled(editableBoolean);
        }
    }
}
