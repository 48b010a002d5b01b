/*
 * Shows network operators as radio rows and keeps one of them selected. selectedPosition and each
 * operator's selected flag are kept in step. The constructor marks firstSelected. A check change
 * in any row clears the previous operator's flag, sets the flag on the new one and refreshes both
 * rows. getSelectedOperator reads the stored position back and returns null when it is beyond the
 * list. The constructor calls get on firstSelected, so it needs a valid index into a non-empty
 * list.
 */
package com.melrodex.android.v2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.NetworkOperatorInfo;

import java.util.List;

public class OperatorSelectionAdapter extends RecyclerView.Adapter<OperatorSelectionAdapter.OperatorViewHolder> {

    private List<NetworkOperatorInfo> operators;
    /**
     * Index of the selected operator. The inner holder class shares and updates it.
     */
    private int selectedPosition;

    public OperatorSelectionAdapter(List<NetworkOperatorInfo> operators, int firstSelected) {
        this.operators = operators;
        this.selectedPosition = firstSelected;
        operators.get(firstSelected).setSelected(true);
    }

    @Override
    public int getItemCount() {
        return operators.size();
    }

    public NetworkOperatorInfo getSelectedOperator() {
        // With three operators and selectedPosition 3 this returns null instead of throwing.
        return selectedPosition < operators.size() ? operators.get(selectedPosition) : null;
    }

    @Override
    public void onBindViewHolder(OperatorViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public OperatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.network_operator_info_layout, parent, false);
        return new OperatorViewHolder(view);
    }

    public class OperatorViewHolder extends RecyclerView.ViewHolder {

        private RadioButton subscriberRadio;
        private TextView displayNameView;
        private TextView subscriberNameView;

        public OperatorViewHolder(View itemView) {
            super(itemView);
            this.subscriberRadio = (RadioButton) itemView.findViewById(R.id.radioSelectSubscriber);
            this.displayNameView = (TextView) itemView.findViewById(R.id.textSubscriberDisplayName);
            this.subscriberNameView = (TextView) itemView.findViewById(R.id.textSubscriberName);
        }

        private void bind(int position) {
            final NetworkOperatorInfo operator = operators.get(position);
            displayNameView.setText(operator.getDisplayName());
            subscriberNameView.setText(operator.getSubscriptionName());
            // The listener is removed before setChecked. Otherwise, restoring a recycled row's
            // check state would fire the listener left by its previous bind and move the
            // selection.
            subscriberRadio.setOnCheckedChangeListener(null);
            subscriberRadio.setChecked(operator.isSelected());
            subscriberRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Move the selection to this row and refresh the old and new rows
                    int previousSelectedPosition = selectedPosition;
                    // getAdapterPosition reads the row's position when the click happens, not the
                    // position captured when the row was bound.
                    selectedPosition = getAdapterPosition();
                    operators.get(previousSelectedPosition).setSelected(false);
                    operators.get(selectedPosition).setSelected(true);

                    // Rebinding the old row makes it read selected false, which unchecks its
                    // radio. For example, moving from row 0 to row 2 redraws rows 0 and 2.
                    notifyItemChanged(previousSelectedPosition);
                    notifyItemChanged(selectedPosition);
                }
            });
        }
    }
}
