/*
 * Lists DiemModel entries by name on accent-colored rows and reports row taps through
 * PerDiemListener. The fragment passed to the constructor is cast to PerDiemListener, so it must
 * implement that interface or construction fails with ClassCastException. A row's layout is
 * disabled when its model holds exactly one currency entry and that entry is already created.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.CurrencyAmount;
import com.melrodex.models.DiemModel;

import java.util.List;

public class PerDiemAdapter extends RecyclerView.Adapter<PerDiemAdapter.PerDiemViewHolder> {

    private List<DiemModel> diems;
    private Context context;

    private PerDiemListener listener;

    public PerDiemAdapter(Context context, List<DiemModel> diems, Fragment fragment) {
        this.context = context;
        this.diems = diems;
        listener = (PerDiemListener) fragment;
    }


    @Override
    public void onBindViewHolder(PerDiemViewHolder holder, int position) {
        DiemModel diemModel = diems.get(position);
        holder.nameText.setTextColor(context.getResources().getColor(R.color.white));
        holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.accent));
        holder.nameText.setText(diemModel.getName());
        // The cast assumes the first currency entry is a CurrencyAmount. With two or more entries,
        // no entries, or one entry not yet created, the else branch runs and the row stays
        // enabled.
        if (diemModel.getCurrency_type().size() == 1 && ((CurrencyAmount) diemModel.getCurrency_type().get(0)).isCreated()) {
            holder.itemLayout.setEnabled(false);
            holder.itemLayout.setClickable(false);
        } else {
            holder.itemLayout.setEnabled(true);
            // Restores the clickable state the layout had when the holder was built, so a recycled
            // holder that an earlier row disabled becomes clickable again only if its layout
            // started out clickable.
            holder.itemLayout.setClickable(holder.layoutClickable);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return diems == null ? 0 : diems.size();
    }

    @Override
    public PerDiemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PerDiemViewHolder(LayoutInflater.from(context).inflate(R.layout.per_diem_item_view, parent, false));
    }

    public interface PerDiemListener {
        void onDiemClicked(int adapterPosition);
    }

    public class PerDiemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        RelativeLayout itemLayout;
        boolean layoutClickable;

        public PerDiemViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.claim_detail_textview);
            TextView claim = (TextView) itemView.findViewById(R.id.claim_textview);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.deim_item_layout);
            // Captured once, before any bind changes it, so it keeps the layout's starting
            // clickable state.
            layoutClickable = itemLayout.isClickable();
            // The tap listener sits on the item view itself, while binding toggles only
            // itemLayout's enabled and clickable state.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onDiemClicked(getAdapterPosition());
        }
    }
}
