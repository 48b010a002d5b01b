/*
 * Shows approvers in a RecyclerView, one row each, and reports row taps to the hosting context.
 * The constructor casts the context to ApproverSelectListener, so the context passed in must
 * implement that interface or construction throws ClassCastException. Each tap on a row hands that
 * row's adapter position to the listener.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.ApproverUserModel;

import java.util.List;

public class ApproverAdapter extends RecyclerView.Adapter<ApproverAdapter.ApproverViewHolder> {

    private Context context;
    private List<ApproverUserModel> approvers;
    private ApproverSelectListener listener;

    public ApproverAdapter(Context context, List<ApproverUserModel> approvers) {
        this.context = context;
        this.approvers = approvers;
        listener = (ApproverSelectListener) context;
    }

    @NonNull
    @Override
    public ApproverViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_employees, viewGroup, false);
        return new ApproverViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ApproverViewHolder viewHolder, int i) {
        ApproverUserModel approver = approvers.get(i);
        viewHolder.nameText.setText(approver.getApprover_username());
        // The approver's email id goes into the view held in mobileText, not a phone number.
        viewHolder.mobileText.setText(approver.getApprover_user_email_id());

        viewHolder.identifierText.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never asked to read from it.
        return approvers == null ? 0 : approvers.size();
    }

    public class ApproverViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameText;
        TextView mobileText;
        TextView identifierText;

        public ApproverViewHolder(@NonNull View itemView) {
            super(itemView);
            mobileText = itemView.findViewById(R.id.text_mobile);
            nameText = itemView.findViewById(R.id.text_name);
            identifierText = itemView.findViewById(R.id.text_indentifier);
            identifierText.setVisibility(View.GONE);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an update is
            // pending, and the listener receives that value as is.
            listener.onItemClick(getAdapterPosition());
        }
    }

    public interface ApproverSelectListener {
        void onItemClick(int position);
    }
}
