/*
 * Shows bill attachments as a row of tiles: position 0 is an "add" tile and every later position
 * is an image tile. Image loading, taps on an image, deletes and add requests all go to the
 * AttachmentListener, and the shown code never changes the bills list itself. The add tile checks
 * the list size against maxCount before asking the listener to add. Each holder reads bills by its
 * layout position at tap time, so positions stay in step with the list only if the owner notifies
 * the adapter after changing it.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.BillModel;

import java.util.ArrayList;

public class AttachmentAdapter extends RecyclerView.Adapter {
    Context context;
    ArrayList<BillModel> bills;
    /**
     * The initializer is always overwritten by the constructor's count.
     */
    int maxCount = 5;
    AttachmentListener listener;

    public AttachmentAdapter(Context context, ArrayList<BillModel> billModelArrayList, int count, AttachmentListener listener) {
        this.context = context;
        bills = billModelArrayList;
        maxCount = count;
        this.listener = listener;
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // getItemViewType gives 1 for every position except 0, so only the first slot gets the add
        // layout.
        if(viewType == 1) {
             view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_image_upi, parent, false);
            return new ImageViewHolder(view);
        }
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_add_image_upi, parent, false);
        return new AddImageViewHolder(view);

    }

    @Override
    public int getItemCount() {
        return bills.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the add tile, so the bill at index 0 is never loaded as an image;
        // an empty list shows no add tile at all.
        if(position == 0) return 0;
        else return 1;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The add tile needs no binding; its click handler is set once in its constructor.
        if(holder instanceof ImageViewHolder) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            String url = bills.get(position).getUrl();
            // Fetching the picture is left to the listener, which gets the URL and the view to
            // fill.
            listener.loadImage(url, imageViewHolder.galleryImageView);

        }
        else if(holder instanceof AddImageViewHolder) {
            AddImageViewHolder addImageViewHolder = (AddImageViewHolder) holder;
        }
    }


    public class AttachmentViewHolder extends RecyclerView.ViewHolder {

        public AttachmentViewHolder(View itemView) {
            super(itemView);
        }

    }

    public class AddImageViewHolder extends AttachmentViewHolder implements View.OnClickListener{
        ImageView galleryImageView;

        public AddImageViewHolder(View addImagesupi) {
            super(addImagesupi);
            galleryImageView = addImagesupi.findViewById(R.id.gallery_image);
            galleryImageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Counts every entry in bills, including index 0 under the add tile; with maxCount 5,
            // a list of 6 entries shows the toast, while 5 entries lets the listener add.
            if (bills.size() > maxCount) {
                Toast.makeText(context, context.getString(R.string.text_only_x_bills_allowed, maxCount), Toast.LENGTH_LONG).show();
                return;
            }
            listener.onAddImageClicked();

        }
    }


    public class ImageViewHolder extends AttachmentViewHolder  implements View.OnClickListener{
        ImageView galleryImageView;
        ImageView deleteButton;

        public ImageViewHolder(View imagesupi) {
            super(imagesupi);
            galleryImageView = imagesupi.findViewById(R.id.gallery_image);
            deleteButton = imagesupi.findViewById(R.id.image_delete);
            galleryImageView.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // One click listener serves both the picture and its delete icon, so the tapped view's
            // id picks the action.
            int id = v.getId();
            if(id == R.id.gallery_image) {
                // The position is read at tap time, so the URL belongs to the tile as currently
                // laid out.
                String link = bills.get(getLayoutPosition()).getUrl();
                listener.onImageClicked(link, v);
            }
            else if(id == R.id.image_delete) {
                // Only the position is passed; removing the bill and notifying the adapter are up
                // to the listener.
                listener.onImageRemoved(getLayoutPosition());
            }
        }
    }

    /**
     * Callbacks through which the hosting screen loads, opens, adds and removes attachments.
     */
    public interface AttachmentListener {
        void onImageRemoved(int adapterPosition);

        void onAddImageClicked();

        void loadImage(String uri, ImageView view);

        void onImageClicked(String link, View v);
    }
}
