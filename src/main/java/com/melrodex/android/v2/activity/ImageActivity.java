/*
 * Displays a single image or PDF passed by URL in the "url" extra, titled from "tittle" or else
 * "Bill". For image URLs, a PhotoViewAttacher handles zooming and reports scale changes that
 * resize the view, and a button rotates the bitmap. For URLs ending in "pdf", tapping the view
 * opens the file through PdfOpener instead.
 */
package com.melrodex.android.v2.activity;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.PdfOpener;
import com.melrodex.utils.UiUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends EverythingDotMe implements PhotoViewAttacher.OnScaleChangeListener {

	private PhotoViewAttacher photoAttacher;
	ImageView rotateButton;

	@Override
	public void onScaleChange(float zoom, float px, float py) {
		// Any failure, such as layout params of another type, is swallowed and leaves the size
		// unchanged.
		try {
			ImageView iv = photoAttacher.getImageView();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
			// Scales each side of the current view size by the zoom factor: a width of 200 at zoom 1.5 becomes 300.
			params.width = (int) (iv.getWidth() * zoom);
			params.height = (int) (iv.getHeight() * zoom);
			// A negative zoom gives a negative size. For example, 200 at -1.5 becomes -300 and is
			// flipped to 300.
			params.width = Math.abs(params.width);
			params.height = Math.abs(params.height);
			iv.setLayoutParams(params);
			iv.invalidate();
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Releases the attacher after the screen starts closing; it is null when no image URL was
		// zoomable.
		try {
			if (photoAttacher != null) {
				photoAttacher.cleanup();
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		rotateButton = (ImageView) findViewById(R.id.image_rotate);
		if (getIntent().hasExtra("tittle")) {
			getSupportActionBar().setTitle(getIntent().getStringExtra("tittle"));
		} else {
			getSupportActionBar().setTitle("Bill");
		}
		final String urlString = getIntent().getStringExtra("url");
		final ImageView imageView = (ImageView) findViewById(R.id.image_bill);
		// Without a URL, the screen stays empty and the rotate button gets no listener.
		if (urlString == null) {
			return;
		}
		loadImage2(urlString, imageView);
		if (!urlString.endsWith("pdf")) {
			photoAttacher = new PhotoViewAttacher(imageView);
			photoAttacher.setOnScaleChangeListener(this);
		} else {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PdfOpener.openPdf(ImageActivity.this, urlString);
				}
			});
		}
		// The attacher exists only for non-PDF URLs, so only images can be rotated.
		if (photoAttacher != null) {
			rotateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Matrix matrix = new Matrix();
						// Each tap turns the current bitmap a further 90 degrees, swapping its
						// sides; a 400x300 bitmap becomes 300x400.
						matrix.postRotate(90);
						// The cast fails while the drawable is not a BitmapDrawable, for example
						// before loading finishes, and the catch ignores that tap.
						Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
						Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						imageView.setImageBitmap(rotatedBitmap);
					} catch (Exception e) {
					}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_image, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		UiUtils.ignore(ImageActivity.class.getSimpleName());

	}
}
