package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.adapters.TripDetailsAdapter;
import com.melrodex.models.AllowanceTripDetails;

/**
 * Base for the trip header. It keeps only some of the views it receives as public fields.
 */
abstract public class TripDetailsChildBinding extends ViewDataBinding {
    public final TextView amount;
    public final TextView fromCity;
    public final RecyclerView tripDetailsLog;
    public final ImageView editAction;
    public final ImageView tripDetailsAction;
    public final ImageView tvRemarksAction;
    public final ImageView tvStayOwnAction;
    public final ImageView tvTransportation;
    public final ImageView statusIcon;
    public final ImageView extraAction;
    public final ImageView moreAction;
    public final TextView tripDuration;
    public final TextView tripWarning;
    public final TextView tvDate;
    public final CheckBox tripDetailsCheckbox;
    public final TextView tvRemarks;
    public final TextView tvTitle;
    public final TextView tvToCity;
    public final ImageView attachIcon;
    public final TextView tvTime;

    /**
     * Filled through the abstract setters. DaSingleTripDetailsBinding passes its own trip and
     * handler here.
     */
    protected AllowanceTripDetails mDetails;
    protected TripDetailsAdapter.TripActionListener mPresenter;

    /**
     * The argument order is fixed by the subclass call. Label and status views are taken but not
     * kept as fields.
     */
    protected TripDetailsChildBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView amountLabel, TextView amount, TextView fromCityLabel, TextView fromCity
        , TextView itineraryTitle, RecyclerView tripDetailsLog, ImageView editAction
        , ImageView tripDetailsAction, ImageView tvRemarksAction, ImageView tvStayOwnAction
        , ImageView tvTransportation, ImageView statusIcon, ImageView extraAction
        , ImageView moreAction, TextView tripDetails, TextView tripDuration, TextView tripFooter
        , TextView tripWarning, TextView tvAttachLabel, TextView tvDate, CheckBox tripDetailsCheckbox
        , TextView tvDuration, TextView tvRemarks, TextView tvRemarksLabel, TextView tvTitle
        , TextView tvStatus, TextView tvToCity, TextView tvToCityLabel, ImageView attachIcon
        , TextView tvTime
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.amount = amount;
        this.fromCity = fromCity;
        this.tripDetailsLog = tripDetailsLog;
        this.editAction = editAction;
        this.tripDetailsAction = tripDetailsAction;
        this.tvRemarksAction = tvRemarksAction;
        this.tvStayOwnAction = tvStayOwnAction;
        this.tvTransportation = tvTransportation;
        this.statusIcon = statusIcon;
        this.extraAction = extraAction;
        this.moreAction = moreAction;
        this.tripDuration = tripDuration;
        this.tripWarning = tripWarning;
        this.tvDate = tvDate;
        this.tripDetailsCheckbox = tripDetailsCheckbox;
        this.tvRemarks = tvRemarks;
        this.tvTitle = tvTitle;
        this.tvToCity = tvToCity;
        this.attachIcon = attachIcon;
        this.tvTime = tvTime;
    }
    public abstract void setPresenter(TripDetailsAdapter.TripActionListener Presenter);
    public abstract void setDetails(AllowanceTripDetails Details);
}
