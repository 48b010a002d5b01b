/*
 * Lists the users an expense is shared with as RecyclerView rows, each with a name, a status label
 * and an amount field. Edits to the amount are written back into the ShareUserModel list passed
 * in. The editable flag decides whether amounts can be typed. Together with the row position,
 * hideDeleteButton and the transaction id, it also decides whether a row offers deletion. Status
 * codes "A", "P" and "DE" map to a label and a color built in the constructor. Each bind detaches
 * the holder's previous TextWatcher and attaches a new one that finds its user by the holder's
 * current adapter position.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.models.ShareUserModel;

import java.util.HashMap;
import java.util.List;

public class SharedExpenseUserAdapter extends RecyclerView.Adapter<SharedExpenseUserAdapter.SharedUserViewHolder> {

    SharedExpenseListener listener;
    private Context context;
    private List<ShareUserModel> users;
    private boolean editable;
    /**
     * Maps a status code to its display label; a code other than the three keys looks up null.
     */
    HashMap<String, String> statusLabels;
    /**
     * Maps the same three codes to colors resolved from resources when the adapter is built.
     */
    HashMap<String, Integer> statusColors;
    private SharedPreferences prefs;
    private boolean hideDeleteButton;

    /**
     * Same as the four-argument constructor but also sets hideDeleteButton, which the other
     * constructor leaves false.
     */
    public SharedExpenseUserAdapter(Context context, List<ShareUserModel> users, SharedExpenseListener listener, boolean editable, boolean hideDeleteButton) {
        this.context = context;
        this.users = users;
        this.listener = listener;
        this.editable = editable;
        statusLabels = new HashMap<>();
        statusColors = new HashMap<>();
        statusColors.put("A", context.getResources().getColor(R.color.status_success));
        statusColors.put("P", context.getResources().getColor(R.color.status_pending));
        statusColors.put("DE", context.getResources().getColor(R.color.color_red));
        statusLabels.put("A", "Accepted");
        statusLabels.put("P", "Pending");
        statusLabels.put("DE", "Denied");
        prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        prefs.getString("user_id", "");
        this.hideDeleteButton = hideDeleteButton;
    }

    public SharedExpenseUserAdapter(Context context, List<ShareUserModel> users, SharedExpenseListener listener, boolean editable) {
        this.context = context;
        this.users = users;
        this.listener = listener;
        this.editable = editable;
        statusLabels = new HashMap<>();
        statusColors = new HashMap<>();
        statusColors.put("A", context.getResources().getColor(R.color.status_success));
        statusColors.put("P", context.getResources().getColor(R.color.status_pending));
        statusColors.put("DE", context.getResources().getColor(R.color.color_red));
        statusLabels.put("A", "Accepted");
        statusLabels.put("P", "Pending");
        statusLabels.put("DE", "Denied");
        prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        prefs.getString("user_id", "");
    }

    @Override
    public int getItemCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public void onBindViewHolder(SharedUserViewHolder holder, int position) {
        ShareUserModel user = users.get(position);
        // Detaching the previous watcher before any setText keeps the text set for this user from
        // being parsed and written back into the model by a watcher built for an earlier binding.
        if (holder.amountWatcher != null) {
            holder.amountEdit.removeTextChangedListener(holder.amountWatcher);
        }
        holder.nameText.setText(user.getFirst_name() + " " + user.getLast_name());
        if (!editable) {
            holder.amountEdit.setEnabled(false);
        } else {
            holder.amountEdit.setEnabled(true);
        }
        // Shows the raw status first; below, it is replaced by the label when the status is not
        // null, so a null status leaves empty text here.
        holder.statusText.setText(user.getStatus());


        // Read-only rows always show the stored amount, even when it is null or empty. Editable
        // rows with no stored amount start with an empty field, so the user can type one in.
        if (!editable || (user.getShare_amount() != null && !user.getShare_amount().isEmpty()))
            holder.amountEdit.setText(user.getShare_amount());
        else {
            holder.amountEdit.setText("");
            holder.amountEdit.setFocusable(true);
        }
        holder.amountLayout.setHint("Amount");
        holder.deleteIcon.setVisibility(View.INVISIBLE);

        // Row 0 never gets a delete icon. Other rows hide it when hideDeleteButton is set, or when
        // the list is read-only and the user already has a transaction id.
        if (position == 0 || hideDeleteButton || (user.getTxn_id() != null && !editable)) {
            holder.deleteIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }

        holder.deleteIcon.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Delete");
            builder.setMessage("Are you sure you want to delete?");
            // The position passed here is the one captured at bind time, not the row's position
            // when the dialog button is pressed.
            builder.setPositiveButton("DELETE", new DialogItemClickListener(SharedExpenseUserAdapter.this, position));
            builder.setNegativeButton("CANCEL", new DismissDialogListener(SharedExpenseUserAdapter.this));
            builder.create().show();
        });

        holder.statusText.setVisibility(View.VISIBLE);
        // Only the three known codes get a color, and an unknown code shows its null label lookup
        // as empty text.
        if (user.getStatus() != null) {
            holder.statusText.setText(statusLabels.get(user.getStatus()));
            switch (user.getStatus()) {
                case "A":
                case "DE":
                case "P":
                    holder.statusText.setTextColor(statusColors.get(user.getStatus()));
                    break;
            }
        } else {
            // A null status hides the label on every row except the first.
            if (position != 0) {
                holder.statusText.setVisibility(View.INVISIBLE);
            }
        }
        holder.amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field writes nothing back, so the model keeps the last amount.
                // Non-empty text is stored only when it parses as a float; for example, "12" is stored as "12.0".
                if (!s.toString().isEmpty()) {
                    // The position is read when the text changes rather than at bind time. A
                    // holder no longer in the adapter, or a position past the end of the list, is
                    // skipped.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION && pos < users.size()) {
                        try {
                            users.get(pos).setShare_amount(Float.parseFloat(String.valueOf(s)) + "");
                        } catch (NumberFormatException e) {
                            // Partial input such as "." or "-" is not stored yet.
                        }
                    }
                }
            }
        };
        holder.amountEdit.addTextChangedListener(holder.amountWatcher);

    }

    @Override
    public SharedUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rowView = inflater.inflate(R.layout.add_expense_shared_expense_user_item_view, parent, false);
        return new SharedUserViewHolder(rowView);
    }

    public class SharedUserViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, statusText;
        TextInputLayout amountLayout;
        TextInputEditText amountEdit;
        TextWatcher amountWatcher;

        ImageView deleteIcon;

        public SharedUserViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.shared_user_name_textview);
            statusText = itemView.findViewById(R.id.shared_user_status_textview);
            deleteIcon = itemView.findViewById(R.id.shared_user_delete_imageView);
            amountLayout = itemView.findViewById(R.id.shared_amount_textview);
            amountEdit = itemView.findViewById(R.id.shared_amount_edittext);
            // Starts hidden; onBindViewHolder then makes it visible or invisible for each row.
            deleteIcon.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);

        }
    }

    public interface SharedExpenseListener {
        void onDeleteUser(int position);
    }
}
