/*
 * Shows bill attachments for a host activity that must be both an EverythingDotMe, which loads
 * images and shows messages through setSearchText, and a PositionHolder, which supplies
 * getAttachmentCount and getPosition. Position 0 is an add tile that starts ImageCropperActivity
 * for a result when editing is allowed and the count check passes. Every other row shows a bill
 * image with a delete icon. Tapping an image opens it in ImageActivity or through PdfOpener, while
 * tapping delete only reports the row position to the host.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.PositionHolder;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.ImageActivity;
import com.melrodex.android.v2.activity.ImageCropperActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BillModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.PdfOpener;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    /**
     * The first entry sits in the add tile's slot: it is counted by getItemCount but never read on
     * bind, so images come from index 1 onward.
     */
    ArrayList<BillModel> bills;
    private Activity activity;

    public ImageAdapter(Activity activity, ArrayList<BillModel> bills) {
        this.activity = activity;
        this.bills = bills;
    }

    /**
     * When false, rebinding hides every delete icon and the add tile only shows a message;
     * changing the flag does not rebind rows by itself.
     */
    boolean editable = true;

    /**
     * These casts throw ClassCastException unless the activity is an EverythingDotMe and a
     * PositionHolder respectively.
     */
    private EverythingDotMe everythingActivity() {
        return (EverythingDotMe) activity;
    }

    private PositionHolder billActivity() {
        return (PositionHolder) activity;
    }

    @Override
    public int getItemCount() {
        return bills.size();
    }

    // The first position is the "add image" tile, the rest are bill images.
    @Override
    public int getItemViewType(int position) {
        int type;
        if (position == 0) {
            type = 0;
        } else {
            type = 1;
        }
        return type;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        if (holder instanceof ImageHolder) {
            ImageHolder formHolder = (ImageHolder) holder;
            String url = bills.get(position).getUrl();
            formHolder.deleteButton.setVisibility(editable ? View.VISIBLE : View.GONE);
            everythingActivity().loadImageWithOptions(url, formHolder.galleryImage, 80, 80, R.drawable.ic_add_a_photo_white_24dp);
        } else if (holder instanceof AddImageHolder) {
            AddImageHolder formHolder = (AddImageHolder) holder;
        }
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view type 1 gets an image row; position 0, which has type 0, gets the add tile
        // layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_image, parent, false);
            return new ImageHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_add_image, parent, false);
        return new AddImageHolder(view);
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageViewHolder(View view) {
            super(view);
        }
    }

    public class AddImageHolder extends ImageViewHolder implements View.OnClickListener {
        ImageView galleryImage;

        public AddImageHolder(View view) {
            super(view);

            galleryImage = (ImageView) view.findViewById(R.id.gallery_image);
            galleryImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (editable) {
                // Adding is allowed only while getAttachmentCount() is strictly below getPosition(). When
                // the two are equal the tap is refused, and that same getPosition() value appears
                // in the message.
                if (billActivity().getAttachmentCount() < billActivity().getPosition()) {
                    Intent intent = new Intent(activity, ImageCropperActivity.class);
                    intent.putExtra("type", "image_bill");
                    // The id is "request" followed by the current time in milliseconds; the result
                    // comes back to the host activity under request code 2.
                    intent.putExtra("id", "request" + MelrodexUtils.nowMillis());
                    activity.startActivityForResult(intent, 2);
                } else {
                    everythingActivity().setSearchText("only " + billActivity().getPosition() + " bills are allowed to upload at once.");
                }
            } else {
                everythingActivity().setSearchText("you're not allowed to edit.");
            }
        }
    }

    public class ImageHolder extends ImageViewHolder implements View.OnClickListener {
        ImageView galleryImage, deleteButton;

        public ImageHolder(View view) {
            super(view);

            galleryImage = (ImageView) view.findViewById(R.id.gallery_image);
            deleteButton = (ImageView) view.findViewById(R.id.image_delete);
            galleryImage.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.gallery_image:
                    // The layout position indexes bills directly, which lines up because the add
                    // tile also takes a slot at index 0.
                    String url = bills.get(getLayoutPosition()).getUrl();
                    if (url != null && !url.isEmpty()) {
                        // A url such as ".../bill.pdf" goes to PdfOpener, and any other non-empty
                        // url opens ImageActivity; null or empty urls fall through, so the tap
                        // does nothing.
                        if(!url.endsWith("pdf")) {
                            // The transition name is paired with the tapped view so the
                            // shared-element animation starts from this thumbnail;
                            // ContextCompat.startActivity passes the options bundle along.
                            String trans_name = activity.getString(R.string.transition_expense_bill);
                            ActivityOptionsCompat options =
                                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity, v, trans_name);

                            Intent intent = new Intent(activity, ImageActivity.class);
                            intent.putExtra("url", url);
                            ContextCompat.startActivity(activity, intent, options.toBundle());
                        }
                        else {
                            PdfOpener.openPdf(activity, url);
                        }
                    }
                    break;
                case R.id.image_delete:
                    // Nothing is removed here. The row's position goes to the host through
                    // setPosition, the same PositionHolder value that the add tile's check reads
                    // back through getPosition.
                    billActivity().setPosition(getLayoutPosition());
                    break;
            }
        }
    }
}
