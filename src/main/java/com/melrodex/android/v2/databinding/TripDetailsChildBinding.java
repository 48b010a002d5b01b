/*
 * Abstract data-binding base for the trip header layout. It exposes nine text views for a trip's
 * cities, dates, times, travel mode, stay type and travel type, each with a same-named ImageView,
 * plus a lay-over CheckBox and a RecyclerView named billsList. A trip and a trip-action presenter
 * are held in protected fields that are set through the abstract setters.
 * DaSingleTripDetailsBinding pushes its own trip and handler into these setters during its binding
 * pass and then runs this binding's pending work.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.adapters.TripDetailsAdapter;
import com.melrodex.models.AllowanceTripDetails;

abstract public class TripDetailsChildBinding extends ViewDataBinding {
    public final TextView arrivalDateText;
    public final TextView arrivalTimeText;
    public final RecyclerView billsList;
    public final ImageView fromCityDiffIcon;
    public final ImageView arrivalDateDiffIcon;
    public final ImageView arrivalTimeDiffIcon;
    public final ImageView departureDateDiffIcon;
    public final ImageView departureTimeDiffIcon;
    public final ImageView modeOfTravelDiffIcon;
    public final ImageView stayTypeDiffIcon;
    public final ImageView toCityDiffIcon;
    public final TextView departureDateText;
    public final TextView departureTimeText;
    public final TextView fromCityText;
    public final CheckBox layOverCheckBox;
    public final TextView modeOfTravelText;
    public final TextView stayTypeText;
    public final TextView toCityText;
    public final ImageView travelTypeDiffIcon;
    public final TextView travelTypeText;

    /**
     * These are written by the concrete subclass's setters; DaSingleTripDetailsBinding fills them
     * from its own trip and handler whenever those change or a full rebind runs.
     */
    protected AllowanceTripDetails mDetails;
    protected TripDetailsAdapter.TripActionListener mPresenter;

    /**
     * Parameters are positional and many share a type, so the subclass must pass the views in
     * exactly this order; a swap would compile and put the wrong view in a field.
     */
    protected TripDetailsChildBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView amountLabel, TextView arrivalDateText, TextView fromCityLabel, TextView arrivalTimeText
        , TextView itineraryTitle, RecyclerView billsList, ImageView fromCityDiffIcon
        , ImageView arrivalDateDiffIcon, ImageView arrivalTimeDiffIcon, ImageView departureDateDiffIcon
        , ImageView departureTimeDiffIcon, ImageView modeOfTravelDiffIcon, ImageView stayTypeDiffIcon
        , ImageView toCityDiffIcon, TextView tripDetails, TextView departureDateText, TextView tripFooter
        , TextView departureTimeText, TextView tvAttachLabel, TextView fromCityText, CheckBox layOverCheckBox
        , TextView tvDuration, TextView modeOfTravelText, TextView tvRemarksLabel, TextView stayTypeText
        , TextView tvStatus, TextView toCityText, TextView tvToCityLabel, ImageView travelTypeDiffIcon
        , TextView travelTypeText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.arrivalDateText = arrivalDateText;
        this.arrivalTimeText = arrivalTimeText;
        this.billsList = billsList;
        this.fromCityDiffIcon = fromCityDiffIcon;
        this.arrivalDateDiffIcon = arrivalDateDiffIcon;
        this.arrivalTimeDiffIcon = arrivalTimeDiffIcon;
        this.departureDateDiffIcon = departureDateDiffIcon;
        this.departureTimeDiffIcon = departureTimeDiffIcon;
        this.modeOfTravelDiffIcon = modeOfTravelDiffIcon;
        this.stayTypeDiffIcon = stayTypeDiffIcon;
        this.toCityDiffIcon = toCityDiffIcon;
        this.departureDateText = departureDateText;
        this.departureTimeText = departureTimeText;
        this.fromCityText = fromCityText;
        this.layOverCheckBox = layOverCheckBox;
        this.modeOfTravelText = modeOfTravelText;
        this.stayTypeText = stayTypeText;
        this.toCityText = toCityText;
        this.travelTypeDiffIcon = travelTypeDiffIcon;
        this.travelTypeText = travelTypeText;
    }
    /**
     * The parent card calls both setters from its executeBindings, passing null when its own trip
     * or handler is null.
     */
    public abstract void setPresenter(TripDetailsAdapter.TripActionListener Presenter);
    public abstract void setDetails(AllowanceTripDetails Details);
}
