/*
 * Shows bill images in a swipeable pager, taking a JSON array of URL strings from the "images"
 * extra. One dot per image marks the current page, and left and right arrows step through the
 * images. onCreate turns each URL into a BillModel and then lays out the dots and the adapter.
 * Empty or unreadable input finishes the screen.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.BillPagerAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BillModel;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MultiImageActivity extends EverythingDotMe implements View.OnClickListener{

    /**
     * Holds one BillModel per URL, in array order, and is handed to the adapter.
     */
    private ArrayList<BillModel> bills;
    private ViewPager viewPager;
	BillPagerAdapter adapter;


	/**
	 * Helper method to layout the bullet points
	 */
	private void setupIndicators() {

		final LinearLayout ll_pages = (LinearLayout) findViewById(R.id.ll_pages);
		ll_pages.removeAllViews();

		// Each dot is 5 dp square with a 5 dp left margin. The dot for the current page uses the
		// primary drawable and the rest use the dark one. With no bills, the pager shows a
		// placeholder background instead.
		if(bills.size() > 0)
		{
			viewPager.setBackground(null);
			for (int i = 0; i < bills.size(); i++) {
				View view = new View(activity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				int dotSize = ((EverythingDotMe) activity).dpToPx(5);
				params.leftMargin = dotSize;
				params.width = dotSize;
				params.height = dotSize;
				if (viewPager.getCurrentItem() == i)
					view.setBackgroundResource(R.drawable.dots_primary);
				else
					view.setBackgroundResource(R.drawable.dots_dark);
				ll_pages.addView(view, params);
			}
		}
		else{//no pages we will set the background
			viewPager.setBackground(getResources().getDrawable(R.drawable.add_bill_viewpager_background));
		}

		//finally load the adapter
		if(adapter == null){

			// Only the first call creates the adapter and wires up the arrows and the page
			// listener. A later call just refreshes the existing adapter.
			adapter= new BillPagerAdapter(this, bills, false);
            viewPager.setAdapter(adapter);

			final ImageView leftNav = (ImageView) findViewById(R.id.button_left_nav);
			final ImageView rightNav = (ImageView) findViewById(R.id.button_right_nav);
			leftNav.setOnClickListener(this);
			rightNav.setOnClickListener(this);

			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageSelected(int arg0) {
				}

				@Override
				public void onPageScrolled(int pos, float arg1, int arg2) {
					// During a swipe, pos is the leftmost visible page, so the highlight moves
					// once the next page takes over. The loop relies on there being one dot per
					// bill, as built above.
					for (int i = 0; i < bills.size(); i++) {
						ll_pages.getChildAt(i).setBackgroundResource(i == pos ? R.drawable.dots_primary : R.drawable.dots_dark);
					}
				}
			});
		}
		else {
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_left_nav:
			// The arrows stop at the ends. With three bills, left does nothing on index 0 and
			// right does nothing on index 2.
			int index = viewPager.getCurrentItem();
			if(index == 0)
				return;
			else
				viewPager.setCurrentItem(index - 1, true);
			break;
		case R.id.button_right_nav:
			index = viewPager.getCurrentItem();
			if(index == bills.size() - 1)
				return;
			else
				viewPager.setCurrentItem(index + 1, true);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_image);
		getSupportActionBar().setTitle("Bills");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		bills = new ArrayList<BillModel>();

		try {
			// A parse failure or an empty array calls finish, but onCreate still goes on to
			// setupIndicators.
			final JSONArray urls = new JSONArray(getIntent().getStringExtra("images"));
			for (int i = 0; i < urls.length(); i++) {
				final BillModel bill = new BillModel();
				bill.setUrl(urls.getString(i));
				bills.add(bill);
			}

			if (bills.size() == 0)
				finish();
		} catch (JSONException e) {
			// nothing to do : if no data is passed finish activity
			finish();
		}

		viewPager = (ViewPager) findViewById(R.id.viewpager_bills);

		setupIndicators();

	}

	@Override
	protected void onResume() {
		super.onResume();
		UiUtils.ignore(MultiImageActivity.class.getSimpleName());
	}
}
