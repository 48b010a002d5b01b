/*
 * Drives the add-expense form, filling a transaction from a blank start, a copied transaction, a
 * draft, a shared image or PDF, an SMS-parsed entry or a route tracker trip. loadIntentData builds
 * the transaction and bill list from the intent or the saved bundle, then setupDraftAndExtras sets
 * edit rights, wallet and report ids and calls populateFields, which fills the views and schedules
 * several delayed refreshes on the main thread. Choosing an expense type runs
 * setExpenseTypeAndRefresh, which may open the route tracker under request code 12; its result
 * comes back through onActivityResult or onNewIntent to handleSelfAutoResult and applyTripValues.
 * A submit reaches handleAutoResponse, which blocks repeat submits for 3 s and picks a network
 * request, and handleEditSuccess returns the saved expense to the caller. Many shared fields, such
 * as transaction, bills, editable, expenseAllowed and isCategoryEnabled, belong to ExpenseActivity
 * and are read and written across all these steps.
 */
package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.CityAutoCompleteAdapter;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.android.v2.fragments.MapFragment;
import com.melrodex.models.BillModel;
import com.melrodex.models.CityModel;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.DraftModel;
import com.melrodex.models.DraftModelNew;
import com.melrodex.models.EventsModels;
import com.melrodex.models.ExpenseType;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.SMSParseDataModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.AmountTextWatcher;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.UiUtils;
import com.melrodex.utils.ExpenseTextWatcher;

import com.google.gson.Gson;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.core.common.logging.AppLogger;
import app.request.AddExpenseNetwork;
import app.request.CityTypeaheadLoader;
import app.request.DraftTransactionLoader;
import app.request.ReportConfigTask;
import app.request.DraftDetailLoader;
import api.parser.TransactionParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for city typeahead results, trip responses and action dialog callbacks, and overrides
 * the ExpenseActivity hooks that fill, lock and submit the form.
 */
public class AddExpenseActivity extends ExpenseActivity implements ActivityMarker, CityAutoCompleteAdapter.CityFilterListener, MapFragment.TripListener, ActionDialog.DialogActivityListener {

	/**
	 * Words of the last broadcast address, in order; onDataLoaded takes them one at a time as
	 * fallback city queries once the full address finds no match.
	 */
	ArrayList<String> addressParts;
	/**
	 * draftModelId is the id DraftDetailLoader receives from the delete-draft menu item;
	 * locationAddress is the current city query, compared case-insensitively with each returned
	 * city name.
	 */
	String draftModelId, locationAddress;
	/**
	 * A set walletId keeps setExpenseTypeAndRefresh from swapping in the expense type's default
	 * wallet; a non-empty reportId triggers ReportConfigTask and makes the wallet optional; tripId
	 * is matched against stored trip logs after a save.
	 */
	protected String walletId, reportId, tripId;
	/**
	 * Filled from the AMOUNT, CURRENCY and category_id extras in populateFields and sent again
	 * with the preset request at submit.
	 */
	private String presetAmount, presetCurrency, presetCategoryId;
	private List<String> presetExpenseTypes;
	/**
	 * Once true, setCurrencyFromDefault locks the currency picker and handleAutoResponse sends the
	 * preset form of the add request.
	 */
	private boolean hasPresetAmount = false;
	/**
	 * fromTrip holds the stored trip-stopped flag, read only when the intent has a trip extra;
	 * either flag makes the mileage radio group start on manual, and isManualMode also skips the
	 * extra field setup in populateFields.
	 */
	protected boolean fromTrip, isManualMode;
	/**
	 * Main-looper handler created in onCreate; it carries the 3 s re-enable task posted at each
	 * submit.
	 */
	Handler mainHandler;
	/**
	 * Posted 3 s after a submit to flip expenseAllowed back; onDestroy removes it so it never runs
	 * after the screen is gone.
	 */
	Runnable expenseTimeoutTask = () -> {toggleExpenseAllowed();};
	EventsModels eventsModel;
	MenuItem doneItem, deleteDraftMenuItem;
	/**
	 * Set only for autoExpense intents, from the transaction's type at setup; onExpenseTypeChanged
	 * compares new selections against it.
	 */
	ExpenseType selectedExpenseType;
	// receives the resolved address of the current location and looks up the matching city
	BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Location location = (Location) intent.getParcelableExtra(SmsConstants.startLocationKey);
			locationAddress = intent.getStringExtra(SmsConstants.addressKey);
			// A null or empty address does nothing, so no lookup starts and addressParts keeps its
			// previous value.
			if (locationAddress != null && !locationAddress.isEmpty()) {
				// Splitting on single spaces makes each word a later fallback query; for example
				// "Near Central Station" gives three parts that are tried in order if the whole
				// phrase matches no city.
				addressParts = new ArrayList<>(Arrays.asList(locationAddress.split(" ")));
				// The full address is tried first; the results arrive in onDataLoaded, which
				// continues with addressParts when nothing matches.
				lookupAddress(locationAddress);
			}
		}
	};

	/**
	 * Reads the stream to its end in 8 KB chunks, growing an in-memory buffer, and returns all
	 * bytes; the stream is not closed here, so the caller must close it.
	 */
	public static byte[] readStream(InputStream is) throws IOException {
		byte[] data = new byte[8192];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		while ((nRead = is.read(data)) != -1) {
			buffer.write(data, 0, nRead);
		}
		return buffer.toByteArray();
	}

	/**
	 * Returns true only for a content URI whose provider cannot be resolved or belongs to another
	 * package, or a file URI whose real path lies outside this app's data directory; null input, a
	 * missing authority or path, other schemes and path errors all give false.
	 */
	private boolean isSharedFromOutside(Uri uri) {
		if (uri == null) return false;
		String scheme = uri.getScheme();
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			String authority = uri.getAuthority();
			if (authority == null) return false;
			ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
			// A provider that cannot be resolved is treated as outside, so content from an unknown
			// authority is still accepted.
			return info == null || !getPackageName().equals(info.packageName);
		}
		if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			String path = uri.getPath();
			if (path == null) return false;
			try {
				// Canonical paths resolve ".." segments and symbolic links, so a path that climbs
				// out of the data directory is judged by where it really points.
				String canonical = new File(path).getCanonicalPath();
				String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
				// Adding the separator stops a sibling folder whose name merely starts with the
				// data directory's name from counting as inside; for data dir /d/app, the file
				// /d/app2/f is outside while /d/app/f is inside.
				return !canonical.equals(dataDir) && !canonical.startsWith(dataDir + File.separator);
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Applies the route tracker result. isCategoryEnabled is cleared first so the expense type refresh
	 * does not launch the tracker again. The values are applied 2 s later while an indeterminate
	 * progress dialog is shown.
	 */
	private void handleSelfAutoResult(Intent intent){
		final ProgressDialog progressDialog = ProgressDialog.show(this, "Please wait...", "setting route tracker values", true);
		isCategoryEnabled = false;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				intent.getStringExtra("expense_type_id");
				// Both the result intent and the screen's own intent are marked so that later
				// reads of getIntent see the tracker as finished and not to be opened again.
				intent.putExtra("selfMilOver", true);
				getIntent().putExtra("selfAuto", true);
				getIntent().putExtra("selfMilOver", true);
				getIntent().putExtra("openSelfAuto", false);
				// Errors from dismissing the dialog are ignored so the values below are still
				// applied.
				try {
					progressDialog.dismiss();
				} catch (Exception e){

				}
				// The trip metadata is copied onto the screen's intent and the transaction, and
				// its trip_id is kept so handleEditSuccess can mark that trip log once the expense
				// is saved; bad JSON leaves tripId unchanged.
				if (intent.hasExtra("metaData")) {
					String metaData = intent.getStringExtra("metaData");
					getIntent().putExtra("metaData", metaData);
					transaction.setMetadata(metaData);
					try {
						JSONObject jsonObject = new JSONObject(metaData);
						tripId = MelrodexUtils.jsonStringOrNull(jsonObject, "trip_id");
					} catch (JSONException e) {
					}
				}
				// The trip values are applied first, then setupSelfAutoMileage runs on the filled
				// form.
				applySelfAutoValues(intent.getStringExtra("values"));
				setupSelfAutoMileage();
			}
		}, 2000);
	}

	private void cancelExpenseTimeout(){
		// Drops a pending re-enable task; called from onDestroy.
		mainHandler.removeCallbacks(expenseTimeoutTask);
	}

	@Override
	public void setWalletList(JSONArray result) {
		// Only active wallets are added, and a wallet is chosen only when the transaction has
		// none: the default wallet if one exists, otherwise the first in the list.
		wallets.addAll( WalletModel.getWalletListActive(result) );
		if ( transaction.getWalletModel()==null ) {
			WalletModel walletModel = WalletModel.defaultWalletModel(wallets);
			if ( walletModel==null ) walletModel = wallets.get(0);
			transaction.setWalletModel(walletModel);
			( (TextView)walletInput ).setText( walletModel.getWallet_name() );
		}
	}

	@Override
	public void setCurrencyFromDefault() {
		// The transaction's own currency code is looked up in the organisation's list first; the
		// saved defaultCurrency preference is used only when that lookup fails.
		CurrencyModel selectedCurrency = CurrencyModel.getCurrency( transaction.getCurrencyModel().getCode(), currencies );
		if ( selectedCurrency!=null )
			((TextView)currencyPickerInput).setText(selectedCurrency.getCurrencyText());
		else {
			String currency = prefs.getString("defaultCurrency", null);
			// With no saved default currency nothing is chosen here, though the visibility update
			// and onCurrencySelected below still run.
			if ( currency != null ) {
				boolean defaultCurrencyFound = false;
				for (int j = 0; j < currencies.size(); j++) {
					CurrencyModel cModel = currencies.get(j);
					if (currency.equals(cModel.getAlphaCode())) {
						( (TextView)currencyPickerInput ).setText(cModel.getCurrencyText());
						transaction.setCurrencyModel(cModel);
						defaultCurrencyFound = true;
						break;
					}
				}

				// A preset amount overrides the default: the currency matching the transaction's
				// alpha code is selected, its alpha code rather than its full text is shown, and
				// the picker is disabled.
				if (hasPresetAmount) {
					for (CurrencyModel cModel : currencies) {
						if (cModel.getAlphaCode().equals(transaction.getCurrency_alpha_code())) {
							((TextView)currencyPickerInput).setText(cModel.getAlphaCode());
							transaction.setCurrencyModel(cModel);
							transaction.setCurrency_alpha_code(cModel.getAlphaCode());
							currencyLayout.setEnabled(false);
							( (TextView)currencyPickerInput ).setEnabled(false);
							break;
						}
					}
				} else if (!defaultCurrencyFound) {
					CurrencyModel cModel = currencies.get(0);
					( (TextView)currencyPickerInput ).setText(cModel.getCurrencyText());
					transaction.setCurrencyModel(cModel);
				}
			}
		}

		// Runs on every path, so the currency layout and any conversion views follow whatever the
		// transaction holds now.
		updateCurrencyLayoutVisibility();
		onCurrencySelected( transaction.getCurrencyModel() );
	}

	@Override
	public void onExpenseTypeChanged(ExpenseType expenseType) {
		// The amount is reset to currencyAmount when no type was selected before, or when the new
		// type has the same id, compared case-insensitively; picking a different type keeps the
		// typed amount.
		if( (this.selectedExpenseType != null && this.selectedExpenseType.getId().equalsIgnoreCase(expenseType.getId())) ||  this.selectedExpenseType == null){
			amountInput.setText(currencyAmount);
		}
		// The expression fragment is cleared for every type change.
		resetFragmentValue("expression");
	}

	@Override
	protected void setTransactionDate(){
		try {
			// A missing or empty timestamp becomes the current time in milliseconds, stored as a
			// decimal string.
			if ( transaction.getTimestamp()==null || transaction.getTimestamp().isEmpty() ) {
				long timeMillis = new Date().getTime();
				transaction.setTimestamp(timeMillis + "");
			}
			// With time enabled the pattern "d MMM yyyy, h:mm a" yields a date and a time
			// separated by ", "; without it there is a single part, so only the date is stored and
			// the previous time is kept.
			String formattedDateString = DateUtils.formatMillis( Long.valueOf(transaction.getTimestamp()), isTimeEnabled() ? "d MMM yyyy, h:mm a" : "d MMM yyyy" );
			String[] dateParts = formattedDateString.split(", ");
			transaction.setTxn_date(dateParts[0]);
			if (dateParts.length > 1) transaction.setTime( dateParts[1] );
			( (TextView)dateEdit ).setText( formattedDateString );
		} catch (Exception e) {
		}
	}

	@Override
	public void populateFields(){

		// The loaders run in this order before any value is shown, so the wallet, currency and
		// expense type lists are requested before the selections below read them.
		updateAttachmentViews();

		prepareReport();
		loadWallets();
		loadCurrencyList();

		//load expense types
		loadTransactionTypes();

		//load event fields
		loadExtraFields();
		updateFieldStates();

		if ( !isManualMode ) {

		    if (!fromTrip){
                MelrodexUtils.logCrashlyticsEvent(Log.INFO, "trip intent ","setExpense extra fields : "+ new Gson().toJson(this.extraFields),this);
            }

			// Extra fields are set up only when the list holds at least one entry; otherwise the
			// form is locked below.
			if (extraFields != null && extraFields.size() > 0) {

				initExtraFields();
			} else {

				MelrodexUtils.logCrashlyticsMessage(logTag + " - extra fields are null");

                MelrodexUtils.logCrashlyticsEvent(Log.INFO, "trip intent ","setExpense extra fields : "+ new Gson().toJson(this.extraFields),this);

				// Without extra fields the form cannot be submitted, since expenseAllowed drives the done
				// item's enabled state in onCreateOptionsMenu.
				expenseAllowed=false;
				invalidateOptionsMenu();
				// The transaction is refreshed after the menu is invalidated so the locked state
				// is shown at once.
				refreshTransaction();
			}
		}

		// For a draft the expense type is looked up from the stored txn_type in the loaded list; a
		// null result is logged with the draft id and the form goes on.
		if (getIntent().hasExtra("draftModel")) {
			DraftModelNew draftModel = getIntent().getParcelableExtra("draftModel");
			try{
				transaction.setExpenseType( ExpenseType.getExpenseType(transaction.getTxn_type(), expenseTypes));
			}
			catch (NullPointerException exception){
				AppLogger.getInstance(this).log( exception.getMessage() + ", draftId:" + draftModel.getDraftId(), AppLogger.LogLevel.ERROR, this);
			}
		}

		//wallet selection
		if (transaction.getWalletModel()!=null) {
			this.walletInput.setText(transaction.getWalletModel().getWallet_name());
		}
		else if (walletId != null) {
			WalletModel wallet = WalletModel.getWalletModelById(walletId, wallets);
			if (wallet != null) {
				transaction.setWalletModel(wallet);
				this.walletInput.setText(wallet.getWallet_name());
			}
		}
		else if (wallets != null && wallets.size() > 0) {
			WalletModel walletModel = WalletModel.defaultWalletModel(wallets);
			if ( walletModel==null ) walletModel = wallets.get(0);
			transaction.setWalletModel(walletModel);
			( (TextView)walletInput ).setText( walletModel.getWallet_name() );
		}

		//attach transaction type extra field(s)
		showExtraFieldFragment(R.id.ll_ef_txn, "txn_type", null);
		showExtraFieldFragment(R.id.ll_expressions, "expression", null);

		if (transaction.getExpenseType()!=null) {
            if (!fromTrip){
                MelrodexUtils.logCrashlyticsEvent(Log.DEBUG, "trip intent", "setExpense expense type : "+ transaction.getExpenseType().getName(),this);
            }
			this.expenseTypeInput.setText(transaction.getExpenseType().getName());
			// isCompanyCard mirrors the type's multi-user flag and later makes handleAutoResponse
			// send the shared users; the share checkbox is shown only for such types.
			this.isCompanyCard = transaction.getExpenseType().isMulti_user();
			if (!transaction.getExpenseType().isMulti_user())
				this.shareCheckBox.setVisibility(View.GONE);
			else
				this.shareCheckBox.setVisibility(View.VISIBLE);
		} else {
			// Without a type the cash expense type is used; when none exists the transaction is
			// left without a type.
			ExpenseType cashExpense = ExpenseType.getCashExpenseType(expenseTypes);
			transaction.setExpenseType(cashExpense);
			if ( cashExpense!=null ) {
				this.expenseTypeInput.setText(cashExpense.getName());
				this.isCompanyCard = cashExpense.isMulti_user();
				if (!cashExpense.isMulti_user())
					this.shareCheckBox.setVisibility(View.GONE);
				else
					this.shareCheckBox.setVisibility(View.VISIBLE);
			}
		}
		// The full type refresh runs 300 ms later; any exception it throws, such as when no type
		// was chosen, is dropped.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					setExpenseTypeAndRefresh(transaction.getExpenseType(), true);
				}
				catch (Exception e){
				}
			}
		}, 300);

		//currency
		final ArrayList<CurrencyModel> allCurrencies = ((MelrodexApplication)getApplication()).getAllCurrencies();
		// The currency is looked up in the organisation's currencies and then in all currencies,
		// but the picker text is set only when the code is in the organisation's list.
		transaction.setCurrencyModel( CurrencyModel.getCurrency(transaction.getCurrency(), currencies, allCurrencies) );
		if (transaction.getCurrencyModel()!=null) {
			CurrencyModel currencyModel = transaction.getCurrencyModel();
			for (int i=0; i<currencies.size(); i++) {
				if (currencyModel.getCode().equals(currencies.get(i).getCode())){
					( (TextView)currencyPickerInput ).setText( currencyModel.getCurrencyText() );
					break;
				}
			}
		} else {
			// With no currency on the transaction the saved default is tried; the currency
			// layout's visibility is refreshed only on this branch.
			final String currency = prefs.getString("defaultCurrency", null);
			if ( currency != null ) {
				for (int j = 0; j < currencies.size(); j++) {
					CurrencyModel cModel = currencies.get(j);
					if (currency.equals(cModel.getAlphaCode())) {
						( (TextView)currencyPickerInput ).setText(cModel.getCurrencyText());
						transaction.setCurrencyModel(cModel);
						break;
					}
				}
			}
			updateCurrencyLayoutVisibility();
		}

		onCurrencySelected( transaction.getCurrencyModel() );

		//event fields
		showExtraFieldFragment(R.id.ll_ef_city, "city", null);
		showExtraFieldFragment(R.id.ll_ef_category, "category", null);

		// The city is stored as a JSON string, and its display_name is shown; a malformed value
		// leaves the city field empty.
		if ( transaction.getCity()!=null ) {
			try {
				JSONObject cityJson = new JSONObject( transaction.getCity() );
				this.cityField.setText( cityJson.getString("display_name") );
			} catch (JSONException e) {
			}
		}

		amountInput.setText(currencyAmount);
		payeeInput.setText( transaction.getPayee_merchant() );
		( (TextView)categoryInput ).setText( transaction.getCategoryText(activity) );
		if ( transaction.getDescription()!=null ) descriptionInput.setText( transaction.getDescription() );
		setTransactionDate();

		// A copied transaction gets its category extra field views 500 ms later and passes the
		// category to the txn_type fragment as a dependent value; populateExtraFields runs at
		// once.
		if ( getIntent().hasExtra("transaction_copy") ) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (extraFieldsByType!=null) {
						ArrayList<ExtraFieldModel> categoryFields = extraFieldsByType.get("category");
						addExtraFieldViews(R.id.ll_ef_category, "category", transaction.getCategoryId(activity), categoryFields);

						ExtraFieldsFragment ftdFragment = (ExtraFieldsFragment)getSupportFragmentManager().findFragmentByTag("txn_type");
						ftdFragment.applyDependentValue(null, transaction.getCategoryId(activity), "category");
					}
				}
			}, 500);
			populateExtraFields( null );
		} else if ( !getIntent().hasExtra("draftModel") ) {
			restoreExtraFields();
		} else {
			populateExtraFields( null );
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// After 1 s the SMS currency check runs with selection on, so for autoExpense
				// intents the detected currency can replace the one picked above.
				validateCurrencyFromSms(true);
			}
		}, 1000);


		// Preset values from the intent: amount, currency code, allowed types, report and
		// category. hasPresetAmount later locks the currency in setCurrencyFromDefault and selects
		// the preset request in handleAutoResponse.
		if (getIntent().hasExtra("AMOUNT")) {
			amountInput.setText(getIntent().getStringExtra("AMOUNT") );
			presetAmount = getIntent().getStringExtra("AMOUNT");
			presetExpenseTypes = (List<String>) getIntent().getSerializableExtra("EXPENSE_TYPE");
			presetCurrency = getIntent().getStringExtra("CURRENCY");
			reportId = getIntent().getStringExtra("reportId");
			presetCategoryId = getIntent().getStringExtra("category_id");

			transaction.setReport(reportId);
			transaction.setAmount(presetAmount);
			transaction.setCurrency_amount(presetAmount);
			transaction.setCurrency(presetCurrency);

			// The preset currency is compared with each currency's code, not its alpha code; the
			// loop does not stop, so the last match wins.
			for (CurrencyModel cModel : currencies) {
				if (cModel.getCode().equals(presetCurrency)) {
					transaction.setCurrency_alpha_code(cModel.getAlphaCode());
					transaction.setCurrencyModel(cModel);
				}
			}
			hasPresetAmount = true;

			requestWalletExpenseType();

			// The preset values are passed up so ExpenseActivity can apply the report details.
			super.applyReportDetails(presetAmount, presetCurrency, presetExpenseTypes, reportId, walletId, hasPresetAmount, presetCategoryId);
		}
	}

	@Override
	public void prepareReport() {
		super.prepareReport();
		// Report configuration is fetched only for a non-empty report id.
		if (reportId != null && !reportId.isEmpty() ) {
			new ReportConfigTask(this, reportId, modeApprove);
		}
	}

	@Override
	public void loadIntentData(Bundle savedInstanceState){
		// isCategoryEnabled defaults to true on restore, so a recreated screen may redirect again.
		if(savedInstanceState!=null) isCategoryEnabled = savedInstanceState.getBoolean("openSelfAuto", true);

		// Dashboard redirect to the route tracker with request code 12, handled in
		// onActivityResult; isCategoryEnabled is cleared so it happens once.
		if ( isCategoryEnabled && getIntent().getBooleanExtra("fromDashboard", false) && getIntent().getBooleanExtra("selfAutoRedirect", false)) {
			AppLogger.getInstance(this).logWithTag(MelrodexUtils.intentExtrasToString(getIntent()), AppLogger.LogLevel.INFO, "AddExpAct-initExp");
			Intent intent = new Intent(this, SelfAutoMileageActivity.class);
			intent.putExtra("fromDashboard", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 12);
			isCategoryEnabled = false;
		}
		// A draft status in setupDraftAndExtras may switch editable off again later in this
		// method.
		editable = true;
		firstAmountUpdate = false;
		savedState = savedInstanceState;
		// A fresh start builds the transaction from the transaction extra, the transaction_copy
		// extra or a new empty model, in that order of preference.
		if (savedState == null) {
			//bills
			bills = new ArrayList<>();

			//transaction(s)
			if (getIntent().hasExtra("transaction")) {
				transaction = getIntent().getParcelableExtra("transaction");
				// Kept so populateFields and onExpenseTypeChanged can put the stored amount back
				// into the amount field.
				currencyAmount = transaction.getCurrency_amount();
				try {
					String bill_urls;
					if((bill_urls = transaction.getBill_urls())!=null)
					{
						// bill_urls is a JSON array of URL or path strings, each becoming one bill
						// in the same order; parse errors are dropped and leave the bills read so
						// far.
						JSONArray array = new JSONArray(bill_urls);
						if (array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								BillModel bill = new BillModel();
								// Bills from an ocr_lite intent are marked unsynced so
								// handleAutoResponse sends their URLs, and so are local paths (a bill
								// marked in OCRActivity) so they are uploaded; the others, already on
								// the server, count as uploaded.
								if(getIntent().hasExtra("ocr_lite") || !array.getString(i).startsWith("http"))
								{
									bill.setSync(false);
								}
								else {
									bill.setSync(true);
								}
								bill.setUrl(array.getString(i));
								bills.add(bill);
							}
						}
					}
				} catch (Exception e) {
				}
			} else if (getIntent().hasExtra("transaction_copy")) {
				// A copy starts as a new expense: amounts, transaction id and trip id are cleared
				// and the timestamp is set to now, while the old id is kept in draftId.
				transaction = getIntent().getParcelableExtra("transaction_copy");
				transaction.setCurrency_amount(null);
				transaction.setAmount(null);
				transaction.setApproved_amount(null);
				draftId = transaction.getTxn_id();
				transaction.setTxn_id(null);
				transaction.setTripId(null);
				transaction.setTimestamp((new Date().getTime()) + "");
			} else {
				transaction = new TransactionModelNew();
				transaction.setTimestamp((new Date().getTime()) + "");
			}
		} else {
			// After recreation the transaction, bills and captured auto mileage values come from
			// the saved bundle instead of the intent.
			transaction = savedState.getParcelable("transaction");
			bills = savedState.getParcelableArrayList("bills");
			autoMileageValues = savedState.getString("autoMileageCapturedValues");
			AppLogger.getInstance(this).log("savedInstanceState autoMileageCapturedValues: " + autoMileageValues, AppLogger.LogLevel.INFO, this);
		}

		//add text watchers
		amountInput.addTextChangedListener(new ExpenseTextWatcher(this, amountInput, transaction));
		conversionAmountEdit.addTextChangedListener(new ExpenseTextWatcher(this, conversionAmountEdit, transaction));
		payeeInput.addTextChangedListener(new ExpenseTextWatcher(this, payeeInput, transaction));
		descriptionInput.addTextChangedListener(new ExpenseTextWatcher(null, descriptionInput, transaction));

		setupDraftAndExtras(savedInstanceState);

		// A shared image is attached only when isSharedFromOutside accepts its URI; its URI string
		// becomes the bill URL, and a rejected URI returns from the method.
		if (Intent.ACTION_SEND.equals(getIntent().getAction()) && getIntent().getType() != null && getIntent().getType().startsWith("image/")) {
			try{
				Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
				if (!isSharedFromOutside(imageUri)) return;
				String filepath=imageUri.toString();
				BillModel bill = new BillModel();
				bill.setUrl(filepath);
				bills.add(bill);
				updateAttachmentViews();
			}catch (Exception e){
			}
		}

		// Other shared documents are copied on a worker thread into the app's downloads folder as
		// request plus the current milliseconds plus .pdf, and view changes are posted back with
		// runOnUiThread.
		if (Intent.ACTION_SEND.equals(getIntent().getAction()) && getIntent().getType() != null && getIntent().getType().startsWith("application/")) {
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
					if (!isSharedFromOutside(imageUri)) return;
					InputStream inputStream = null;
					try {
						inputStream = getContentResolver().openInputStream(imageUri);
						File files = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "request" + MelrodexUtils.nowMillis() + ".pdf");
						OutputStream outPut = new FileOutputStream(files);
						try {
							try {
								outPut.write(readStream(inputStream));
								outPut.flush();
							} finally {
								outPut.close();
							}
						} catch (Exception ex) {
							// A failed write deletes the partial file and attaches nothing.
							files.delete();
							return;
						}
						final String filepath = files.getAbsolutePath();
						// The limit is 1024 * 1024 * 2 = 2,097,152 bytes; a larger copy is deleted
						// and a message is shown instead of attaching it.
						if (files.length() > (1024 * 1024 * 2)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setSearchText("Sorry, we don't support file of size more than 2 mb.");
									files.delete();
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									BillModel model = new BillModel();
									model.setUrl(filepath);
									bills.add(model);
									updateAttachmentViews();
								}
							});
						}
					} catch (Exception ex) {
					} finally {
						try {
							// Errors while closing, including when no stream was opened, are
							// ignored.
							inputStream.close();
						} catch (Exception ex2) {
						}
					}
				}
			};
			new Thread(runnable).start();
		}
	}

	@Override
	public boolean canEditExpense(){
		// Drafts and ocr_lite entries are never editable here, whatever editable holds.
		return getIntent().hasExtra("ocr_lite") || getIntent().hasExtra("draftModel")? false:editable;
	}

	@Override
	public boolean isCategoryEditable() {
		return editable;
	}

	@Override
	public boolean isCityEditable() {
		return editable;
	}

	@Override
	public boolean isDescriptionEditable() {
		return editable;
	}

	@Override
	public void onResultsPublished() {
	}

	@Override
	public boolean isSplitEnabled(){
		// Splitting is offered only for a new expense that is not a draft, a draft id or a copy.
		return !getIntent().hasExtra("draftModel") && !getIntent().hasExtra("draftId")
				&& !getIntent().hasExtra("transaction_copy") ?
				editable : false;
	}

	@Override
	public boolean isExtraFieldsEditable() {
		return editable;
	}

	@Override
	public boolean isMultiDayAllowed(){
		// A chosen type that does not allow multiple days disables the option; with no type,
		// editable decides.
		if(transaction.getExpenseType()!=null && !transaction.getExpenseType().isMultiday()){
			return false;
		}
		return editable;
	}

	@Override
	public boolean isEditable() {
		return editable;
	}

	@Override
	public boolean isWalletRequired() {
		// When a non-empty report id is set this returns false whatever editable holds, so the
		// wallet is optional for report expenses; otherwise it returns editable.
		return reportId != null && !reportId.isEmpty() && editable ? false:editable;
	}

	@Override
	public void onResumeSync() {}

	@Override
	public void handleEditSuccess(Object result) {
		// The tracking event is sent before the response is parsed, so it is recorded even when
		// parsing fails.
		MelrodexUtils.sendTrackingEvent(customerId, AddExpenseActivity.this, "AddExpenseSuccess", new JSONObject(), ((MelrodexApplication) getApplication()).appServices);
		try{
			// A body that is not valid JSON still finishes with RESULT_OK, only without the saved
			// expense in the result.
			JSONObject response = new JSONObject(((ApiResponse) result).getResponseBody());
			TransactionModelNew expense = TransactionParser.parseTransactionString(response.toString());
			Intent i = new Intent();

			// For autoExpense the local transaction goes back; otherwise the expense parsed from
			// the server response does.
			if(getIntent().hasExtra("autoExpense")){
				i.putExtra("tm", transaction);
			}else{
				i.putExtra("tm", expense);
			}

			// For SMS entries the parsed model, the new expense id and the values of the extra
			// fragment go back; with no such fragment an empty array is sent.
			if(getIntent().hasExtra("autoExpense")  && getIntent().hasExtra("model")){

				i.putExtra("model", (SMSParseDataModel)getIntent().getParcelableExtra("model"));
				i.putExtra("expId", expense.getTxn_id());
				ExtraFieldsFragment efFragment = ((ExtraFieldsFragment) this.getSupportFragmentManager().findFragmentByTag("extra"));
				String efJson[] = new String[0];
				if(efFragment != null)
				{
					efJson = efFragment.collectFieldValues();
				}
				i.putExtra("ef", efJson);
			}

			// Stored trip logs are scanned from the newest end and only the first entry with the
			// same trip_id is marked expense_filed; the array is written back with commit, which
			// saves synchronously, even when nothing matched.
			SharedPreferences locationPref = getSharedPreferences("pref_self_auto_mileage", Context.MODE_PRIVATE);
			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray(locationPref.getString("pref_rt_trip_logs", "[]"));
				for (int i1 = jsonArray.length() - 1; i1 >= 0; i1--) {
					JSONObject jsonObject = jsonArray.getJSONObject(i1);
					String tripId = MelrodexUtils.jsonStringOrNull(jsonObject, "trip_id");
					if (this.tripId != null && this.tripId.equals(tripId)) {
						jsonObject.put("expense_filed", true);
						jsonArray.put(i1, jsonObject);
						break;
					}
				}
				locationPref.edit().putString("pref_rt_trip_logs", jsonArray.toString()).commit();
			} catch (JSONException e) {
			}

			setResult(Activity.RESULT_OK, i);
			finish();
		}catch (JSONException e){
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onDataLoaded(Object result) {
		try {
			// The result is a JSON array of cities; each becomes a CityModel, and one whose name
			// equals locationAddress, ignoring case, is selected at once.
			JSONArray cities = new JSONArray( result.toString() );
			List<CityModel> list = new ArrayList<>();
			boolean isCityFound = false;
			for (int i = 0; i < cities.length(); i++) {
				try {
					JSONObject object = cities.getJSONObject(i);
					CityModel model = new CityModel();
					model.setCityId(object.getString("id"));
					model.setCityName(CityModel.getCityName(object));
					model.setValue(object.toString());
					list.add(model);

					if (model.getCityName().equalsIgnoreCase(locationAddress)) {
						cityField.setText( model.getCityName() );
						isCityFound = true;
						onCitySelected( model );
					}
				} catch (JSONException e) {
				}
			}

			// With no match the next word of the address is queried and removed, so the chain
			// stops when the words run out; for parts [Near, Central, Station], Near is tried,
			// then Central, then Station.
			if (!isCityFound && addressParts.size() > 0) {
				locationAddress = addressParts.get(0);
				lookupAddress( locationAddress );
				addressParts.remove(0);
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public void onCurrencyUpdated() {
		// Re-checks the SMS currency without selecting it, so a user change away from the detected
		// currency can show a dialog and disable the done item.
		validateCurrencyFromSms(false);
	}

	@Override
	public void setExpenseTypeAndRefresh(ExpenseType expenseType, boolean isManual) {
		if (!fromTrip){
			MelrodexUtils.logCrashlyticsEvent(Log.DEBUG, "trip intent", "expense type selected listener: "+ expenseType.getName(),this);
		}

		//select the default wallet for the expense type
		if (walletId==null) {
			WalletModel tempWalletModel = WalletModel.defaultWalletModelForExpenseType( expenseType.getOrgDefaultWallet(), wallets );
			if ( tempWalletModel!=null ) {
				transaction.setWalletModel( tempWalletModel );
				((TextView)walletInput).setText( tempWalletModel.getWallet_name() );
			}
		}

		// The type is applied, then its txn_type extra fields are laid out, then its config, so
		// the field states and currency layout below see the new type.
		applyExpenseType(expenseType);
		if ( extraFieldsByType != null ) {
			ArrayList<ExtraFieldModel> extraFields = extraFieldsByType.get("txn_type");
			populateFieldLayout(R.id.ll_ef_txn, "txn_type", expenseType.getId(), extraFields, isManual);
		}
		applyExpenseTypeConfig(expenseType);

		updateFieldStates();
		updateCurrencyLayoutVisibility();

		if (supportsAutoMileage()) {
			// Auto mileage types show a three-way choice: manual entry with a receipt, GPS
			// tracking on the map, or the route tracker.
			if (expenseType.isAutoMileage()) {
				final RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radio_group_mileage);
				radioGroup.setVisibility(View.VISIBLE);
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.radio_manual) {
							( (TextView)findViewById(R.id.text_bills_label) ).setText( getString(R.string.hint_expense_receipt) );
							findViewById(R.id.fl_bills).setVisibility(View.VISIBLE);
							findViewById(R.id.fl_map).setVisibility(View.GONE);
						} else if (checkedId == R.id.radio_gps) {
							( (TextView)findViewById(R.id.text_bills_label) ).setText( getString(R.string.hint_mileage_tracker) );
							findViewById(R.id.fl_bills).setVisibility(View.GONE);
							findViewById(R.id.fl_map).setVisibility(View.VISIBLE);

							FragmentManager fragMan = getSupportFragmentManager();
							MapFragment mapFragment = (MapFragment) fragMan.findFragmentByTag("map");
							if (mapFragment == null) {
								try {
									mapFragment = com.melrodex.android.v2.fragments.MapFragment.newInstance();
									FragmentTransaction fragTransaction = fragMan.beginTransaction();
									fragTransaction.add(R.id.fl_map, mapFragment, "map");
									fragTransaction.commit();
								} catch (Exception e) {}
							}
						} else {
							// The route tracker opens only when the stored trip-stopped flag is
							// true, where a missing flag counts as stopped; otherwise a running
							// trip blocks it with a message.
							SharedPreferences preferences = getSharedPreferences("pref_location_service", Context.MODE_PRIVATE);

							if (preferences.getBoolean("pref_key_is_trip_stop", true)) {
								AppLogger.getInstance(AddExpenseActivity.this).logWithTag(MelrodexUtils.intentExtrasToString(getIntent()), AppLogger.LogLevel.INFO, "AddExpAct-setExp-radioCheck");
								Intent intent = new Intent(AddExpenseActivity.this, SelfAutoMileageActivity.class);
								intent.putExtra("expense_type_id", transaction.getExpenseType().getId());
								intent.putExtra("config", transaction.getExpenseType().getSelfAutoMileageConfig());
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivityForResult(intent, 12);
							} else {
								Toast.makeText(AddExpenseActivity.this, "AutoMileage Trip is already in progress. Please stop it first.", Toast.LENGTH_LONG).show();
							}
						}
						invalidateOptionsMenu();
					}
				});
				RadioButton radioButton = null;
				// setChecked calls the listener above when the selection changes, so the bill or
				// map area follows the initial choice: manual for manual mode or trips, GPS
				// otherwise.
				if (isManualMode || fromTrip) {
					radioButton = (RadioButton)findViewById(R.id.radio_manual);
				} else {
					radioButton = (RadioButton)findViewById(R.id.radio_gps);
				}
				radioButton.setChecked(true);
			} else {
				// Types without auto mileage hide the choice, force manual and remove any map
				// fragment.
				findViewById(R.id.radio_group_mileage).setVisibility(View.GONE);
				( (RadioButton)findViewById(R.id.radio_manual) ).setChecked(true);
				FragmentManager fragMan = getSupportFragmentManager();
				MapFragment mapFragment = (MapFragment) fragMan.findFragmentByTag("map");
				if (mapFragment != null) {
					FragmentTransaction fragTransaction = fragMan.beginTransaction();
					fragTransaction.remove(mapFragment);
					fragTransaction.commit();
				}
				invalidateOptionsMenu();
			}
		}

		// Unchecking before hiding keeps a hidden multi-day box from staying selected.
		if ( expenseType.isMultiday() ) {
			multiDayCheckBox.setVisibility(View.VISIBLE);
		} else {
			multiDayCheckBox.setChecked(false);
			multiDayCheckBox.setVisibility(View.GONE);
		}
		AppLogger.getInstance(this).logWithTag(MelrodexUtils.intentExtrasToString(getIntent()), AppLogger.LogLevel.INFO, "AddExpAct-setExp-out");

		// Opens the route tracker once per self auto mileage selection, clearing isCategoryEnabled
		// after launching.
		if (isCategoryEnabled && expenseType.isSelfAutoMileage()) {
			SharedPreferences preferences = getSharedPreferences("pref_location_service", Context.MODE_PRIVATE);

			if (preferences.getBoolean("pref_key_is_trip_stop", true)) {
				AppLogger.getInstance(this).logWithTag("RouteTracker redirect: expTypeSelect," + MelrodexUtils.intentExtrasToString(getIntent()) + ",isCategoryEnabled=" + isCategoryEnabled + "," + preferences.getBoolean("pref_key_is_trip_stop", true),
						AppLogger.LogLevel.INFO, "AddExpAct-setExp");
				Intent intent = new Intent(this, SelfAutoMileageActivity.class);
				intent.putExtra("expense_type_id", transaction.getExpenseType().getId());
				intent.putExtra("config", transaction.getExpenseType().getSelfAutoMileageConfig());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 12);
				isCategoryEnabled = false;
			} else {
				Toast.makeText(this, "AutoMileage Trip is already in progress. Please stop it first.", Toast.LENGTH_LONG).show();
			}

			invalidateOptionsMenu();
		}

		emptyHook();

		// Choosing any other type re-arms isCategoryEnabled, so returning to a self auto mileage type
		// launches the tracker again.
		if ( !expenseType.isSelfAutoMileage() ) isCategoryEnabled = true;
	}

	public boolean isMileageSupported() {
		return true;
	}

	public void downloadBillFile(final String url) {
		// billDownloaded stays false until the worker finishes, and every outcome, success or
		// failure, sets it back to true.
		billDownloaded = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!url.contains("http://") && !url.contains("https://")) {
						final BillModel model = new BillModel();
						model.setUrl(url);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									bills.clear();
									bills.add(model);
									updateAttachmentViews();
									billDownloaded = true;
								} catch (Exception e1) {}
							}
						});

						return;
					}

					// Remote files are decoded as a bitmap and saved as a JPEG at quality 100 in a
					// temp path that then becomes the only bill; a stream that does not decode
					// fails during compress and lands in the generic branch below.
					InputStream input = new URL(url).openStream();
					Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(input);
					} finally {
						input.close();
					}
					String path = MelrodexUtils.createTempImagePath(AddExpenseActivity.this, "screenshot", ".jpg");
					File file = new File(path);
					OutputStream output = new FileOutputStream(file);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
						output.flush();
					} finally {
						output.close();
					}

					final BillModel model = new BillModel();
					model.setUrl(path);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								bills.clear();
								bills.add(model);
								attachmentAdapter.notifyDataSetChanged();
								updateAttachmentViews();
								billDownloaded = true;
							} catch (Exception e1) {}
						}
					});
				} catch (final IOException e) {
					billDownloaded = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (e.getMessage() != null) {
								try {
									Toast.makeText(AddExpenseActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
								} catch (Exception e1) {
								}
							}
						}
					});
				} catch (Exception e) {
					billDownloaded = true;
					AppLogger.getInstance(AddExpenseActivity.this).logWithTag("downloadBillFileException(" + url + ")--" + MelrodexUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, "AddExpenseActivity");
				}
			}
		}).start();
	}

	@Override
	public void onTripResponse(Object result) {
		ApiResponse apiResponse = (ApiResponse)result;
		String response = apiResponse.getResponseBody();
		JSONObject tripData = null;
		try {
			// A body that is not JSON leaves tripData null; the layout is still reset below but no
			// values are applied.
			tripData = new JSONObject( response );
		} catch (JSONException e) {
		}
		// The trip is over, so the form returns to receipt mode with the mileage choice and map
		// removed.
		findViewById(R.id.fl_bills).setVisibility(View.VISIBLE);
		findViewById(R.id.radio_group_mileage).setVisibility(View.GONE);
		findViewById(R.id.fl_map).setVisibility(View.GONE);
		FragmentManager fragMan = getSupportFragmentManager();
		MapFragment mapFragment = (MapFragment) fragMan.findFragmentByTag("map");
		if (mapFragment != null) {
			FragmentTransaction fragTransaction = fragMan.beginTransaction();
			fragTransaction.remove(mapFragment);
			fragTransaction.commit();
		}
		invalidateOptionsMenu();
		// Trip values are applied only when the type has an auto mileage config, and the type
		// picker is then disabled so the values stay tied to that type.
		if (transaction.getExpenseType().getAutoMileageConfig() != null && tripData != null) {
			expenseTypeLayout.setEnabled(false);
			applyTripValues(transaction.getExpenseType().getAutoMileageConfig(), tripData);
		}
	}

	@Override
	public void handleAutoResponse(Object result) {
		// expenseAllowed also acts as the submit lock; while it is false nothing is sent.
		if (!expenseAllowed) {
			AppLogger.getInstance(this).log("called: callAddExpenseNetwork --> expenseAllowed return called", AppLogger.LogLevel.INFO, this);
			return;
		}

		// Flips expenseAllowed to false and re-enables it 3000 ms later, so a second tap within 3
		// s is dropped by the check above.
		toggleExpenseAllowed();

		mainHandler.postDelayed(expenseTimeoutTask, 3000);

		// The result is the array of extra field values collected from the form.
		String[] efValues = (String[])result;
		ArrayList<String> billUrls = new ArrayList<>();
		// Only bills not yet synced have their URLs sent; uploaded ones are already on the server.
		if (bills.size() > 0) {
			for (int i = 0; i < bills.size(); i++) {
				BillModel bill = bills.get(i);
				if (!bill.isSync()) {
					billUrls.add(bill.getUrl());
				}
			}
		}

		if (NetworkUtil.isConnected(this)) {
			if (getIntent().hasExtra("draftModel") || getIntent().hasExtra("draftId")) {
				// The expense type is cleared before the draft request, which receives the draft
				// id, source and request code.
				transaction.setExpenseType(null);

				new DraftTransactionLoader(this, getIntent().getStringExtra("draftId"), transaction, billUrls, efValues, getIntent().getStringExtra("source"), requestCode);
			} else {
				//get shared expenses
				if ( getIntent().hasExtra("shared_expenses") ) {
					new AddExpenseNetwork(this, transaction, reportId, billUrls, efValues, 39, getIntent().getStringExtra("shared_expenses"));
				}

				//check if expense added from message
				if ( !getIntent().hasExtra("autoExpense")) {

					// ocr_lite submits log an analytics event and then take the normal paths
					// below.
					if(getIntent().hasExtra("ocr_lite"))
					{
						Bundle bundle = new Bundle();
						MelrodexApplication.analytics.logEvent("OCR_lite_add_exp_clicked", bundle);
					}
					//check if the wallet amount, currency and expense type have been pre-set by intent
					if (hasPresetAmount) {
						new AddExpenseNetwork(this, transaction, reportId, billUrls, efValues, 39, hasPresetAmount, presetCategoryId);
					//check if it's a company card
					} else if (isCompanyCard) {
						new AddExpenseNetwork(this, transaction, reportId, billUrls, efValues, 39, getSharedUsersJson());
					//default condition
					} else {
						new AddExpenseNetwork(this, transaction, reportId, billUrls, efValues, 39);

					}
				//handle expense added from message
				} else {
					SMSParseDataModel model = getIntent().getParcelableExtra("model");
					// The SMS source id is built as customer id, bank name and message time joined
					// by underscores.
					final String source = this.customerId+"_"+model.getBankName()+"_"+model.getTime();
					new AddExpenseNetwork(this, transaction, reportId, billUrls, efValues, 39,
							"sms", source);

				}
			}
		} else showSnackbarWithAction( payeeInput, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG,
				R.color.error_color, R.string.hint_settings );
	}

	protected void lookupAddress(String address) {
		// City matches for the query come back through onDataLoaded.
		new CityTypeaheadLoader(this, address, false, modeClone);
	}

	public boolean validateCurrencyFromSms(boolean setToMatched){
		boolean isCurrencyValid = true;
		// Only SMS-created expenses are checked; every other expense returns true.
		if (getIntent().hasExtra("autoExpense")) {
			// A missing isDefaultValuesSet extra counts as true.
			boolean isDefaultValueSet = getIntent().getBooleanExtra("isDefaultValuesSet", true);

			// The code nil marks an SMS with no detected currency: the user is told to pick one
			// and the done item stays enabled.
			if(transaction.getCurrency_alpha_code().equalsIgnoreCase("nil")){
				Toast.makeText(AddExpenseActivity.this, "No currency could be detected from your SMS. Please fill it manually.", Toast.LENGTH_SHORT).show();
				doneItem.setEnabled(true);
				return true;
			}

			boolean isCurrencyMatch = false;
			// The detected code is compared with every organisation currency's alpha code,
			// ignoring case.
			for (int i = 0; i < currencies.size(); i++) {
				if (currencies.get(i).getAlphaCode().equalsIgnoreCase(transaction.getCurrency_alpha_code())) {
					isCurrencyMatch = true;
					break;
				}
			}

			// An unsupported detected currency shows dialog -1 and returns false, yet leaves the
			// done item enabled.
			if (isCurrencyMatch == false) {
				new ActionDialog(AddExpenseActivity.this, -1, "The currency " + transaction.getCurrency_alpha_code() + ", is not supported by your organization. Please change the currency type and amount accordingly");
				if(doneItem != null)
				doneItem.setEnabled(true);
				return false;
			}

			if(doneItem != null)
			doneItem.setEnabled(true);

			if(!isDefaultValueSet) {
				// With setToMatched the matching currency is selected and shown; otherwise a
				// selection that differs from the detected code shows dialog -2, disables done and
				// returns false.
				if (setToMatched) {
					for (int j = 0; j < currencies.size(); j++) {
						if (currencies.get(j).getAlphaCode().equalsIgnoreCase(transaction.getCurrency_alpha_code())) {
							transaction.setCurrencyModel(currencies.get(j));
							currencyPickerInput.setText(transaction.getCurrencyModel().getCurrencyText());
							return isCurrencyValid;
						}
					}
				} else {
					if (!transaction.getCurrencyModel().getAlphaCode().equalsIgnoreCase(transaction.getCurrency_alpha_code())) {
						new ActionDialog(AddExpenseActivity.this, -2, "We found " + transaction.getCurrency_alpha_code() + " as currency from your SMS but you have selected " + transaction.getCurrencyModel().getAlphaCode() + ". Please change currency type and amount accordingly.");
						doneItem.setEnabled(false);
						isCurrencyValid = false;
					}
				}
			} else {
				// When the card's default values were applied, a selected currency that differs
				// from the detected one shows dialog -3, disables done and makes the result false.
				if (!transaction.getCurrencyModel().getAlphaCode().equalsIgnoreCase(transaction.getCurrency_alpha_code())) {
					new ActionDialog(AddExpenseActivity.this, -3, "we found " + transaction.getCurrency_alpha_code() + " as currency from your SMS but you have saved " + transaction.getCurrencyModel().getAlphaCode() + " as your default currency for this card. Please change currency type and amount accordingly.");
					if(isCurrencyMatch) {
						doneItem.setEnabled(false);
						isCurrencyValid = false;
					}
					else {
						doneItem.setEnabled(true);
					}
				}
			}
		}
		return isCurrencyValid;
	}

	public boolean supportsAutoMileage(){
		return true;
	}


	@Override
	public void onDraftLoaded(DraftModel result) {
		// The loaded draft is put on the intent and loadIntentData runs again with the saved
		// state, going through the draft setup; the done item is shown unless the draft status is
		// P.
		getIntent().putExtra("draftModel", result);
		loadIntentData(savedState);
		if(!result.getStatus().equalsIgnoreCase("P")) {
			doneItem.setVisible(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, final int resultCode, final Intent extras) {
		AppLogger.getInstance(this).log("called: onActResult-->\nreqCode="+requestCode+",res_code="+resultCode, AppLogger.LogLevel.INFO, this);
		switch (requestCode) {
			// Request 12 is the route tracker, started from the dashboard redirect or an expense
			// type selection.
			case 12:
				switch (resultCode) {
					case Activity.RESULT_OK:
						// A tracker result marks the form as changed so back asks for
						// confirmation, applies the values and re-enables submit.
						dataChanged = true;
						AppLogger.getInstance(this).log("calling finishSelfMileage: onActResult-->\n"+extras.getStringExtra("values"), AppLogger.LogLevel.INFO, this);
						handleSelfAutoResult(extras);
						expenseAllowed = true;
						break;

					case Activity.RESULT_CANCELED:
					// Cancel and result 5 leave the form as it is; result 6 closes the screen, and
					// any other result disables submit.
					case 5:
						break;

					case 6:
						finish();
						break;

					default:
						expenseAllowed=false;
				}
				// Rebuilds the menu so the done item matches expenseAllowed.
				invalidateOptionsMenu();
				break;

		}
		super.onActivityResult(requestCode, resultCode, extras);
	}

	@Override
	public void onBackPressed() {
		// With unsaved tracker data, back opens confirmation dialog 0 instead of leaving.
		if (dataChanged)
			new ActionDialog(this, 0, getString(R.string.message_expense_not_saved), null);
		else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// The title comes from the text for key 20 with Add Expense as fallback; any failure
			// is only logged.
			getSupportActionBar().setTitle( MelrodexUtils.getFlexText("20", "Add Expense") );
		}
		catch (Exception e){
			MelrodexUtils.logCrashlyticsException(e);
		}

		AppLogger.getInstance(this).logWithTag(MelrodexUtils.intentExtrasToString(getIntent()), AppLogger.LogLevel.INFO, "AddExpAct-onCreate");

		// The handler is bound to the main looper, so the re-enable task runs on the UI thread.
		mainHandler = new Handler(getMainLooper());

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_cash_expense, menu);
		// doneItem and deleteDraftMenuItem are null until the menu is first built, which is why
		// the delayed draft callbacks check them before use.
		doneItem = menu.findItem(R.id.action_done);
		deleteDraftMenuItem = menu.findItem(R.id.action_delete_draft);
		MenuItem copyItem = menu.findItem(R.id.action_rt_copy);
		// The done item mirrors expenseAllowed and is hidden when the bills area is not shown. The copy
		// item appears only for self auto mileage types.
		doneItem.setEnabled(expenseAllowed);

		// The done item is hidden while the bills container is not visible.
		if(billsContainer != null)
		if ( billsContainer.getVisibility()!=View.VISIBLE ) doneItem.setVisible(false);
		if (transaction != null && transaction.getExpenseType() != null ) {
			if (transaction.getExpenseType().isSelfAutoMileage()) {
				copyItem.setVisible(true);
			} else {
				copyItem.setVisible(false);
			}
		}
		return true;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Removes the pending re-enable task after the base teardown.
		cancelExpenseTimeout();
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls read the new extras, which handleSelfAutoResult
		// and the menu checks depend on.
		setIntent(intent);

		try {
			// An intent without selfAuto stops the running map trip by clicking the fragment's
			// stop button; a missing fragment throws and is ignored.
			if (!intent.getBooleanExtra("selfAuto", false)) {
					FragmentManager fragMan = getSupportFragmentManager();
					MapFragment mapFragment = (MapFragment) fragMan.findFragmentByTag("map");
				mapFragment.stopButton.performClick();
			} else {
				if (intent.hasExtra("values")) {
					try {
						AppLogger.getInstance(this).log("calling finishSelfMileage: onNewIntent-->\n"+intent.getStringExtra("values"), AppLogger.LogLevel.INFO, this);
					}
					catch (Exception e){}
					// Unlike onActivityResult, this path applies the values without setting
					// dataChanged or expenseAllowed.
					handleSelfAutoResult(intent);
				}
			}
		} catch (Exception e) {}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.action_rt_copy:
				// Copies the auto mileage config values into the form; this item is shown only for
				// self auto mileage types.
				applyAutoMileageConfig();
				break;

			case R.id.action_delete_draft:
				// Starts the draft delete request for draftModelId with code 12.
				new DraftDetailLoader(this, draftModelId, 12);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedState){
		 // Restores the route tracker flag, treating a missing value as true so the tracker may
		 // open again.
		 isCategoryEnabled = savedState.getBoolean("openSelfAuto", true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiUtils.ignore( getClass().getSimpleName() );
	}

	@Override
	public void onStart() {
		super.onStart();
		// The address receiver is registered only while the screen is started, so addresses
		// broadcast while it is stopped are missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("com.melrodex.android.employee.location.message_location_address_sms"));
		AppLogger.getInstance(this).log("onStart AddExpenseActivity", AppLogger.LogLevel.INFO, this);
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
		AppLogger.getInstance(this).log("onStop AddExpenseActivity", AppLogger.LogLevel.INFO, this);
	}


	protected void setupDraftAndExtras(Bundle savedInstanceState) {
		if (getIntent().hasExtra("draftModel")) {
			DraftModelNew draftModel = getIntent().getParcelableExtra("draftModel");
			// The delete item is shown after 1.5 s, by which time the menu is normally built.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(deleteDraftMenuItem != null)
					deleteDraftMenuItem.setVisible(true);
				}
			}, 1500);
			JSONObject statusJson = new JSONObject();
			try {
				// The draft status is a JSON object whose id decides the mode: 0 or 1 keep the
				// form editable, any other id makes it read-only, and 2 also hides done after 1 s
				// and shows the banner.
				statusJson = new JSONObject(draftModel.getStatus());
				if(statusJson.getString("id").equalsIgnoreCase("2"))
				{
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(doneItem!=null) {
								doneItem.setVisible(false);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									invalidateOptionsMenu();
								}
							}
						}
					}, 1000);
				}

				if(statusJson.getString("id").equalsIgnoreCase("0") || statusJson.getString("id").equalsIgnoreCase("1"))
				{
					editable = true;
				}
				else
				{
					editable = false;
				}

				if(statusJson.getString("id").equalsIgnoreCase("2")){

					findViewById(R.id.rl_draft_banner).setVisibility(View.VISIBLE);
					// Leaving the draft banner makes the form editable and removes the draft
					// extras, so checks such as canEditExpense and handleAutoResponse now treat it
					// as a new expense; the last bill is fetched again.
					findViewById(R.id.btn_stop_smart_scan).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							editable = true;
							invalidateOptionsMenu();
							updateTripControls();
							updateFragmentEditState(null);
							updateFieldStates();
							doneItem.setVisible(true);
							findViewById(R.id.rl_draft_banner).setVisibility(View.GONE);
							getIntent().removeExtra("draftModel");
							getIntent().removeExtra("draftId");
							if(bills.size() > 0)
							{
								downloadBillFile(bills.get(bills.size()-1).getUrl());
							}
							Toast.makeText(AddExpenseActivity.this, "Now you can edit expense", Toast.LENGTH_SHORT).show();
						}
					});
				}
				else {
					findViewById(R.id.rl_draft_banner).setVisibility(View.GONE);
				}
			}catch (JSONException e){

			}
			// Stored for the delete-draft menu item.
			draftModelId = draftModel.getDraftId();
		}
		else
		{
			// Any non-draft expense starts editable.
			editable = true;
		}

		// An explicit wallet_id extra takes priority over a wallet named by the draft.
		if (getIntent().hasExtra("wallet_id")) {
			walletId = getIntent().getStringExtra("wallet_id");
		} else if (getIntent().hasExtra("draftModel") && transaction.getWallet() != null) {
			// the wallet the draft names stays, as a preset one does: the expense type's default replaces neither
			WalletModel named = WalletModel.getWalletModel(transaction.getWallet(), new ArrayList<WalletModel>());
			if (named != null) walletId = named.getWallet_id();
		}

		if (getIntent().hasExtra("reportId")) {
			reportId = getIntent().getStringExtra("reportId");
		}

		if ( getIntent().hasExtra("events")  ) {
			eventsModel = getIntent().getParcelableExtra("events");
		}

		// The type present at setup becomes the reference for onExpenseTypeChanged.
		if(getIntent().hasExtra("autoExpense")){
			selectedExpenseType = transaction.getExpenseType();
		}

		if (getIntent().hasExtra("ef")) {
			// Only the second element of the ef array is stored as the extra field JSON; a shorter
			// array throws here.
			String array[] = getIntent().getStringArrayExtra("ef");
			transaction.setExtra_field(array[1]);
		}

		prepareReport();

		// Type and event defaults apply only on a fresh start, not after recreation.
		if (savedInstanceState == null) {
			if (getIntent().hasExtra("trip")) {
				SharedPreferences preferences = getSharedPreferences("pref_location_service", Context.MODE_PRIVATE);
				// fromTrip takes the trip-stopped flag, defaulting to true; the type is set from
				// the stored expense_type_id, or the first auto mileage type, only when that flag
				// is false.
				fromTrip = preferences.getBoolean("pref_key_is_trip_stop", true);
				String expenseId = preferences.getString("expense_type_id", null);
				MelrodexUtils.logCrashlyticsEvent(Log.DEBUG, "trip intent", "expense id : "+ expenseId,this);
				if (!fromTrip) {
					if(expenseId != null && !expenseId.isEmpty()){
						try{
							// getExpensePosition gives the index in expenseTypes; a bad or missing
							// index throws and is logged, leaving the type unchanged.
							transaction.setExpenseType(expenseTypes.get(ExpenseType.getExpensePosition(expenseId, expenseTypes)));
						}catch (Exception e){
							MelrodexUtils.logCrashlyticsEvent(Log.ERROR, logTag, "trip expense could not find expense id based expense type.",this);
							MelrodexUtils.logCrashlyticsException(e);
						}
					}
					else
					for (int i = 0; i < expenseTypes.size(); i++) {

						if (expenseTypes.get(i).isAutoMileage()) {

							transaction.setExpenseType(expenseTypes.get(i));
							break;
						}
					}
				}
			}

			else if(getIntent().hasExtra("selfAutoRedirect")){
				// A route tracker redirect restores the expense type stored by the tracker in its
				// own preferences.
				SharedPreferences preferences = getSharedPreferences("pref_self_auto_mileage", Context.MODE_PRIVATE);
				String expenseId = preferences.getString("expense_type_id", null);
				if(expenseId != null && !expenseId.isEmpty()){
					try{
						transaction.setExpenseType(expenseTypes.get(ExpenseType.getExpensePosition(expenseId, expenseTypes)));
					}catch (Exception e){
						MelrodexUtils.logCrashlyticsEvent(Log.ERROR, logTag, "trip expense could not find expense id based expense type.",this);
						MelrodexUtils.logCrashlyticsException(e);
					}
				}
			}


			if ( eventsModel != null ) {
				// Event details prefill the payee and description, with null values becoming empty
				// text.
				payeeInput.setText(eventsModel.getEventName() == null ? "" : eventsModel.getEventName());
				descriptionInput.setText(eventsModel.getDescrption() != null ? eventsModel.getDescrption() : "");
			}
		}

		populateFields();
		updateTripControls();
		// Fragment edit states are applied 500 ms later, after populateFields has added the
		// fragments.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				updateFragmentEditState(null);
			}
		}, 500);

		// The mandatory-field watchers are attached after 3 s, later than the delayed fills above,
		// and a failure to attach them is logged.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try{
					amountInput.addTextChangedListener(new AmountTextWatcher(AddExpenseActivity.this, amountLayout, true));
					payeeInput.addTextChangedListener(new ExpenseTextWatcher(AddExpenseActivity.this, merchantLayout));
					currencyPickerInput.addTextChangedListener(new ExpenseTextWatcher(AddExpenseActivity.this, currencyLayout));
					walletInput.addTextChangedListener(new ExpenseTextWatcher(AddExpenseActivity.this, walletLayout));
				}catch (Exception e){
					MelrodexUtils.logCrashlyticsEvent(Log.ERROR, logTag, "could not attach mandatory text watcher",AddExpenseActivity.this);
					MelrodexUtils.logCrashlyticsException(e);
				}
			}
		}, 3000);
	}


	public void applySelfAutoValues(String values){
		try {
			// The values JSON is mapped through the expense type's self auto mileage config; bad
			// JSON or a missing type is logged as critical and applies nothing.
			JSONObject tripData = new JSONObject(values);
			applyTripValues(new JSONObject(transaction.getExpenseType().getSelfAutoMileageConfig()), tripData);

			AppLogger.getInstance(this).flush();

		} catch (JSONException err) {
			AppLogger.getInstance(this).log("selfAutoMileageDoneException-->"+values, AppLogger.LogLevel.CRITICAL, this);

		}catch (NullPointerException err) {
			AppLogger.getInstance(this).log("selfAutoMileageDoneException-->"+values+",\n"+err.getMessage(), AppLogger.LogLevel.CRITICAL, this);
		}
	}

	protected void toggleExpenseAllowed() {
		AppLogger.getInstance(this).log("called: setExpenseAllowedCheck start -->\nexpenseAllowed -> " + expenseAllowed, AppLogger.LogLevel.INFO, this);
		// Flips expenseAllowed rather than setting it, so calls must come in pairs to get back to the
		// starting state.
		expenseAllowed = !expenseAllowed;
		// Rebuilding the menu makes the done item reflect the new value.
		invalidateOptionsMenu();
		AppLogger.getInstance(this).log("called: setExpenseAllowedCheck end -->\nexpenseAllowed -> " + expenseAllowed, AppLogger.LogLevel.INFO, this);
	}


	protected void restoreExtraFields(){
		// Runs 500 ms later, after the fragments are added, and only when the transaction holds
		// extra field values; every fragment restores from the same JSON.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (transaction.getExtra_field() != null) {
					ExtraFieldsFragment efFragment = ((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type"));
					if ( efFragment != null ) efFragment.restoreFieldValues(transaction.getExtra_field());
					efFragment = ((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("expression"));
					if ( efFragment != null ) efFragment.restoreFieldValues(transaction.getExtra_field());

					// For category and city, the views for the stored category id or city are
					// added first, so the values restored next have fields to fill.
					efFragment = ((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category"));
					if ( efFragment != null ) {
						String categoryId = transaction.getCategoryId(AddExpenseActivity.this);
						if (categoryId != null) {
							if (extraFieldsByType != null) {
								ArrayList<ExtraFieldModel> extraFields = extraFieldsByType.get("category");
								addExtraFieldViews(R.id.ll_ef_category, "category", categoryId, extraFields);
							}
						}
						efFragment.restoreFieldValues(transaction.getExtra_field());
					}

					efFragment = ((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("city"));
					if ( efFragment != null ) {
						String city = transaction.getCity();
						if (city != null) {
							if (extraFieldsByType != null) {
								ArrayList<ExtraFieldModel> extraFields = extraFieldsByType.get("city");
								addExtraFieldViews(R.id.ll_ef_city, "city", city, extraFields);
							}
						}
						efFragment.restoreFieldValues(transaction.getExtra_field());
					}

					efFragment = ((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra"));
					if ( efFragment != null ) efFragment.restoreFieldValues(transaction.getExtra_field());

					// Reapplies edit states to the freshly restored fields.
					updateFragmentEditState(null);
				}
			}
		}, 500);
	}

	@Override
	public void applyTripValues(JSONObject config, JSONObject values) {
		// The raw values are kept for the saved instance state.
		autoMileageValues = values.toString();
		AppLogger.getInstance(this).log("RouteTracker Config:" + config.toString(), AppLogger.LogLevel.INFO, this);
		AppLogger.getInstance(this).log("Values :" + values.toString(), AppLogger.LogLevel.INFO, this);

		// Each config key names a trip value, matched ignoring case; unknown keys are skipped, and
		// a key's object may hold a path, naming a form field, or an extra_field_id.
		Iterator<String> it = config.keys();
		while (it.hasNext()) {
			String key = it.next();
			JSONObject property = MelrodexUtils.jsonObjectOrNull(config, key);
			String fieldId = null, field_value = null;
			// Distance from trip_distance goes to the same field id in both the txn_type and extra
			// fragments.
			if (key.equalsIgnoreCase("Distance")) {
				fieldId = MelrodexUtils.jsonStringOrNull(property, "extra_field_id");
				field_value = MelrodexUtils.jsonStringOrNull(values, "trip_distance");
				setFragmentField((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type"), fieldId, field_value);
				setFragmentField((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra"), fieldId, field_value);
			} else if (key.equalsIgnoreCase("Bill Url")) {
				String path = MelrodexUtils.jsonStringOrNull(property, "path");
				// With a path the trip_url is downloaded as the bill; otherwise it is written into
				// the txn_type fragment as a one-entry JSON object keyed by the field id.
				if (path != null) {
					String billUrl;
					billUrl = MelrodexUtils.jsonStringOrNull(values, "trip_url");
					downloadBillFile(billUrl);
				} else {
					fieldId = MelrodexUtils.jsonStringOrNull(property, "extra_field_id");
					field_value = MelrodexUtils.jsonStringOrNull(values, "trip_url");
					ExtraFieldsFragment efFragment = ((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type"));
					JSONObject selfAutoMileage = new JSONObject();
					try {
						selfAutoMileage.put(fieldId, field_value);
						efFragment.restoreFieldValues(selfAutoMileage.toString());
					} catch (JSONException e) {
					}
				}
			}else if(key.equalsIgnoreCase("Start Time")){
				String path = MelrodexUtils.jsonStringOrNull(property, "path");
				String timeField = MelrodexUtils.jsonStringOrNull(values, "start_time");
				try {
					if (path != null) {
						// A txn_date path sets the transaction time and locks the date field,
						// unless the value is empty or "0"; without a path the millis are
						// formatted into the extra field, and parse errors are dropped.
						if (path.equalsIgnoreCase("txn_date") ) {
							if(!timeField.isEmpty() && !timeField.equals("0")) {
								transaction.setTimestamp(timeField);
								dateInputLayout.setEnabled(false);
								try{
									setTransactionDate();
								}catch (Exception e){
								}
							}
						}
					} else {
						fieldId = MelrodexUtils.jsonStringOrNull(property, "extra_field_id");
						field_value = MelrodexUtils.formatDateTime(Long.valueOf(timeField), null);
						setFragmentField((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type"), fieldId, field_value);
						setFragmentField((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra"), fieldId, field_value);
					}
				} catch (Exception e) {
				}
			}else if(key.equalsIgnoreCase("End Time")){
				String path = MelrodexUtils.jsonStringOrNull(property, "path");
				String timeField = MelrodexUtils.jsonStringOrNull(values, "stop_time");
				try {
					if (path != null) {
						if (path.equalsIgnoreCase("txn_date")) {
							if(!timeField.isEmpty() && !timeField.equals("0")) {
								transaction.setTimestamp(timeField);
								dateInputLayout.setEnabled(false);
								try{
									setTransactionDate();
								}catch (Exception e){
								}
							}
						}
					} else {
						fieldId = MelrodexUtils.jsonStringOrNull(property, "extra_field_id");
						field_value = MelrodexUtils.formatDateTime(Long.valueOf(timeField), null);
						setFragmentField((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type"), fieldId, field_value);
						setFragmentField((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra"), fieldId, field_value);
					}
				} catch (Exception e) {
				}
			}else if(key.equalsIgnoreCase("Start Location")){
				String path = MelrodexUtils.jsonStringOrNull(property, "path");
				String locationValue = null;
				if (path != null) {
					locationValue = MelrodexUtils.jsonStringOrNull(values, "start_position");
					// A location mapped to merchant_name or description fills and locks that
					// input; any other path is ignored.
					if(path.equalsIgnoreCase("merchant_name")){
						payeeInput.setText(locationValue);
						payeeInput.setEnabled(false);
					} else if(path.equalsIgnoreCase("description")){
						descriptionInput.setText(locationValue);
						descriptionInput.setEnabled(false);
					}
				} else {
					fieldId = MelrodexUtils.jsonStringOrNull(property, "extra_field_id");
					field_value = MelrodexUtils.jsonStringOrNull(values, "start_position");
					ExtraFieldsFragment ftd = ((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type"));
					setFragmentField(ftd, fieldId, field_value);
					ftd = ((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra"));
					setFragmentField(ftd, fieldId, field_value);
				}
			}else if(key.equalsIgnoreCase("Trip Id")){
				// The trip id is written to the configured field in both fragments.
				String tripId = MelrodexUtils.jsonStringOrNull(values,"trip_id");
				fieldId = MelrodexUtils.jsonStringOrNull(property, "extra_field_id");
				ExtraFieldsFragment ftd = ((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type"));
				setFragmentField(ftd, fieldId, tripId);
				ftd = ((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra"));
				setFragmentField(ftd, fieldId, tripId);
			}else if(key.equalsIgnoreCase("End Location")){
				String path = MelrodexUtils.jsonStringOrNull(property, "path");
				String locationValue = null;
				if (path != null) {
					locationValue = MelrodexUtils.jsonStringOrNull(values, "stop_position");
					if(path.equalsIgnoreCase("merchant_name")){
						payeeInput.setText(locationValue);
						payeeInput.setEnabled(false);
					} else if(path.equalsIgnoreCase("description")){
						descriptionInput.setText(locationValue);
						descriptionInput.setEnabled(false);
					}
				} else {
					fieldId = MelrodexUtils.jsonStringOrNull(property, "extra_field_id");
					field_value = MelrodexUtils.jsonStringOrNull(values, "stop_position");
					ExtraFieldsFragment ftd = ((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type"));
					setFragmentField(ftd, fieldId, field_value);
					ftd = ((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra"));
					setFragmentField(ftd, fieldId, field_value);
				}
			}
		}

		// The trip id is stored on the transaction whenever the values hold one, whether or not
		// the config maps it.
		String tripId = MelrodexUtils.jsonStringOrNull(values,"trip_id");
		if (tripId != null) {
			transaction.setTripId(tripId);
		}
	}

	@Override
	public void setFragmentField(ExtraFieldsFragment fragment, String fieldId, String field_value) {
		// A missing fragment is only logged, and errors from setting the field are ignored, so one
		// bad field does not stop the others.
		if (fragment != null) {
			AppLogger.getInstance(this).log("ft tag -- " + fragment.getTag() + " -- id -- " + fieldId + " -- value -- " + field_value, AppLogger.LogLevel.INFO, this);
			try {
				fragment.setFieldText(fieldId, field_value);
			} catch (Exception e) {
			}
		} else {
			AppLogger.getInstance(this).log("fEf: NULL -- id -- " + fieldId + " -- value -- " + field_value, AppLogger.LogLevel.INFO, this);
		}
	}

	@Override
	protected void updateAttachmentViews() {

		// isMileageSupported always returns true here, so the base attachment views always run.
		if ( isMileageSupported() ) super.updateAttachmentViews();
		else billsContainer.setVisibility(View.GONE);
	}
}
