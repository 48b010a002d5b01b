package com.melrodex.android.v2.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.SharedExpenseUserAdapter;
import com.melrodex.android.v2.adapters.WaypointAdapter;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BillModel;
import com.melrodex.models.ExpenseType;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.ExpenseTextWatcher;
import com.melrodex.utils.NetworkUtil;
import app.callbacks.ItemChangeListener;
import app.callbacks.PositionHolder;
import app.callbacks.TagListener;
import app.core.common.logging.AppLogger;
import app.request.AttachmentDelete;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one expense transaction. It loads the transaction from intent extras or saved state,
 * then sets which fields are shown, mandatory and editable from the expense type's config.
 */
public class ExpenseActivity extends EverythingDotMe implements PositionHolder, ItemChangeListener,
		View.OnClickListener, ExtraFieldsFragment.DependentFieldListener,
		ExtraFieldsFragment.ExpressionCallback, ExpenseTextWatcher.ExpenseChangeListener, ExtraFieldsFragment.DependencyListener,
		ExtraFieldsFragment.FieldCallback, ActionDialog.DialogActivityListener, CustomDialogBuilder.DialogShowCallback, TagListener,
		com.google.android.gms.common.api.f_2.b, com.google.android.gms.common.api.f_2.c_2,
		WaypointAdapter.WaypointListener, SharedExpenseUserAdapter.SharedExpenseListener {
	public String draftId;
	HashMap<String, ArrayList<ExtraFieldModel>> extraFieldsByType;
	private String categoryName;
	public boolean viewMode;
	public boolean editable;
	private List<String> expenseTypeOrder;
	String approvalFlow;
	protected String policyId;
	private boolean editMode;
	String fromDate;
	private boolean editAllMode;
	String toDate;
	private String accessLevel;
	private String city;
	private boolean isAdmin;
	private boolean takeAction;
	protected String currencyAmount;
	protected ViewPager billPager;
	String autoMileageValues;
	protected TextInputEditText amountInput2;
	String requestorId;
	protected TextInputEditText merchantNameInput;
	protected TextInputLayout merchantLayout;
	public TextInputEditText inputField;
	public TextInputLayout categoryLayout;
	public TextInputEditText categoryInput;
	private Intent launchIntent;
	public TextInputEditText descriptionField2;
	public TextInputLayout descriptionLayout;
	protected TextInputLayout cityLayout;
	private LinearLayout contentLayout;
	protected TextInputEditText cityField;
	private boolean acceptOrDecline;
	protected TransactionModelNew transaction;
	public ArrayList<ExpenseType> expenseTypes;
	protected CheckBox multiDayCheckBox;
	protected TextInputEditText fromDateInput;
	protected TextInputEditText exchangeRateInput;
	public ArrayList<BillModel> bills;
	private TextInputLayout inputLayout;
	String logTag = "Expense";
	ArrayList<ExtraFieldModel> extraFields = new ArrayList<>();
	protected boolean firstAmountUpdate = true;
	public int billCount = 0;
	boolean categoryEditable = true;
	boolean isFirstLoad = true;
	boolean descriptionEditable = true;
	boolean extraFieldsEditable = true;
	boolean fieldsEnabled = true;
	boolean isMileageEnabled = true;
	private int selectedPosition = 0;
	private String clientId = "";
	private String categoryCode = "";
	private boolean isNewExpense = true;

	/**
	 * Reads the intent on a fresh start, or saved state on re-creation. Without "id",
	 * "transaction" or "accept_or_decline", a fresh start finishes the activity and returns early.
	 */
	public void loadIntentData(Bundle savedInstanceState) {
		expenseTypeOrder = new ArrayList<>();
		if (savedInstanceState == null) {
			bills = new ArrayList<>();

			if (getIntent().hasExtra("id")) {
				String txnId = getIntent().getStringExtra("id");
				this.transaction = new TransactionModelNew();
				if (getIntent().hasExtra("TXN_ID")){
					this.categoryCode = getIntent().getStringExtra("TXN_ID");
				}
				startTripFetch(txnId);

			}
			// "accept_or_decline" takes precedence, so a "transaction" extra alongside it is never
			// read.
			if (getIntent().hasExtra("accept_or_decline")) {
				this.acceptOrDecline = getIntent().getBooleanExtra("accept_or_decline",false);
			} else if (this.launchIntent.hasExtra("transaction")) {
				this.transaction = getIntent().getParcelableExtra("transaction");
				// -1 means no item is selected; view mode below sets the same.
				this.selectedPosition = -1;

				try {
					AppLogger.getInstance(this).log("init-exp->" + (transaction.getExpenseType() == null ? "null" : transaction.getExpenseType().getName()), AppLogger.LogLevel.INFO, this);
				} catch (Exception ignore) {
				}

				try {
					int uniqueNotificationId = getIntent().getIntExtra("id", 0);
					NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(uniqueNotificationId);
				} catch (Exception ignore) {
				}

				this.currencyAmount = this.transaction.getCurrency_amount();
				startTripFetch(this.transaction.getTxn_id());

				try {
					// Every stored bill URL is marked synced, so removing it later goes through a
					// server delete. Malformed bill_urls leaves the bills read so far and skips
					// the rest.
					JSONArray billJsonArray = new JSONArray(this.transaction.getBill_urls());
					if (billJsonArray.length() > 0) {
						for (int i = 0; i < billJsonArray.length(); i++) {
							BillModel billModel = new BillModel();
							billModel.setSync(true);
							billModel.setUrl(billJsonArray.getString(i));
							this.bills.add(billModel);
						}
					}
				} catch (JSONException ignore) {
				}
			} else if (!getIntent().hasExtra("id")) {
				this.finish();
				return;
			}
		} else {
			// On re-creation the trip fetch is not started again; transaction, bills and mileage
			// values come only from the saved bundle.
			this.transaction = (TransactionModelNew) savedInstanceState.getParcelable("transaction");
			this.bills = savedInstanceState.getParcelableArrayList("bills");
			this.autoMileageValues=savedInstanceState.getString("autoMileageCapturedValues");

		}

		if (getIntent().hasExtra("view_mode")) {
			this.viewMode = getIntent().getBooleanExtra("view_mode", false);
			this.selectedPosition = -1;
		}

		getIntent().hasExtra("report");

		if (getIntent().hasExtra("user_id")) {
			this.approvalFlow = getIntent().getStringExtra("user_id");
		}

		if (getIntent().hasExtra("report_id")) {
			this.policyId = getIntent().getStringExtra("report_id");
		}

		if (getIntent().hasExtra("requestor")) {
			this.requestorId = getIntent().getStringExtra("requestor");
		}

		// "EditALL" wins over "Edit"; at most one of the two modes is set.
		if (getIntent().hasExtra("EditALL")) {
			this.editAllMode = true;
		} else if (getIntent().hasExtra("Edit")) {
			this.editMode = true;
		}

		if (getIntent().hasExtra("parent_id")) {
			this.city = getIntent().getStringExtra("parent_id");
		}

		if (getIntent().hasExtra("container")) {
			this.accessLevel = getIntent().getStringExtra("container");
			this.city = getIntent().getStringExtra("parent_id");
		}

		if (getIntent().hasExtra("admin")) {
			this.isAdmin = getIntent().getBooleanExtra("admin", false);
		}

		if (getIntent().hasExtra("split")) {
			getIntent().getBooleanExtra("split", false);
		}

		if (getIntent().hasExtra("isPrivilegedToSplit")) {
			getIntent().getBooleanExtra("isPrivilegedToSplit", false);
		}

		if (this.transaction != null) {
			this.takeAction = this.transaction.isTakeAction();
		}

		if(getIntent().hasExtra("draftModel")){
			refreshExpenseView();
		}

		// transaction must already be non-null here, set from the "transaction" or "id" extra or
		// from saved state.
		if (getIntent().hasExtra("CURRENCY")){
			amountInput2.setText(getIntent().getStringExtra("AMOUNT"));
			transaction.setCurrency(getIntent().getStringExtra("CURRENCY"));
		}

		// Any of these extras means an existing expense is being opened.
		if(getIntent().hasExtra("view_mode") || getIntent().hasExtra("transaction") || getIntent().hasExtra("id"))
			isNewExpense = false;
	}

	/**
	 * App-level extra fields are loaded only when no "user_id" was passed or it matches the
	 * signed-in user's melrodex_id; otherwise extraFields stays an empty list.
	 */
	public void loadExtraFields() {

		if (approvalFlow == null || (approvalFlow != null && approvalFlow.equals(prefs.getString("melrodex_id", "")))) {
			this.extraFields = ((MelrodexApplication) getApplication()).getExtraFields();
		}
	}

	/**
	 * OCR-lite and draft launches are always read-only. Admins may edit only when the transaction
	 * has view type 0, and non-admins follow editable.
	 */
	public boolean canEditExpense() {
		if ((getIntent().hasExtra("ocr_lite") || getIntent().hasExtra("draftModel"))) {
			return false;
		} else if (this.isAdmin && this.transaction != null && this.transaction.getViewTrype() == 0) {
			return true;
		} else if (!this.isAdmin) {
			return this.editable;
		} else {
			return false;
		}

	}

	/**
	 * A null tag updates all five fragments; otherwise only the tagged one. The "expression"
	 * fragment also requires isEditable().
	 */
	protected void updateFragmentEditState(String specificTag) {
		if (specificTag == null) {
			// Scenario: Full reset/initial load
			ExtraFieldsFragment usageFrag = (ExtraFieldsFragment) getSupportFragmentManager()
					.findFragmentByTag("txn_type");
			if (usageFrag != null) usageFrag.setFieldsEnabled(isExtraFieldsEditable());

			ExtraFieldsFragment expFrag = (ExtraFieldsFragment) getSupportFragmentManager()
					.findFragmentByTag("expression");
			if (expFrag != null) expFrag.setFieldsEnabled(isExtraFieldsEditable() && isEditable());

			ExtraFieldsFragment catFrag = (ExtraFieldsFragment) getSupportFragmentManager()
					.findFragmentByTag("category");
			if (catFrag != null) catFrag.setFieldsEnabled(isExtraFieldsEditable());

			ExtraFieldsFragment cityFrag = (ExtraFieldsFragment) getSupportFragmentManager()
					.findFragmentByTag("city");
			if (cityFrag != null) cityFrag.setFieldsEnabled(isExtraFieldsEditable());

			ExtraFieldsFragment extraFrag = (ExtraFieldsFragment) getSupportFragmentManager()
					.findFragmentByTag("extra");
			if (extraFrag != null) extraFrag.setFieldsEnabled(isExtraFieldsEditable());
		} else {
			// Scenario: Specific reset (identified by tag)
			ExtraFieldsFragment frag = (ExtraFieldsFragment) getSupportFragmentManager()
					.findFragmentByTag(specificTag);
			if (frag != null) frag.setFieldsEnabled(isExtraFieldsEditable());
		}
	}

	/**
	 * Card expenses never allow amount edits, whatever the other edit flags say; transaction must
	 * be non-null.
	 */
	public boolean canEditAmount(){
		if(this.transaction.isCardExpense())
			return false;

		return isEditable();
	}

	/**
	 * Runs after a 1500 ms delay. Category and city field views are rebuilt before values are
	 * pushed into them.
	 */
	protected void populateExtraFields(String specificTag) {
		Handler handler = new Handler();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (transaction.getExtra_field() != null) {
					// draftId is resolved only while still null: from "draft_id" in txn_json when
					// that extra exists, else the transaction id. Malformed json leaves it null,
					// so the next run tries again.
					if (draftId == null) {
						if (!getIntent().hasExtra("txn_json")) {
							draftId = transaction.getTxn_id();
						} else {
							// a draft carries its id in the transaction json
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(getIntent().getStringExtra("txn_json"));
								draftId = AppUtils.jsonStringOrNull(jsonObject, "draft_id");

							} catch (JSONException e) {
							}
						}
					}

					if (specificTag == null) {
						ExtraFieldsFragment usageFrag = (ExtraFieldsFragment) getSupportFragmentManager()
								.findFragmentByTag("txn_type");
						if (usageFrag != null)
							usageFrag.setExtraFieldValues(transaction.getExtra_field(), draftId);

						ExtraFieldsFragment expFrag = (ExtraFieldsFragment) getSupportFragmentManager()
								.findFragmentByTag("expression");
						if (expFrag != null)
							expFrag.setExtraFieldValues(transaction.getExtra_field(), draftId);

						ExtraFieldsFragment catFrag = (ExtraFieldsFragment) getSupportFragmentManager()
								.findFragmentByTag("category");
						if (catFrag != null) {
							String categoryValue = transaction.getCategoryId(ExpenseActivity.this);
							if (categoryValue != null && extraFieldsByType != null) {
								ArrayList<ExtraFieldModel> categoryFields = extraFieldsByType
										.get("category");
								addExtraFieldViews(R.id.ll_ef_category, "category",
										categoryValue, categoryFields);
							}
							catFrag.setExtraFieldValues(transaction.getExtra_field(), draftId);
						}

						ExtraFieldsFragment cityFrag = (ExtraFieldsFragment) getSupportFragmentManager()
								.findFragmentByTag("city");
						if (cityFrag != null) {
							String cityJson = transaction.getCity();
							if (cityJson != null && extraFieldsByType != null) {
								try {
									JSONObject json = new JSONObject(cityJson);
									// The city json must carry "name". On a parse failure the
									// views are not rebuilt, but saved values are still pushed to
									// the fragment.
									String cityName = json.getString("name");
									ArrayList<ExtraFieldModel> cityFields = extraFieldsByType
											.get("city");
									addExtraFieldViews(R.id.ll_ef_city, "city",
											cityName, cityFields);
								} catch (JSONException e) {
								}
							}
							cityFrag.setExtraFieldValues(transaction.getExtra_field(), draftId);
						}

						ExtraFieldsFragment extraFrag = (ExtraFieldsFragment) getSupportFragmentManager()
								.findFragmentByTag("extra");
						if (extraFrag != null)
							extraFrag.setExtraFieldValues(transaction.getExtra_field(), draftId);
					} else {
						ExtraFieldsFragment frag = (ExtraFieldsFragment) getSupportFragmentManager()
								.findFragmentByTag(specificTag);
						if (frag != null)
							frag.setExtraFieldValues(transaction.getExtra_field(), draftId);
					}

					applyAutoMileageConfig();
					updateFragmentEditState(specificTag);
				}
				// Mileage config is applied even when the transaction has no extra fields.
				applyAutoMileageConfig();
			}
		}, 1500L);


	}

	/**
	 * The first result is skipped, so the stored amount isn't overwritten on load. The flag clears
	 * 1 s later, so results in that window are skipped too.
	 */
	@Override
	public void onResult(Object notify) {
		try {
			if(!firstAmountUpdate) {
				// Rounds to at most two decimals and drops trailing zeros: 12.3456 gives "12.35",
				// 3.0 gives "3". DecimalFormat uses the locale's separator, hence the
				// normalisation. Non-numeric input is caught and logged.
				String amountCalc = new DecimalFormat("##.##").format(Float.valueOf(notify.toString()));
				Log.e(logTag, "amount --> " + amountCalc);
				amountInput2.setText(AppUtils.normalizeDecimalSeparator(amountCalc,this));
			}

            if(firstAmountUpdate) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        firstAmountUpdate = false;
                    }
                }, 1000);
            }


		} catch (Exception ex) {
			Log.e(logTag, Log.getStackTraceString(ex));
		}
	}

	/**
	 * Synced bills are deleted on the server with request code 70, and only when online. Unsynced
	 * bills are dropped locally and billCount goes down by one.
	 */
	@Override
	public void setPosition(int position) {
		BillModel model = bills.get(position);

		if (position <= bills.size() - 1) {
			if (model.isSync()) {
				if (NetworkUtil.isConnected(this)) {
					new AttachmentDelete(ExpenseActivity.this, transaction.getTxn_id(), model.getUrl(), position, 70);
				} else {
					showSnackbarWithAction(amountInput2, getString(R.string.con_unavailable), 0, R.color.error_color, R.string.hint_settings);
				}
			} else {
				bills.remove(position);
				updateAttachmentViews();
				billCount--;
			}
		}
	}

	public boolean isCategoryEditable(){
		return (this.categoryEditable && this.editable);
	}


	/**
	 * Only the text before the first space is shown. The full values stay in fromDate and toDate.
	 */
	protected void showMultiDayDates() {
		multiDayCheckBox.setVisibility(View.VISIBLE);
		if (transaction.getMultiDayFrom() != null && !transaction.getMultiDayFrom().isEmpty()) {
			multiDayCheckBox.setChecked(true);
			fromDate = transaction.getMultiDayFrom();
			fromDateInput.setText(fromDate.split(" ")[0]);
		}

		if (transaction.getMultiDayTo() != null && !transaction.getMultiDayTo().isEmpty()) {
			toDate = transaction.getMultiDayTo();
			exchangeRateInput.setText(toDate.split(" ")[0]);
		}
	}

	/**
	 * Choices from one fragment are forwarded to the other two of "txn_type", "category" and
	 * "extra", never back to the source. Any other tag is ignored.
	 */
	@Override
	public void onChoicesLoaded(HashMap<String, ArrayList<String>> choices, String sourceFragmentTag) {
		if (sourceFragmentTag.equals("txn_type")) {
			ExtraFieldsFragment extraFrag = (ExtraFieldsFragment) getSupportFragmentManager()
					.findFragmentByTag("extra");
			if (extraFrag != null) extraFrag.attachChangeWatchers(choices, sourceFragmentTag);

			ExtraFieldsFragment catFrag = (ExtraFieldsFragment) getSupportFragmentManager()
					.findFragmentByTag("category");
			if (catFrag != null) catFrag.attachChangeWatchers(choices, sourceFragmentTag);

		} else if (sourceFragmentTag.equals("category")) {
			ExtraFieldsFragment extraFrag = (ExtraFieldsFragment) getSupportFragmentManager()
					.findFragmentByTag("extra");
			if (extraFrag != null) extraFrag.attachChangeWatchers(choices, sourceFragmentTag);

			ExtraFieldsFragment usageFrag = (ExtraFieldsFragment) getSupportFragmentManager()
					.findFragmentByTag("txn_type");
			if (usageFrag != null) usageFrag.attachChangeWatchers(choices, sourceFragmentTag);

		} else if (sourceFragmentTag.equals("extra")) {
			ExtraFieldsFragment usageFrag = (ExtraFieldsFragment) getSupportFragmentManager()
					.findFragmentByTag("txn_type");
			if (usageFrag != null) usageFrag.attachChangeWatchers(choices, sourceFragmentTag);

			ExtraFieldsFragment catFrag = (ExtraFieldsFragment) getSupportFragmentManager()
					.findFragmentByTag("category");
			if (catFrag != null) catFrag.attachChangeWatchers(choices, sourceFragmentTag);
		}
	}

	@Override
	public int getPosition() {
		return 5;
	}

	/**
	 * isFirstLoad holds the partial-edit "cityField" flag, so it gates city editing.
	 */
	public boolean isCityEditable(){
		return (this.isFirstLoad && this.editable);
	}

	public boolean isDescriptionEditable(){
		return (this.descriptionEditable && this.editable);
	}

	public boolean isSplitEnabled() {
		return false;
	}

	/**
	 * Clears old errors, applies the partial-edit flags, then applies the native-field visibility
	 * and mandatory settings.
	 */
	protected void applyExpenseTypeConfig(ExpenseType expenseType) {
		merchantLayout.setError(null);
		cityLayout.setError(null);
		categoryLayout.setError(null);
		descriptionLayout.setError(null);
		if (expenseType.isPartiallyEditableFieldStatus()) {

			JSONObject json = expenseType.getPartiallyEditableField();
			// ActivityMarker instances keep fieldsEnabled unchanged.
			if(!(this instanceof ActivityMarker)) {
				fieldsEnabled = false;
			}


			// Only keys present change a flag; absent keys keep whatever an earlier call set. A
			// value other than "yes" disables the field.
			if(json.has("category")){
				categoryEditable = AppUtils.jsonStringOrNull(json, "category").equalsIgnoreCase("yes");
			}

			if(json.has("cityField")){
				isFirstLoad = AppUtils.jsonStringOrNull(json, "cityField").equalsIgnoreCase("yes");
			}

			if(json.has("description")){
				descriptionEditable = AppUtils.jsonStringOrNull(json, "description").equalsIgnoreCase("yes");
			}

			if(json.has("extraFields")){
				extraFieldsEditable = AppUtils.jsonStringOrNull(json, "extraFields").equalsIgnoreCase("yes");
			}

			if (json.has("multiday")) {
				// The "multiday" key drives isMileageEnabled.
				isMileageEnabled = AppUtils.jsonStringOrNull(json, "multiday").equalsIgnoreCase("yes");
			}


		} else {
			fieldsEnabled = true;
			categoryEditable = true;
			isFirstLoad = true;
			descriptionEditable = true;
			extraFieldsEditable = true;
			isMileageEnabled = true;
		}
		// Edit states are applied before the native config, which only touches visibility, hints
		// and tags.
		updateFieldStates();
		updateFragmentEditState(null);

		if (expenseType.isConfigNativeFieldStatus()) {
			JSONObject fields = expenseType.getConfigNativeField();
			Iterator<String> keys = fields.keys();

			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject attributes;
				try {
					attributes = fields.getJSONObject(key);
					String hideStatus = AppUtils.jsonStringOrNull(attributes, "hide");
					String mandatoryStatus = AppUtils.jsonStringOrNull(attributes, "mandatory");
					// Hidden fields have their text cleared, so no hidden value stays in them.
					// Keys other than these four are ignored, and a malformed entry is skipped.
					if (hideStatus.equalsIgnoreCase("yes")) {

						if (key.equals("payee_merchant")) {
							merchantLayout.setVisibility(View.GONE);
							merchantNameInput.setText("");

						} else if (key.equals("description")) {
							descriptionLayout.setVisibility(View.GONE);
							descriptionField2.setText("");

						} else if (key.equals("category")) {
							categoryLayout.setVisibility(View.GONE);
							categoryInput.setText("");

						} else if (key.equals("city")) {
							cityLayout.setVisibility(View.GONE);
							cityField.setText("");

						}
					} else {
						if (mandatoryStatus.equalsIgnoreCase("yes")) {

							if (key.equals("payee_merchant")) {
								merchantLayout.setVisibility(View.VISIBLE);
								merchantLayout.setHint(getString(R.string.hint_spent_at) + "*");
								// The Boolean tag records whether the layout is mandatory; a "*"
								// is added to the hint to match.
								merchantLayout.setTag(true);

							} else if (key.equals("description")) {
								descriptionLayout.setVisibility(View.VISIBLE);
								descriptionLayout.setHint(getString(R.string.hint_desc) + "*");
								descriptionLayout.setTag(true);

							} else if (key.equals("category")) {
								categoryLayout.setVisibility(View.VISIBLE);
								categoryLayout.setHint(getString(R.string.hint_category) + "*");
								categoryLayout.setTag(true);

							} else if (key.equals("city")) {
								cityLayout.setVisibility(View.VISIBLE);
								cityLayout.setHint(getString(R.string.hint_city) + "*");
								cityLayout.setTag(true);

							}

						} else {
							if (key.equals("payee_merchant")) {
								merchantLayout.setVisibility(View.VISIBLE);
								merchantLayout.setHint(getString(R.string.hint_spent_at));
								merchantLayout.setTag(false);

							} else if (key.equals("description")) {
								descriptionLayout.setVisibility(View.VISIBLE);
								descriptionLayout.setHint(getString(R.string.hint_desc));
								descriptionLayout.setTag(false);

							} else if (key.equals("category")) {
								categoryLayout.setVisibility(View.VISIBLE);
								categoryLayout.setHint(getString(R.string.hint_category));
								categoryLayout.setTag(false);

							} else if (key.equals("city")) {
								cityLayout.setVisibility(View.VISIBLE);
								cityLayout.setHint(getString(R.string.hint_city));
								cityLayout.setTag(false);

							}
						}
					}
				} catch (JSONException e) {
				}

			}

		} else {
			// Without a native config, all four fields reset to visible and optional.
			merchantLayout.setVisibility(View.VISIBLE);
			merchantLayout.setHint(getString(R.string.hint_spent_at));
			merchantLayout.setTag(false);

			descriptionLayout.setVisibility(View.VISIBLE);
			descriptionLayout.setHint(getString(R.string.hint_desc));
			descriptionLayout.setTag(false);

			categoryLayout.setVisibility(View.VISIBLE);
			categoryLayout.setHint(getString(R.string.hint_category));
			categoryLayout.setTag(false);

			cityLayout.setVisibility(View.VISIBLE);
			cityLayout.setHint(getString(R.string.hint_city));
			cityLayout.setTag(false);

		}

		// Expense type and currency setup waits until a category name is known.
		if (categoryName != null) setupExpenseTypeAndCurrency();

	}

	public boolean isExtraFieldsEditable() {
		return (this.extraFieldsEditable && this.editable);
	}


}
