/*
 * Lists the travel requests of one trf under a single sticky header and decides, per row, which of
 * modify, cancel, delete and undo its overflow menu offers. onBindViewHolder fills each row and
 * hands one-element flag arrays to a MoreMenuClickListener. Its popup calls back into
 * modifyWithConfirm and cancelWithConfirm, which first show an advisory when the request carries a
 * booking id. The host must be a TravelRequestsActivity, since its trf, selectedTripIndex and
 * related fields are read and written directly. Tapping a row opens ViewTRActivity and modify
 * opens CreateTRActivity, both with request code 118.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.CreateTRActivity;
import com.melrodex.android.v2.activity.TravelRequestsActivity;
import com.melrodex.android.v2.activity.ViewTRActivity;
import com.melrodex.models.TravelRequestModel;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.MelrodexUtils;

import app.ui.stickyheaders.StickyHeaderAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

public class TravelRequestAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter<RecyclerView.ViewHolder> {

    /**
     * Implemented by the screen hosting the list; both methods receive the row's layout position.
     */
    public interface TravelRequestActionListener {
        void onCommentClicked(int position);
        void onAttachClicked(int position);
    }

    /**
     * Cast to TravelRequestsActivity here and in MenuItemSelectListener, so any other host throws
     * ClassCastException when those paths run.
     */
    Activity activity;
    ArrayList<TravelRequestModel> travelRequests;
    TravelRequestActionListener listener;

    public TravelRequestAdapter(Activity activity, ArrayList<TravelRequestModel> travelRequests, TravelRequestActionListener listener) {
        this.activity = activity;
        this.travelRequests = travelRequests;
        this.listener = listener;
    }

    /**
     * Returns true if the travel request has a bookingId in any of its travel_config entries.
     * Used to decide whether to show the booked-travel confirmation dialog for modify/cancel.
     */
    private boolean hasBookingId(TravelRequestModel tr) {
        // Checks travel_config entries in order and stops at the first one with a bookingId key;
        // an empty array gives false. Each entry must be a JSON object, since optJSONObject
        // returns null for anything else and has would then throw.
        JSONArray config = tr.getTravel_config();
        for (int i = 0; i < config.length(); i++) {
            if (config.optJSONObject(i).has("bookingId")) return true;
        }
        return false;
    }

    /**
     * Shows the booked-travel confirmation dialog before cancel action, if a bookingId is present.
     * Otherwise proceeds directly to the cancel reason dialog.
     */
    final void cancelWithConfirm(final int position) {
        TravelRequestModel tr = travelRequests.get(position);
        if (hasBookingId(tr)) {
            // The advisory cannot be dismissed except by its single OK button, whose handler
            // continues to the reason dialog, so the advisory never stops the cancel.
            showConfirmDialog(activity.getString(R.string.modify_cancel_action_note_trf_heading), activity.getString(R.string.cancel_action_note_trf_desc), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showCancelReasonDialog(position);
                }
            });
        } else {
            showCancelReasonDialog(position);
        }
    }

    /**
     * Shows the booked-travel confirmation dialog before modify action, if a bookingId is present.
     * Otherwise proceeds directly to openEditTravelRequest.
     */
    final void modifyWithConfirm(final int position) {
        // The model is fetched once and captured, so the OK handler edits the same object that was
        // checked for a booking id.
        final TravelRequestModel travelRequestModel = travelRequests.get(position);
        if (hasBookingId(travelRequestModel)) {
            showConfirmDialog(activity.getString(R.string.modify_cancel_action_note_trf_heading), activity.getString(R.string.modify_action_note_trf_desc), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openEditTravelRequest(travelRequestModel);
                }
            });
        } else {
            openEditTravelRequest(travelRequestModel);
        }
    }

    /**
     * Opens the custom cancel-reason dialog for the travel request at the given position.
     * Stores the position as selectedTripIndex on the activity.
     */
    private void showCancelReasonDialog(int position) {
        ((TravelRequestsActivity) activity).selectedTripIndex = position;
        // The position is written to the activity before the dialog opens, because the dialog is
        // built from the activity, code 125, title and layout only, with no position of its own.
        new CustomDialogBuilder(activity, 125,
                "Reason for cancel", null, R.layout.layout_reason);
    }

    /**
     * Launches CreateTRActivity in modify mode, pre-populated with the selected travel request's data.
     */
    private void openEditTravelRequest(TravelRequestModel currentTr) {
        // The travel config goes as a JSON string next to the model, with the host's trf id and
        // modify set to the string "true". Request code 118 is shared with the row tap in
        // ItemViewHolder, so results from both screens arrive under the same code.
        Intent intent = new Intent(activity, CreateTRActivity.class);
        intent.putExtra("travelRequest", currentTr);
        intent.putExtra("TRF_ID", ((TravelRequestsActivity) activity).trf.getTrfId());
        intent.putExtra("travel_values", currentTr.getTravel_config().toString());
        intent.putExtra("modify", "true");
        activity.startActivityForResult(intent, 118);
    }

    /**
     * Shows a simple single-button informational dialog (OK only) with the given title and message.
     * Used for the booked-travel modify/cancel advisory.
     */
    private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener onOk) {
        // Not cancelable and with OK as its only button, so the dialog closes only through onOk.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", onOk);
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Each row uses its position as its view type
    @Override
    public int getItemViewType(int position) {
        // Because no two positions share a type, RecyclerView reuses a holder only for the
        // position it was created for, and every row keeps its own inflated view.
        return position;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored since every row uses the same layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_travel_request, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Binds travel request data to the ViewHolder and controls the visibility of action menu items
     * (modify, cancel, delete, undo) based on the TRF's completion state and TR type.
     *
     * Visibility logic in short:
     *   - If the TRF is NOT completed → only "delete" is shown.
     *   - If TRF is completed → depends on TR modifiability:
     *       • modifiable TR     → modify + cancel shown; a linked cancelled TR hides cancel.
     *       • non-modifiable TR → only undo, shown for a linked TR of request type "0".
     *   - If none of the actions are visible, the overflow icon is made invisible.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TravelRequestModel travelRequestModel = travelRequests.get(position);
        ItemViewHolder viewHolder = (ItemViewHolder) holder;

        // Defaults before any rule applies: only delete is on. Arrays rather than plain booleans
        // let the listener created below see the values chosen after it exists.
        final boolean[] show_modify = {false};
        final boolean[] show_delete = {true};
        final boolean[] show_cancel = {false};
        final boolean[] show_undo = {false};

        // getFlexText supplies the label used in the row texts, falling back to "Trip".
        String trLabel = MelrodexUtils.getFlexText("110", "Trip");
        String pretext = activity.getString(R.string.text_tr_trip_id, trLabel, travelRequestModel.getTr_id());
        // The sequence label is 1-based: position 0 shows index 1.
        String tr_text = activity.getString(R.string.text_trip_index, trLabel, position + 1);
        // Request type "1" adds the modified status and "2" the cancelled status; any other type
        // keeps the plain id text.
        if(travelRequestModel.getRequestType().equals("1")) {
            pretext = activity.getString(R.string.text_tr_trip_id_with_status, trLabel, travelRequestModel.getTr_id(), activity.getString(R.string.text_modified));
        }else if(travelRequestModel.getRequestType().equals("2")) {
            pretext = activity.getString(R.string.text_tr_trip_id_with_status, trLabel, travelRequestModel.getTr_id(), activity.getString(R.string.text_cancelled));
        }

        viewHolder.trText.setText(tr_text);
        viewHolder.trIdText.setText(pretext);
        // The linked-request lines start hidden, and only the branches below that handle a link
        // make them visible.
        viewHolder.relatedText.setVisibility(View.GONE);
        viewHolder.reasonText.setVisibility(View.GONE);


        // A null expense list and an empty one both hide the attachment icon and count.
        if(travelRequestModel.getExpenses() != null && travelRequestModel.getExpenses().size() > 0) {
            viewHolder.attachIcon.setVisibility(View.VISIBLE);
            viewHolder.countText.setVisibility(View.VISIBLE);
            viewHolder.countText.setText(activity.getString(R.string.text_trf_expense_attach_count, travelRequestModel.getExpenses().size()));
        }else {
            viewHolder.attachIcon.setVisibility(View.GONE);
            viewHolder.countText.setVisibility(View.GONE);
        }

        // The +1 counts both end days, so a daysBetweenDates result of 2 is shown as 3 days. With
        // either date missing, the text is cleared so no earlier value remains.
        if(travelRequestModel.getTripFromDate() != null && travelRequestModel.getTripToDate() != null) {
            viewHolder.tripDurationText.setText(activity.getString(
                    R.string.text_tr_trip_duration,
                    travelRequestModel.getTripFromDate(),
                    travelRequestModel.getTripToDate(),
                    String.valueOf(MelrodexUtils.daysBetweenDates(travelRequestModel.getTripFromDate(), travelRequestModel.getTripToDate(), "yyyy-MM-dd") + 1)));
        } else {
            viewHolder.tripDurationText.setText("");
        }

        // Created before the flags are decided; it holds the arrays, not their values, so a tap
        // reads the final flags.
        viewHolder.moreImage.setOnClickListener(new MoreMenuClickListener(this, viewHolder,
                show_modify, show_undo, show_cancel, show_delete, position));

        if(((TravelRequestsActivity)activity).trf.isCompleted()) {
            if (travelRequestModel.isModifiable()) {
                show_modify[0] = true;
                show_cancel[0] = true;
                show_delete[0] = false;
                if (travelRequestModel.getLinked() != null && !travelRequestModel.isModifiable() && travelRequestModel.getRequestType().equals("0")) {
                    show_undo[0] = true;
                    viewHolder.relatedText.setVisibility(View.VISIBLE);
                    viewHolder.reasonText.setVisibility(View.VISIBLE);
                    for(int i = 0; i < travelRequests.size(); i ++) {
                        TravelRequestModel tr = travelRequests.get(i);
                        if(tr.getTr_id().equalsIgnoreCase(travelRequestModel.getLinked())) {
                            if(travelRequestModel.getReason() != null && !travelRequestModel.getReason().isEmpty()) {
                                viewHolder.relatedText.setText(activity.getString(R.string.text_tr_modified_against, tr.getTr_id()));
                                viewHolder.reasonText.setText(travelRequestModel.getReason() != null ? activity.getString(R.string.text_tr_reason, travelRequestModel.getReason()) : "");
                            }else if(travelRequestModel.getCancel_reason() != null && !travelRequestModel.getCancel_reason().isEmpty()) {
                                viewHolder.relatedText.setText(activity.getString(R.string.text_tr_cancelled_against, tr.getTr_id()));
                                viewHolder.reasonText.setText(travelRequestModel.getReason() != null ? activity.getString(R.string.text_tr_reason, travelRequestModel.getReason()) : "");
                            }
                        }
                    }

                } else if (show_modify[0] && travelRequestModel.getLinked() != null) {
                    viewHolder.relatedText.setVisibility(View.VISIBLE);
                    viewHolder.reasonText.setVisibility(View.VISIBLE);
                    for(int i = 0; i < travelRequests.size(); i ++) {
                        TravelRequestModel tr = travelRequests.get(i);
                        if(tr.getTr_id().equalsIgnoreCase(travelRequestModel.getLinked())) {
                            if(tr.getRequestType().equals("2")) {
                                show_cancel[0] = false;
                                viewHolder.relatedText.setText(activity.getString(R.string.text_tr_cancelled_against, tr.getTr_id()));
                                viewHolder.reasonText.setText(travelRequestModel.getReason() != null ? activity.getString(R.string.text_tr_reason, travelRequestModel.getReason()) : "");
                            }else if(tr.getRequestType().equals("1")) {
                                viewHolder.relatedText.setText(activity.getString(R.string.text_tr_modified_against, tr.getTr_id()));
                                viewHolder.reasonText.setText(travelRequestModel.getReason() != null ? activity.getString(R.string.text_tr_reason, travelRequestModel.getReason()) : "");
                                show_cancel[0] = true;
                            }
                        }
                    }
                }
            } else {
                // A non-modifiable request clears every flag; undo returns only for a linked
                // request of type "0".
                show_delete[0] = false;
                show_modify[0] = false;
                show_cancel[0] = false;
                show_undo[0] = false;
                if (travelRequestModel.getLinked() != null && !travelRequestModel.isModifiable() && travelRequestModel.getRequestType().equals("0")) {
                    show_undo[0] = true;
                    viewHolder.relatedText.setVisibility(View.VISIBLE);
                    viewHolder.reasonText.setVisibility(View.VISIBLE);
                    for (int i = 0; i < travelRequests.size(); i++) {
                        TravelRequestModel tr = travelRequests.get(i);
                        if (tr.getTr_id().equalsIgnoreCase(travelRequestModel.getLinked())) {
                            // A non-empty reason marks a modification and is shown. Otherwise a
                            // non-empty cancel reason marks a cancellation, and the cancel reason
                            // is shown.
                            if (travelRequestModel.getReason() != null && !travelRequestModel.getReason().isEmpty()) {
                                viewHolder.relatedText.setText(activity.getString(R.string.text_tr_modified_against, tr.getTr_id()));
                                viewHolder.reasonText.setText(travelRequestModel.getReason() != null ? activity.getString(R.string.text_tr_reason, travelRequestModel.getReason()) : "");
                            } else if (travelRequestModel.getCancel_reason() != null && !travelRequestModel.getCancel_reason().isEmpty()) {
                                viewHolder.relatedText.setText(activity.getString(R.string.text_tr_cancelled_against, tr.getTr_id()));
                                viewHolder.reasonText.setText(activity.getString(R.string.text_tr_reason, travelRequestModel.getCancel_reason()));
                            }
                        }
                    }
                }
            }
        } else {
            show_modify[0] = false;
            show_cancel[0] = false;
            show_delete[0] = true;
            show_undo[0] = false;
        }
        // INVISIBLE rather than GONE keeps the icon's space in the layout. Example: a
        // non-modifiable, unlinked request in a completed trf clears all four flags and hides the
        // icon.
        viewHolder.moreImage.setVisibility((show_modify[0] || show_cancel[0] || show_delete[0] || show_undo[0]) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return travelRequests.size();
    }

    // Looks up a TravelRequestModel by its ID from the local list (used to find the linked TR)
    TravelRequestModel findTravelRequestById(String tr_id) {
        // Returns the first case-insensitive id match. When nothing matches it returns a new empty
        // model, never null.
        for (int i = 0; i < travelRequests.size(); i ++) {
            if(travelRequests.get(i).getTr_id().equalsIgnoreCase(tr_id)) {
                return travelRequests.get(i);
            }
        }
        return new TravelRequestModel();
    }

    @Override
    public long getHeaderId(int position) {
        // Every row returns the same header id, so the whole list forms one group under one sticky
        // header.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_sticky_header, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        // The text is the same for any position, matching the single group.
        headerViewHolder.header.setText(activity.getString(R.string.text_trips));
    }

    // ViewHolder for the sticky group header (displays the trips label)
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView header;
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.tv_header);
        }
    }

    // ViewHolder for a single travel request row; handles click events for attach, comment, and card tap
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        // TR sequence label
        TextView trText;
        // Overflow menu icon (opens modify/cancel/delete/undo popup)
        ImageView moreImage;
        // TR ID + status display
        TextView trIdText;
        // Cancellation/modification reason
        TextView reasonText;
        // Reference to the TR ID this item modifies or cancels
        TextView relatedText;
        // Comment icon; tapping notifies the listener
        ImageView commentIcon;
        // Expense attachment indicator icon
        ImageView attachIcon;
        // Number of attached expenses
        TextView countText;
        // Trip date range and duration in days
        TextView tripDurationText;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            trText = itemView.findViewById(R.id.text_tr);
            moreImage = itemView.findViewById(R.id.image_more);
            trIdText = itemView.findViewById(R.id.text_tr_id);
            reasonText = itemView.findViewById(R.id.text_reason);
            relatedText = itemView.findViewById(R.id.text_related);
            commentIcon = itemView.findViewById(R.id.iv_comment);
            attachIcon = itemView.findViewById(R.id.image_attach);
            countText = itemView.findViewById(R.id.text_count);
            tripDurationText = itemView.findViewById(R.id.tv_trip_duration);

            // The comment icon has its own listener and reports getLayoutPosition, the position as
            // currently drawn.
            commentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCommentClicked(getLayoutPosition());
                }
            });

            itemView.setOnClickListener(this);
            attachIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Taps on the whole row and on the attach icon both land here and are told apart by
            // view id; any view other than the attach icon opens the detail screen.
            if(v.getId() == R.id.image_attach) {
                listener.onAttachClicked(getLayoutPosition());
            }else {
                Intent intent = new Intent(activity, ViewTRActivity.class);
                TravelRequestModel tr = travelRequests.get(getLayoutPosition());
                // For a linked request, the linked model is looked up and set on the tapped model
                // before that model goes into the intent, and its config is also sent as JSON
                // text. An unmatched id yields the empty model from findTravelRequestById.
                if (tr.getLinked() != null && !tr.getLinked().isEmpty()) {
                    TravelRequestModel trModel = findTravelRequestById(tr.getLinked());
                    tr.setLinkedTravelRequest(trModel);
                    intent.putExtra("travel_values_linked", trModel.getTravel_config().toString());
                }
                intent.putExtra("travelRequest", tr);
                intent.putExtra("travel_values", tr.getTravel_config().toString());
                intent.putExtra("TRF_ID", ((TravelRequestsActivity) activity).trf.getTrfId());
                intent.putExtra("travel_request_twf_res", ((TravelRequestsActivity) activity).responseJson);
                intent.putExtra("submitted", ((TravelRequestsActivity) activity).submitted);
                // approvedAmount is sent only when the activity has one, so otherwise the extra is
                // absent rather than null.
                if (((TravelRequestsActivity) activity).approvedAmount != null)
                    intent.putExtra("approvedAmount", ((TravelRequestsActivity) activity).approvedAmount);
                // Editing is offered only when the activity reports success and the tapped request
                // has type "0".
                if (((TravelRequestsActivity) activity).isSuccessStatus() && travelRequests.get(getLayoutPosition()).getRequestType().equals("0"))
                    intent.putExtra("edit", "true");
                intent.putExtra("trf", ((TravelRequestsActivity) activity).trf);
                activity.startActivityForResult(intent, 118);
            }
        }
    }
}
