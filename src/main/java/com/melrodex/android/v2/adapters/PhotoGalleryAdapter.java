/*
 * Shows image thumbnails with an extra first cell for a PDF choice, and reports the path of a
 * tapped cell to a PhotoSelectionListener. The constructor prepends a sentinel entry to both the
 * thumbnail id array and the path array, keeping them index-aligned so position n maps to
 * thumbIds[n] and paths[n]. Thumbnails are fetched from MediaStore on a background thread with one
 * AsyncTask per bind, while the sentinel cell gets a fixed PDF icon instead.
 */
package com.melrodex.android.v2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;

public class PhotoGalleryAdapter extends RecyclerView.Adapter {
    PhotoSelectionListener listener;
    int[] thumbIds;
    String[] paths;
    Context context;

    public PhotoGalleryAdapter(PhotoSelectionListener listener, int[] thumbIds, String[] paths, Context context) {
        this.listener = listener;
        this.thumbIds = thumbIds;
        this.paths = paths;
        this.context = context;

        // the first entry is a placeholder for the PDF option
        int[] t = new int[thumbIds.length + 1];
        // Slot 0 holds the sentinel that loadThumbnail checks for, and the caller's ids shift up
        // by one: with three ids passed in, t has four entries and the caller's thumbIds[2] ends
        // up in t[3].
        t[0] = -987654;
        for (int i = 0; i < this.thumbIds.length; i++) {
            t[i + 1] = this.thumbIds[i];
        }
        // The field now points at the shifted copy, so the array the caller passed is left
        // unchanged.
        this.thumbIds = t.clone();

        String[] p = new String[this.paths.length + 1];
        // paths gets the same shift so each index still pairs with thumbIds, and tapping cell 0
        // hands pdf_holder to the listener; the caller must pass arrays of equal length, since
        // getItemCount uses thumbIds and clicks index paths.
        p[0] = "pdf_holder";
        for (int i = 0; i < this.paths.length; i++) {
            p[i + 1] = this.paths[i];
        }
        this.paths = p.clone();
    }

    public interface PhotoSelectionListener {
        void onPhotoSelected(String path);
    }

    @SuppressLint("StaticFieldLeak")
    private void loadThumbnail(ImageView imageView, final int thumbId) {
        final ImageView thumb = imageView;
        // The sentinel id skips the MediaStore lookup and shows a bundled PDF icon on a gradient
        // background.
        if (thumbId == -987654) {
            thumb.setImageResource(R.drawable.baseline_picture_as_pdf_black_48);
            thumb.setBackground(context.getResources().getDrawable(R.drawable.gradient_bg));
        } else {
            // The MediaStore query runs in doInBackground off the main thread, and the bitmap is
            // applied in onPostExecute on the main thread, where views may be touched.
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... arg0) {
                    Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                            context.getApplicationContext().getContentResolver(),
                            thumbId,
                            MediaStore.Images.Thumbnails.MICRO_KIND,
                            null);
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    thumb.setImageBitmap(bitmap);
                    // Clearing the background leaves only the bitmap visible; a null bitmap from
                    // getThumbnail leaves the cell blank.
                    thumb.setBackground(null);
                }
            }.execute();
        }
    }

    @NonNull
    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_gallery_item, parent, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return thumbIds.length;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position keeps each holder bound to a single position.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GalleryViewHolder galleryHolder = (GalleryViewHolder) holder;
        galleryHolder.thumbView.setId(position);
        // The click handler captures position at bind time and reports paths[position], the path
        // aligned with this cell's thumbnail.
        galleryHolder.thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.getId();
                listener.onPhotoSelected(paths[position]);
            }
        });
        // Any Throwable from starting the load is caught, so binding still finishes and the cell
        // is simply left without a thumbnail.
        try {
            loadThumbnail(galleryHolder.thumbView, thumbIds[position]);
        } catch (Throwable e) {

        }
        galleryHolder.position = position;
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbView;
        int position;

        public GalleryViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.thumbImage);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
