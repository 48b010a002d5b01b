/*
 * Shows one pager page per bill, with a thumbnail loaded from a local file or URL, or a PDF icon.
 * Tapping a page opens the image full screen with a shared-element transition, or hands the PDF to
 * PdfOpener. Tapping the delete icon passes the page position to the host activity, which must
 * implement PositionHolder.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.callbacks.PositionHolder;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.ImageActivity;
import com.melrodex.android.v2.activity.MultiImageActivity;
import com.melrodex.models.BillModel;
import com.melrodex.utils.PdfOpener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class BillPagerAdapter extends PagerAdapter{
	
	ArrayList<BillModel> bills;
	boolean showDelete;
	private Activity activity;
	
	public BillPagerAdapter(Activity activity, ArrayList<BillModel> bills, boolean showDelete)
	{
		this.bills = bills;
		this.activity = activity;
		this.showDelete = showDelete;
	}

	private PositionHolder getCallback()
	{
		return (PositionHolder)activity;
	}
	
	public void setShowDelete(boolean showDelete)
	{
		this.showDelete = showDelete;
	}
	
	@Override
	public int getItemPosition(Object object)
	{
		// POSITION_NONE makes the pager destroy and rebuild every page on each
		// notifyDataSetChanged, which is how bill list and setShowDelete changes reach pages
		// already shown.
		return POSITION_NONE;
	}

	/**
	 * The cast assumes both page layouts have a FrameLayout root, as isViewFromObject does.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		((ViewPager) container).removeView((FrameLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position)
	{

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The newer layout is used only when the host is MultiImageActivity.
		View view = inflater.inflate(
				activity instanceof MultiImageActivity ?
						R.layout.layout_bills_pager_new :
						R.layout.layout_bills_pager,
				container, false);

		ImageView image = (ImageView) view.findViewById(R.id.image_bill);
		ImageView delete = (ImageView) view.findViewById(R.id.image_delete);

		ImageView sync = (ImageView) view.findViewById(R.id.image_sync);
		if(showDelete)
			delete.setVisibility(View.VISIBLE);
		else delete.setVisibility(View.GONE);
		// The selfMilOver intent extra hides the delete icon even when showDelete is true.
		if(activity.getIntent().hasExtra("selfMilOver"))
			delete.setVisibility(View.GONE);

		String url = bills.get(position).getUrl();
		loadImage(url, image);
		
		image.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View image)
			{
				// Taps on a page with a null or empty URL do nothing.
				if(url == null || url.isEmpty())
					return;
				if(!url.endsWith("pdf"))
				{
					ActivityOptionsCompat options = ActivityOptionsCompat
							.makeSceneTransitionAnimation(activity, image, activity.getString(R.string.transition_expense_bill));
					ContextCompat.startActivity(activity, new Intent(activity, ImageActivity.class)
							.putExtra("url", url), options.toBundle());
				}
				else
				{
					PdfOpener.openPdf(activity, url);
				}
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// No removal happens here; the activity's setPosition receives the tapped page's
				// position.
				getCallback().setPosition(position);
			}
		});

		((ViewPager) container).addView(view);
		return view;
	}

	@Override
	public int getCount()
	{
		return bills.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == ((FrameLayout) object);
	}
	
	public void loadImage(String url, ImageView imageView) {
		File file;
		// Null URLs and URLs ending in pdf get the PDF icon without a Picasso load.
		if (url == null || url.endsWith("pdf")) {
			imageView.setImageResource(R.drawable.ic_pdf_200);
			return;
		}
		// An existing local path is loaded from disk and any other non-empty string is loaded as a
		// remote URL, both resized to 500 by 500 and center-cropped. An empty string leaves the
		// view unchanged.
		if(new File(url).exists()){
			file = new File(url);
			Picasso.get()
					.load(file)
					.resize(500,500)
					.centerCrop()
					.into(imageView);
		} else if(!url.isEmpty()) {
			Picasso.get().load(url)
					.resize(500,500).centerCrop().into(imageView);
		}
	}

}
