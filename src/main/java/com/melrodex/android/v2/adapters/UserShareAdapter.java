/*
 * Lists users to share with, marking each as selected or not with a check image and a blue
 * background. Selection state is kept in the ShareUserModel objects. The adapter reads isSelected,
 * reports changes to UserSelectionListener by position, and updates the row's look itself. Both
 * the row click and the checkbox call the same select and deselect callbacks.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.ShareUserModel;

import java.util.List;

public class UserShareAdapter extends RecyclerView.Adapter<UserShareAdapter.UserShareViewHolder> {
    private Context context;
    private UserSelectionListener listener;

    private List<ShareUserModel> users;

    public UserShareAdapter(Context context, List<ShareUserModel> users, UserSelectionListener listener) {

        this.context = context;
        this.users = users;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null users list counts as zero rows, so binding never indexes it.
        return users == null ? 0 : users.size();
    }

    @Override
    public void onBindViewHolder(@NonNull UserShareViewHolder holder, int position) {
        ShareUserModel user = users.get(position);

        // The email line is hidden when the email is null or empty, so rows without one collapse.
        if (user.getEmail_id() != null && !user.getEmail_id().isEmpty()) {
            holder.emailText.setVisibility(View.VISIBLE);
            holder.emailText.setText(user.getEmail_id());
        } else  {
            holder.emailText.setVisibility(View.GONE);
        }

        // Dots are removed from the first name, so "J.R." shows as "JR". A null first name throws
        // here.
        String name = user.getFirst_name().replace(".", "");
        holder.nameText.setText(name);

        if (user.isSelected()) {
            holder.checkImage.setVisibility(View.VISIBLE);
            holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.primary_blue));
        } else {
            holder.checkImage.setVisibility(View.GONE);
            holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // The listener is replaced on every bind and captures this bind's position. The holder
        // hides the checkbox, so this path runs only if the box is checked from code.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                listener.onUserSelected(position);
                holder.checkImage.setVisibility(View.VISIBLE);
                holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.primary_blue));
            } else{
                listener.onUserDeselected(position);
                holder.checkImage.setVisibility(View.GONE);
                holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        });

        holder.mainLayout.setOnClickListener(view -> {
            // Reads the model's flag at click time. The adapter itself never changes that flag, so
            // repeated clicks alternate only if the listener updates isSelected.
            if (users.get(position).isSelected()) {
                listener.onUserDeselected(position);
                holder.checkImage.setVisibility(View.GONE);
                holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            } else{
                listener.onUserSelected(position);
                holder.checkImage.setVisibility(View.VISIBLE);
                holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.primary_blue));
            }
        });
    }

    @Override
    public UserShareViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserShareViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_user_item_view, parent, false));
    }

    public class UserShareViewHolder extends RecyclerView.ViewHolder {
        TextView emailText;
        TextView nameText;
        CheckBox checkBox;
        ImageView checkImage;
        RelativeLayout mainLayout;

        public UserShareViewHolder(@NonNull View itemView) {
            super(itemView);

            emailText = itemView.findViewById(R.id.user_email_textview);
            nameText = itemView.findViewById(R.id.user_name_textview);
            checkBox = itemView.findViewById(R.id.select_check_box);
            checkImage = itemView.findViewById(R.id.checkImageView);
            // The check image and the checkbox both start hidden; binding shows the image for
            // selected users.
            checkImage.setVisibility(View.GONE);
            mainLayout = itemView.findViewById(R.id.mainView);
            checkBox.setVisibility(View.GONE);
        }
    }

    public interface UserSelectionListener {
        void onUserSelected(int position);
        void onUserDeselected(int position);
    }
}
