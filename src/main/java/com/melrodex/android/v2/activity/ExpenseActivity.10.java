package com.melrodex.android.v2.activity;

import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.BillPagerAdapter;
import com.melrodex.android.v2.adapters.WaypointAdapter;
import com.melrodex.android.v2.adapters.SharedExpenseUserAdapter;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BillModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.ExpenseTextWatcher;
import com.melrodex.utils.NetworkUtil;
import app.callbacks.ItemChangeListener;
import app.callbacks.PositionHolder;
import app.callbacks.TagListener;
import app.category.CategoryLoader;
import app.core.base.logging.AppLogger;
import app.request.ExtraFieldLoader;
import app.request.TransactionActionCallback2;
import app.request.TransactionByIdRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public class ExpenseActivity extends EverythingDotMe implements
		PositionHolder, ItemChangeListener,
		View.OnClickListener, ExtraFieldsFragment.DependentFieldListener, ExtraFieldsFragment.DependencyListener, ExpenseTextWatcher.ExpenseChangeListener, ExtraFieldsFragment.FieldCallback, ExtraFieldsFragment.FieldValueListener,
		ActionDialog.DialogActivityListener, CustomDialogBuilder.DialogShowCallback, TagListener, com.google.android.gms.common.api.f_2.b,
		com.google.android.gms.common.api.f_2.c_2, WaypointAdapter.WaypointListener, SharedExpenseUserAdapter.SharedExpenseListener {

	protected String currentValue;
	protected TransactionModelNew transaction;
	private RelativeLayout expenseTypeContainer;
	public TextInputEditText amountField;
	protected CheckBox multiDayCheckBox;
	protected TextInputEditText payeeInput;
	protected TextInputEditText exchangeRateInput;
	public TextInputEditText descriptionField2;
	public ArrayList<BillModel> bills;
	protected View addBillButton;
	public TextInputLayout dateInputLayout;
	protected HashMap<String, String> expressionIds = new HashMap<String, String>();
	boolean isCurrencyEditable = true;
	private TextInputLayout amountLayout2;
	private LinearLayout contentLayout;
	protected View billsContainer;
	protected ViewPager billPager;
	BillPagerAdapter attachmentAdapter;
	protected int modeReject = 4;
	String autoMileageValues;
	boolean isFirstLoad = true;
	BroadcastReceiver refreshReceiver;
	boolean isMileageEnabled = true;
	String approvalFlow;

	/**
	 * This returns the live expressionIds map, so callers read and change the same instance.
	 */
	@Override
	public Map<String, String> getFieldValues() {
		return expressionIds;
	}

	public void requestWalletExpenseType() {
		// Wallet and expense type are read when the runnable fires, 500 ms after posting, not when
		// it is posted. If either is null then, no category load starts.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (transaction.getWalletModel() != null && transaction.getExpenseType() != null) {
					new CategoryLoader(activity, 11, transaction.getWalletModel().getWallet_id(), transaction.getExpenseType().getId());
				}
			}
		}, 500);
	}
	public void applyTripValues(JSONObject config,JSONObject values){
		autoMileageValues=values.toString();
		AppLogger.getInstance(ExpenseActivity.this).log("RouteTracker txn type: " + transaction.getExpenseType().getName(), AppLogger.LogLevel.INFO, ExpenseActivity.this);
		AppLogger.getInstance(ExpenseActivity.this).log("RouteTracker Config: " + config.toString(), AppLogger.LogLevel.INFO,  ExpenseActivity.this);
		AppLogger.getInstance(ExpenseActivity.this).log("Values : " + values.toString(), AppLogger.LogLevel.INFO,  ExpenseActivity.this);
		// Only the config keys matched below, compared case-insensitively, are applied, in the
		// config's own key order. Any other key is ignored.
		Iterator<String> itrConfig = config.keys();

		while(itrConfig.hasNext()) {

			String key = itrConfig.next();
			JSONObject value = AppUtils.jsonObjectOrNull(config,key);

			if(key.equalsIgnoreCase("Distance")) {
				String field = AppUtils.jsonStringOrNull(value,"extra_field_id");
				String val = AppUtils.jsonStringOrNull(values,"trip_distance");
				// The value goes to both the "txn_type" and the "extra" ExtraFieldsFragment.
				// setFragmentField skips whichever is null.
				ExtraFieldsFragment extraFieldsFragmentDependent = (ExtraFieldsFragment) getSupportFragmentManager().j0("txn_type");
				setFragmentField(extraFieldsFragmentDependent, field, val);

				ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().j0("extra");
				setFragmentField(extraFieldsFragment, field, val);
			}
			else if(key.equalsIgnoreCase("Bill Url")) {
				// A trip image is attached only when the config entry carries a "path". Without
				// the selfAuto extra it is saved as a JPEG at quality 100 and the bill points at
				// the local file. With the extra, the bill keeps the remote URL.
				if(AppUtils.jsonStringOrNull(value,"path")!=null){
					final String url= AppUtils.jsonStringOrNull(values,"trip_url");
						// The image is downloaded off the main thread. The bill list and pager are
						// changed only inside runOnUiThread, so view updates stay on the UI
						// thread.
						new Thread(new Runnable() {
							public void run() {
								try {
									Bitmap bitmap = null;
									final BillModel bill = new BillModel();
								// without the selfAuto extra the trip image is downloaded and stored locally
								if(!getIntent().hasExtra("selfAuto")) {
									 bitmap = BitmapFactory.decodeStream(new URL(url).openStream());

									String path = AppUtils.createTempImagePath(ExpenseActivity.this,"screenshot",".jpg");
									File imageFile = new File(path);
									OutputStream fOutputStream = new FileOutputStream(imageFile);
									bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
									fOutputStream.flush();
									bill.setUrl(path);
								}else{
									bill.setUrl(url);
								}
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												bills.add(bill);
												attachmentAdapter.m();
												updateAttachmentViews();
												// This jumps to the bill just added. With three
												// bills it selects index 2.
												billPager.setCurrentItem(bills.size()-1);
											}catch(Exception ex){

											}
										}
									});
								}catch(Exception ex){

								}
							}
						}).start();

				}

			}
			else if(key.equalsIgnoreCase("Start Time")) {
				String path = AppUtils.jsonStringOrNull(value,"path");
				String val = AppUtils.jsonStringOrNull(values,"start_time");
				try {
					if (path != null) {
						// A start time is applied only when it is non-empty and not "0". Otherwise
						// the transaction date keeps its value and the date field stays editable.
						// A path other than "txn_date" changes nothing.
						if (path.equalsIgnoreCase("txn_date")&&!val.isEmpty()&&!val.equals("0")) {
							transaction.setTimestamp(val);
							dateInputLayout.setEnabled(false);
							setTransactionDate();
						}
					} else {
						String field = AppUtils.jsonStringOrNull(value,"extra_field_id");
						// The value must be a numeric epoch string. If it is null or not a number,
						// the catch below swallows the error and neither fragment gets the field.
						val = AppUtils.formatDateTime(Long.valueOf(val), null);

						ExtraFieldsFragment extraFieldsFragmentDependent = (ExtraFieldsFragment) getSupportFragmentManager().j0("txn_type");
						setFragmentField(extraFieldsFragmentDependent, field, val);
						ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().j0("extra");
						setFragmentField(extraFieldsFragment, field, val);


					}
				}catch(Exception ex){
				}
			}
			else if(key.equalsIgnoreCase("End Time")) {
				String path = AppUtils.jsonStringOrNull(value,"path");
				String val = AppUtils.jsonStringOrNull(values,"stop_time");

				try {
					if (path != null) {
						if (path.equalsIgnoreCase("txn_date")&&!val.isEmpty()&&!val.equals("0")) {
							transaction.setTimestamp(val);
							dateInputLayout.setEnabled(false);
							setTransactionDate();
						}
					} else {
						String field = AppUtils.jsonStringOrNull(value,"extra_field_id");
						
						val = AppUtils.formatDateTime(Long.valueOf(val), null);
						
						ExtraFieldsFragment extraFieldsFragmentDependent = (ExtraFieldsFragment) getSupportFragmentManager().j0("txn_type");
						setFragmentField(extraFieldsFragmentDependent, field, val);
						ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().j0("extra");
						setFragmentField(extraFieldsFragment, field, val);


					}
				}catch(Exception ex){

				}
			}
			else if(key.equalsIgnoreCase("Start Location")) {
				String path = AppUtils.jsonStringOrNull(value,"path");
				String val = AppUtils.jsonStringOrNull(values,"start_position");

				if (path != null) {

					// The path picks the target: "merchant_name" fills the payee and "description"
					// fills the description. Either field is then locked. Any other path leaves
					// both untouched.
					if (path.equalsIgnoreCase("merchant_name")) {
						payeeInput.setText(val);
						payeeInput.setEnabled(false);

					} else if (path.equalsIgnoreCase("description"))  {

						descriptionField2.setText(val);
						descriptionField2.setEnabled(false);

					}
				}
				else {
					String field = AppUtils.jsonStringOrNull(value,"extra_field_id");
					ExtraFieldsFragment extraFieldsFragmentDependent = (ExtraFieldsFragment) getSupportFragmentManager().j0("txn_type");
					setFragmentField(extraFieldsFragmentDependent, field, val);
					ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().j0("extra");
					setFragmentField(extraFieldsFragment, field, val);
				}
			}
			else if(key.equalsIgnoreCase("End Location")) {
				String path = AppUtils.jsonStringOrNull(value,"path");
				String val = AppUtils.jsonStringOrNull(values,"stop_position");

				if (path != null) {

					if (path.equalsIgnoreCase("merchant_name")) {
						payeeInput.setText(val);
						payeeInput.setEnabled(false);

					} else if (path.equalsIgnoreCase("description"))  {

						descriptionField2.setText(val);
						descriptionField2.setEnabled(false);

					}
				}
				else {
					String field = AppUtils.jsonStringOrNull(value,"extra_field_id");
					ExtraFieldsFragment extraFieldsFragmentDependent = (ExtraFieldsFragment) getSupportFragmentManager().j0("txn_type");
					setFragmentField(extraFieldsFragmentDependent, field, val);
					ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().j0("extra");
					setFragmentField(extraFieldsFragment, field, val);
				}
			}
			else if(key.equalsIgnoreCase("Trip Id")) {
				String val = AppUtils.jsonStringOrNull(values,"trip_id");
				// Here "path" holds the extra_field_id, not a path.
				String path =AppUtils.jsonStringOrNull(value,"extra_field_id") ;

				ExtraFieldsFragment extraFieldsFragmentDependent = (ExtraFieldsFragment) getSupportFragmentManager().j0("txn_type");
				setFragmentField(extraFieldsFragmentDependent, path, val);
				ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().j0("extra");
				setFragmentField(extraFieldsFragment, path, val);

			}

		}


		// The trip id is read from the values whatever keys the config holds. Only a non-null id
		// replaces the transaction's. Self-auto mileage setup runs after every field is filled.
		String trip_id=AppUtils.jsonStringOrNull(values,"trip_id");
		if(trip_id!=null) {
			transaction.setTripId(trip_id);
		}
		setupSelfAutoMileage();
	}
	public void startTripFetch(String trip_id){
		if(trip_id!=null){
			new TransactionByIdRequest(ExpenseActivity.this,119,trip_id);
		}
	}
	/**
	 * Errors from setFieldText are swallowed, so an unknown field id does not stop the remaining
	 * fields from being set.
	 */
	public void setFragmentField(ExtraFieldsFragment extraFieldsFragment,String fld_id,String val){
	    if (extraFieldsFragment!=null){
			try {
				extraFieldsFragment.setFieldText(fld_id, val);
			} catch (Exception ex) {

			}
	    }
	}
	@Override
	public void onPositiveClickAt(int INSTANCE, int ID) {

	}
	public void loadTransaction(String transactionId) {
		// A null id starts no request.
		if (transactionId != null) {
			new TransactionActionCallback2(this, transactionId, "transaction",transaction.getTrfId(),this,modeReject);
		}
	}
	protected void updateAttachmentViews() {

		View llPageContainer = findViewById(R.id.ll_pages);
		TextView tvPages = (TextView) findViewById(R.id.tv_count_attachments);
		TextView tvCurrPage = (TextView) findViewById(R.id.tv_attachment_number);
		// With bills present the pager drops its empty-state background and shows the count,
		// starting at page 1. With three bills that reads 1 of 3.
		if (bills.size() > 0) {
			billPager.setBackground(null);
			llPageContainer.setVisibility(View.VISIBLE);
			tvPages.setText(getString(R.string.text_attachments_count, bills.size()));
			tvCurrPage.setText(getString(R.string.text_attachments_number, 1, bills.size()));
		} else {
			billPager.setBackground(getResources().getDrawable(R.drawable.aa_add_bill_viewpager_background));
			llPageContainer.setVisibility(View.GONE);
		}
		// The adapter, the navigation listeners and the page callback are set up only on the first
		// call. Later calls reuse the same adapter.
		if (attachmentAdapter == null) {


			attachmentAdapter = new BillPagerAdapter(this, bills, canEditExpense());
			billPager.setAdapter(attachmentAdapter);

			ImageView prev = (ImageView) findViewById(R.id.button_left_nav);
			ImageView next = (ImageView) findViewById(R.id.button_right_nav);
			prev.setOnClickListener(this);
			next.setOnClickListener(this);

			billPager.c(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int i, float v, int i2) {
					// The page index is zero-based, so the shown number is i + 1. On the second of
					// four pages that gives 2 of 4.
					tvCurrPage.setText(getString(R.string.text_attachments_number, i + 1, bills.size()));
					showScanIssues();
				}

				@Override
				public void b(int i) {
				}

				@Override
				public void c(int i) {
				}
			});

		} else {
			attachmentAdapter.m();
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				updateTripControls();
			}
		},300);
	}

	protected void refreshTransaction() {
		if (NetworkUtil.isConnected(this)) {
            // An approvalFlow that differs from the stored "melrodex_id" is passed to the loader. A
            // null or equal value uses the default load. Nothing loads when offline.
            if (approvalFlow != null && !approvalFlow.equals(prefs.getString("melrodex_id", "")))
				new ExtraFieldLoader(this, "transaction", 31, approvalFlow);
			else
				new ExtraFieldLoader(this, "transaction", 31);
		}
	}
	public void updateTripControls(){
		try {
			// Delete is offered only when the expense can be edited. The add button shows only
			// once at least one bill exists.
			if (canEditExpense()) {
				if (bills.size() > 0) {
					addBillButton.setVisibility(View.VISIBLE);
				} else {
					addBillButton.setVisibility(View.GONE);
				}
				addBillButton.setOnClickListener(this);
				billsContainer.setOnClickListener(this);
				attachmentAdapter.setShowDelete(true);
			} else {
				addBillButton.setVisibility(View.GONE);
				attachmentAdapter.setShowDelete(false);
			}
			attachmentAdapter.m();
		}catch (Exception ex){
			com.crashlytics.android.Crashlytics.logException(ex);
		}
	}

}
