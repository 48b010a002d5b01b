/*
 * Binds a DATripTimeline model to a card showing the city name and formatted travel date, and
 * passes clicks on the card and on the action view to a TripTimelineAdapter listener. setTimeline
 * registers the model as an observable, while setHandler only stores the listener; both mark bits
 * in mDirtyFlags and request a rebind. executeBindings writes the texts when the timeline bit or
 * the full-rebind bit is set. It attaches the two click listeners only on the full rebind that the
 * constructor starts. onItemClick reads the current timeline and handler when a click happens, so
 * a new handler needs no view update.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.melrodex.android.v2.adapters.TripTimelineAdapter;
import com.melrodex.android.v2.callbacks.PositionClickListener;
import com.melrodex.models.DATripTimeline;

public class TripTimelineItemBinding extends TripTimelineBindingBase implements PositionClickListener.ItemClickCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    private final CardView cardView;

    /**
     * 0x1 means the timeline was set or changed, 0x2 the handler was set and 0x4 a full rebind; -1
     * covers every bit until invalidateAll sets 4.
     */
    private long mDirtyFlags = -1L;

    public TripTimelineItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private TripTimelineItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 3 is the city name, 2 the date, 1 the action view and 0 the card; one local field
        // slot holds the observed timeline.
        super(bindingComponent, root, 1 ,(TextView) bindings[3], (TextView) bindings[2], (TextView) bindings[1]);
        this.cityNameView.setTag(null);
        this.cardView = (CardView) bindings[0];
        this.cardView.setTag(null);
        this.dateView.setTag(null);
        this.actionView.setTag(null);
        setRootTag(root);
        // Each listener gets its own id so onItemClick can tell the two views apart; both exist
        // before invalidateAll, so the first rebind can attach them.
        cardClickListener = new PositionClickListener(this, 1);
        actionClickListener = new PositionClickListener(this, 2);
        invalidateAll();
    }
    @Override
    public void setTimeline(DATripTimeline timeline) {
        // Moves the change listener to the new timeline before it is stored; null removes the
        // registration.
        updateRegistration(0, timeline);
        this.timeline = timeline;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(38);
        super.requestRebind();
    }
    @Override
    public void setHandler(TripTimelineAdapter.TimelineListener handler) {
        this.handler = handler;
        synchronized(this) {
            // No view shows the handler, and its bit 0x2 lies outside every mask in
            // executeBindings, so this rebind rewrites nothing.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(37);
        super.requestRebind();
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Flags are taken and cleared under the lock, so a change that arrives during the pass
        // sets them again and schedules another pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        DATripTimeline tm = timeline;

        // Mask 0x5 leaves out the handler bit; for example, flags of 0x2 alone give 0 here, so no
        // text is rewritten.
        long timeline = (dirtyFlags & 0x5L);
        java.lang.String timelineCityName = null;
        java.lang.String timelineFormattedTravelDate = null;
        DATripTimeline.City timelineCity = null;

        if (timeline != 0) {

                // A null timeline or a null city leaves the matching string null, which clears
                // that view.
                if (tm != null) {
                    // read timeline.city
                    timelineCity = tm.getCity();
                    // read timeline.formattedTravelDate
                    timelineFormattedTravelDate = tm.getFormattedTravelDate();
                }


                if (timelineCity != null) {
                    // read timeline.city.name
                    timelineCityName = timelineCity.getName();
                }
        }

        if (timeline != 0) {
            // api target 1

            TextViewBindingAdapter.setText(this.cityNameView, timelineCityName);
            TextViewBindingAdapter.setText(this.dateView, timelineFormattedTravelDate);
        }

        // The listeners are attached once, on the full rebind; since they look up timeline and
        // handler when clicked, later changes need no reattachment.
        if ((dirtyFlags & 0x4L) != 0) {
            // api target 1

            this.cardView.setOnClickListener(this.cardClickListener);
            this.actionView.setOnClickListener(this.actionClickListener);
        }
    }
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets only the full-rebind bit, which both the 0x5 and the 0x4 masks include.
            mDirtyFlags = 4;
        }
        requestRebind();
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
        // Only a whole-object change (fieldId 0) of the timeline marks 0x1; property-level
        // notifications return false and cause no rebind.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Two ids are accepted, 38 for the timeline and 37 for the handler; any other id returns
        // false.
        if (38 == variableId) {
            setTimeline((DATripTimeline) variable);
        }
        else if (37 == variableId) {
            setHandler((TripTimelineAdapter.TimelineListener) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }


    // 1: card clicked, 2: action view clicked
    @Override
    public final void onItemClick(int position, View view) {
        // Both cases read the fields when the click happens; without a handler the click is
        // dropped, while a null timeline is still passed on.
        switch (position) {
            case 1: {
                DATripTimeline viewTimeline = timeline;
                TripTimelineAdapter.TimelineListener viewHandler = handler;
                boolean viewTimelineHandler = viewHandler != null;
                if (viewTimelineHandler) {
                    // handler != null
                    viewHandler.onTripSelected(viewTimeline);
                }
                break;
            }
            case 2: {
                // The action view click goes to onTripAction with the same current timeline.
                DATripTimeline viewTmlin = timeline;
                TripTimelineAdapter.TimelineListener viewHndlr = handler;
                boolean viewModelHandlerOnTripActionViewTimeline = viewHndlr != null;
                if (viewModelHandlerOnTripActionViewTimeline) {
                    // handler != null
                    viewHndlr.onTripAction(viewTmlin);
                }
                break;
            }
        }
    }
    /**
     * Both listeners are created in the constructor and set on their views in executeBindings.
     */
    private final View.OnClickListener cardClickListener;
    private final View.OnClickListener actionClickListener;
}
