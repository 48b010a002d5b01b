/*
 * Sends one expense transaction to the transaction endpoint as a multipart request through the
 * shared Volley queue, then reports the outcome to an ItemChangeListener. Each constructor stores
 * its arguments in fields. All but the Service constructor show a progress dialog first, and every
 * constructor calls sendRequest at once, so the request starts during construction. sendRequest
 * uses buildParams to turn the model and those fields into form parameters. Local file paths
 * become "files" parts, while paths starting with "http" go into the list_of_urls parameter.
 * Either callback wraps an ApiResponse in a TransactionHolder, dismisses the dialog and passes the
 * holder with requestCode to the listener.
 */
package app.request;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.category.TransactionHolder;
import app.core.common.logging.AppLogger;
import app.network.MultipartRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

/**
 * The instance serves as its own success and error listener, because sendRequest hands this to
 * MultipartRequest.
 */
public class AddExpenseNetwork implements Response.Listener, Response.ErrorListener {

	/**
	 * Stays null when built from a Service, so both callbacks check it before dismissing.
	 */
	protected ProgressDialog progressDialog;
	private Activity activity;
	/**
	 * Passed back unchanged to onItemChanged so the caller can tell its requests apart.
	 */
	private int requestCode = 0;
	private Application application;
	private ItemChangeListener listener;
	private TransactionModelNew transaction;
	private String report;
	/**
	 * Replaced with a new holder on every callback, so it only ever holds the latest outcome.
	 */
	private TransactionHolder result;
	/**
	 * Must be non-null, because both buildParams and sendRequest iterate it. Entries starting with
	 * "http" are treated as remote URLs and all others as local files.
	 */
	private ArrayList<String> filePaths;
	/**
	 * Starts as null, and auto_scan_receipt_id is sent only when it has a value.
	 */
	private String autoScanReceiptId = null;
	/**
	 * Index 0 is sent as content_type_id and index 1 as extra_information_dict, and index 1 is
	 * also parsed as a JSON object of file arrays. Index 2 is a JSON array of keys into that
	 * object. sendRequest reads index 2 whenever the array is non-null, so a non-null array needs
	 * at least three elements.
	 */
	private String[] extraInfo;
	private String resourceId;
	private String containerType;
	private String onBehalf;
	private String sharedExpense;
	private String sourceName, sourceRefId;
	private boolean daClaim;
	private String daCategoryId;

	/**
	 * The activity must implement ItemChangeListener, or the cast throws ClassCastException before
	 * any request is made.
	 */
	public AddExpenseNetwork(Activity activity, TransactionModelNew transaction, String reportId, ArrayList<String> filePaths, String[] extraInfo, int requestCode) {
		this.activity = activity;
		this.application = activity.getApplication();
		this.listener = (ItemChangeListener) activity;
		this.transaction = transaction;
		this.report = reportId;
		this.filePaths = filePaths;
		this.extraInfo = extraInfo;
		this.requestCode = requestCode;
		// A report id is sent twice: as "report", and as resource_id with container_type "1".
		if (reportId != null) {
			this.resourceId = reportId;
			this.containerType = "1";
		}
		// The indeterminate dialog is shown before the request is queued, so a callback always
		// finds it to dismiss.
		this.progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
		sendRequest();
	}

	/**
	 * Same as the basic constructor, plus a shared-expense value sent under "Shared_expense".
	 */
	public AddExpenseNetwork(Activity activity, TransactionModelNew transaction, String reportId, ArrayList<String> filePaths, String[] extraInfo, int requestCode, String sharedExpense) {
		this.activity = activity;
		this.application = activity.getApplication();
		this.listener = (ItemChangeListener) activity;
		this.transaction = transaction;
		this.report = reportId;
		this.filePaths = filePaths;
		this.extraInfo = extraInfo;
		this.requestCode = requestCode;
		this.sharedExpense = sharedExpense;
		if (reportId != null) {
			this.resourceId = reportId;
			this.containerType = "1";
		}
		this.progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
		sendRequest();
	}

	/**
	 * Same as the basic constructor, plus source_name and source_ref_id.
	 */
	public AddExpenseNetwork(Activity activity, TransactionModelNew transaction, String reportId, ArrayList<String> filePaths, String[] extraInfo, int requestCode, String sourceName, String sourceRefId) {
		this.activity = activity;
		this.application = activity.getApplication();
		this.listener = (ItemChangeListener) activity;
		this.transaction = transaction;
		this.report = reportId;
		this.filePaths = filePaths;
		this.extraInfo = extraInfo;
		this.requestCode = requestCode;
		this.sourceName = sourceName;
		this.sourceRefId = sourceRefId;
		if (reportId != null) {
			this.resourceId = reportId;
			this.containerType = "1";
		}
		this.progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
		sendRequest();
	}

	/**
	 * Same as the basic constructor. When daClaim is true, it also sends daClaim and
	 * da_category_id.
	 */
	public AddExpenseNetwork(Activity activity, TransactionModelNew transaction, String reportId, ArrayList<String> filePaths, String[] extraInfo, int requestCode, boolean daClaim, String daCategoryId) {
        this.activity = activity;
        this.application = activity.getApplication();
        this.listener = (ItemChangeListener) activity;
        this.transaction = transaction;
        this.report = reportId;
        this.filePaths = filePaths;
        this.extraInfo = extraInfo;
        this.requestCode = requestCode;
        this.daClaim = daClaim;
        this.daCategoryId = daCategoryId;
        if (reportId != null) {
            this.resourceId = reportId;
            this.containerType = "1";
        }
        this.progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        sendRequest();
    }

	/**
	 * Takes no report id, so report, resource_id and container_type are all left out unless
	 * onBehalf is the only extra.
	 */
	public AddExpenseNetwork(Activity activity, TransactionModelNew transaction,  ArrayList<String> filePaths, String[] extraInfo, int requestCode, String onBehalf, String sourceName) {
		this.activity = activity;
		this.application = activity.getApplication();
		this.listener = (ItemChangeListener) activity;
		this.transaction = transaction;
		
		this.filePaths = filePaths;
		this.extraInfo = extraInfo;
		this.requestCode = requestCode;
		this.onBehalf = onBehalf;
		this.progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
		sendRequest();
	}
	
	/**
	 * Takes resource_id and container_type directly instead of deriving them from a report id.
	 */
	public AddExpenseNetwork(Activity activity, TransactionModelNew transaction, ArrayList<String> filePaths, String[] extraInfo, String onBehalf, String resourceId, String containerType, int requestCode) {
        this.activity = activity;
        this.application = activity.getApplication();
        this.listener = (ItemChangeListener) activity;
        this.transaction = transaction;
        this.filePaths = filePaths;
        this.extraInfo = extraInfo;
        this.requestCode = requestCode;
        this.onBehalf = onBehalf;
        this.resourceId = resourceId;
        this.containerType = containerType;
        this.progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        sendRequest();
    }

	/**
	 * Has no activity and no dialog, and the service must implement ItemChangeListener. has_role
	 * is read from the service's application.
	 */
	public AddExpenseNetwork(Service service, TransactionModelNew transaction, String[] extraInfo, int requestCode, String sourceName, String sourceRefId) {
		this.application = service.getApplication();
		this.listener = (ItemChangeListener) service;
		this.transaction = transaction;
		this.requestCode = requestCode;
		// An empty list keeps the filePaths loops valid, so no file parts and no list_of_urls are
		// sent.
		this.filePaths = new ArrayList<String>();
		this.extraInfo = extraInfo;
		this.sourceName = sourceName;
		this.sourceRefId = sourceRefId;
		sendRequest();
	}

	/**
	 * Adds optional keys only when their source value is non-null. start_date, end_date and
	 * metadata are always present, even when empty.
	 */
	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();

		if (this.autoScanReceiptId != null) {
			params.put("auto_scan_receipt_id", this.autoScanReceiptId);
		}
		params.put("txn_date", CommonUtils.millisStringToUtc(transaction.getTimestamp()));
		if (transaction.getTxn_id() != null) {
			params.put("txn_id", transaction.getTxn_id());
		}
		// The expense type must be set, or this line throws NullPointerException.
		params.put("txn_type", transaction.getExpenseType().getId());
		params.put("payee_merchant", transaction.getPayee_merchant());
		params.put("description", transaction.getDescription());
		params.put("currency_amount", transaction.getCurrency_amount());
		params.put("amount", transaction.getAmount());
		if (transaction.getCurrencyModel() != null)
			params.put("currency", transaction.getCurrencyModel().getCode());
		if (transaction.getWalletModel() != null)
			params.put("wallet", transaction.getWalletModel().getWallet_id());
		// The city is stored as JSON text. Its id is read from "id", or from "city_id" if that
		// fails, and malformed JSON leaves the city out.
		if (transaction.getCity() != null) {
			try {
				JSONObject cityObj = new JSONObject(transaction.getCity());
				String cityId = CommonUtils.jsonStringOrNull(cityObj, "id");
				if (cityId == null)
					cityId = CommonUtils.jsonStringOrNull(cityObj, "city_id");
				params.put("city", cityId);
			} catch (JSONException ignored) {
			}
		}
		// The category JSON must carry "id". If the JSON is malformed or has no "id", org.json
		// throws and the category is left out.
		try {
			if (transaction.getCategory() != null)
				params.put("category", new JSONObject(transaction.getCategory()).getString("id"));
		} catch (JSONException ignored) {
		}
		if (transaction.getAnswers() != null && !transaction.getAnswers().isEmpty()) {
			params.put("answers", transaction.getAnswers());
		}
		if (this.extraInfo != null && extraInfo[0] != null) {
			params.put("content_type_id", extraInfo[0]);
			params.put("extra_information_dict", extraInfo[1]);
		}
		if (this.onBehalf != null) {
			params.put("on_behalf", this.onBehalf);
		}
		// Both branches cast to the application class, so any other Application type throws
		// ClassCastException here.
		if (this.activity != null) {
			// The application must be a MelrodexApplication, or this cast fails.
			params.put("has_role", String.valueOf(((MelrodexApplication) this.activity.getApplication()).hasRole()));
		} else if (this.application != null) {
			params.put("has_role", String.valueOf(((MelrodexApplication) this.application).hasRole()));
		}
		if (this.resourceId != null) {
			params.put("resource_id", this.resourceId);
		}
		if (this.containerType != null) {
			params.put("container_type", this.containerType);
		}
		if (this.report != null) {
			params.put("report", report);
		}

		if (this.transaction.getTripId() != null) {
			params.put("trip", transaction.getTripId());
		}

		// Both dates are reformatted to UTC with the given pattern, and getMultiDayTo is assumed
		// non-null whenever From is set. Without a start date, both keys are sent as empty
		// strings.
		if (this.transaction.getMultiDayFrom() != null) {
			params.put("start_date", CommonUtils.reformatDateToUtc(transaction.getMultiDayFrom(), "yyyy-MM-dd HH:mm:ss"));
			params.put("end_date", CommonUtils.reformatDateToUtc(transaction.getMultiDayTo(), "yyyy-MM-dd HH:mm:ss"));
		} else {
			params.put("start_date", "");
			params.put("end_date", "");
		}

		String metaData;
		// A null or empty metadata string is sent as "{}".
		if (transaction.getMetadata() == null || transaction.getMetadata().isEmpty()) {
			metaData = "{}";
		} else {
			metaData = transaction.getMetadata();
		}
		params.put("metadata", metaData);

		if(sourceName!=null){
			params.put("source_name", sourceName);
			params.put("source_ref_id", sourceRefId);
		}
        String list_of_url = "";
        for(int i=0;i<filePaths.size();i++){
        	if(filePaths.get(i).startsWith("http")){
				list_of_url+=""+filePaths.get(i)+",";
			}
		}

		// Sent only when at least one remote path exists, so the substring never runs on an empty
		// string.
		if (!list_of_url.isEmpty())
			params.put("list_of_urls", "[\""+list_of_url.substring(0, list_of_url.length()-1)+"\"]");

		// logs
		try {
			// Builds the diagnostic line on every call at CRITICAL level. The wallet is read
			// without a null check, so a missing wallet goes to the catch branch and logs the
			// exception instead, and params is not affected either way.
			boolean isNull = transaction == null;
			String message = "mTM_null: " + isNull;
			if (!isNull) {
				message += ", txn_type: " + transaction.getExpenseType().getId();
				message += ", wallet: " + transaction.getWalletModel().getWallet_id();
				message += ", txn_date: " + CommonUtils.millisStringToUtc(transaction.getTimestamp());
				message += ", amount: " + transaction.getAmount();
				if (this.extraInfo != null && extraInfo[0] != null) {
					message += ", extra_information_dict: " + extraInfo[1];
				}
			}
			AppLogger.getInstance(application).log("AddExpenseNetwork- keys missing=> " + message, AppLogger.LogLevel.CRITICAL, "AddExpenseNetwork");
		} catch (Exception e) {
			AppLogger.getInstance(application).log("AddExpenseNetwork- exception => " + e.toString(), AppLogger.LogLevel.CRITICAL, "AddExpenseNetwork");
		}

        if (this.sharedExpense!= null)
            params.put("Shared_expense", this.sharedExpense);
		// daClaim is sent as the string "true" and only when set. da_category_id goes with it even
		// if it is null.
		if(daClaim){
			params.put("daClaim", ""+daClaim);
			params.put("da_category_id", daCategoryId);
		}
		return params;
	}

	/**
	 * Has no body. Only onResponse calls it, after a successful parse.
	 */
	private void onComplete() {

	}

	/**
	 * The order matters here. Params are built first, then local files are picked out, then the
	 * request is built, then the ordered file arrays are attached, and the request is queued last.
	 */
	private void sendRequest() {

		String url = SmsConstants.apiBaseUrl + "transaction/v1/transaction/";

		HashMap<String, String> params = buildParams();
		// local files are uploaded as parts; remote ones go in list_of_urls
		ArrayList<String> files = new ArrayList<String>();
		// The reverse of the buildParams filter: only paths without the "http" prefix are uploaded
		// as parts.
		for (int i = 0; i < this.filePaths.size(); i++) {
			if (!filePaths.get(i).startsWith("http"))
				files.add(filePaths.get(i));
		}
		MultipartRequest hpr = null;
		// With an activity, the request gets the activity as its context; otherwise it gets the
		// application.
		if (this.activity != null) {
			hpr = new MultipartRequest(this, url, params, files, "files", this.activity);
		} else {
			hpr = new MultipartRequest(this, url, params, files, "files", this.application);
		}
		// Adds the file arrays from extraInfo[1] in the key order given by extraInfo[2], skipping
		// keys that are absent. For example, with keys ["front","back"] and an object that holds
		// only "back", only the "back" array is added. A JSON error stops the loop, but arrays
		// added before it stay on the request.
		if (this.extraInfo != null && extraInfo[2] != null) {
			try {
				JSONArray sortFilePolicy = new JSONArray(extraInfo[2]);
				JSONObject metadataObj = new JSONObject(extraInfo[1]);
				for (int i = 0; i < sortFilePolicy.length(); i++) {
					if (metadataObj.has(sortFilePolicy.getString(i))) {
						hpr.addFiles(metadataObj.getJSONArray(sortFilePolicy.getString(i)));
					}
				}
			} catch (JSONException ignored) {
			}
		}
		// Queues the request on the queue obtained for the application, so it does not depend on
		// the activity's lifecycle.
		VolleySingleton.getInstance(this.application).addToRequestQueue(hpr);
	}

	/**
	 * Always calls the listener, even for unmapped errors, and attaches the transaction so the
	 * receiver can see what failed. Timeouts and missing connections set only the message and
	 * leave the status code unset. A server 400 or 401 keeps its real code, a non-JSON body
	 * becomes the message under 400, and other server codes become 500.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		result = new TransactionHolder();
		ApiResponse apiResponse = new ApiResponse();
		apiResponse.setMessage(error.getMessage());
		apiResponse.setResponseBody(error.getMessage());
		if (error instanceof TimeoutError) {
			apiResponse.setMessage(this.application.getResources().getString(R.string.message_internet_timeout));
		} else if (error instanceof NoConnectionError) {
			apiResponse.setMessage(this.application.getResources().getString(R.string.message_internet_timeout));
		} else if (error instanceof ServerError) {
			// Reads networkResponse without a null check, so it relies on ServerError carrying a
			// response.
			if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 400) {
				try {
					String errorMessage = new String(error.networkResponse.data, "UTF-8");
					JSONObject errorJson = new JSONObject(errorMessage);
					apiResponse.setStatusCode(error.networkResponse.statusCode);
					apiResponse.setMessage(errorJson.getString("res_str"));
				} catch (UnsupportedEncodingException ignored) {

				} catch (JSONException e) {
					try {
						apiResponse.setStatusCode(400);
						apiResponse.setMessage(new String(error.networkResponse.data, "UTF-8"));
					} catch (UnsupportedEncodingException ignored) {

					}
				}

			} else {
				apiResponse.setStatusCode(500);
				apiResponse.setMessage(this.application.getResources().getString(R.string.error_could_not_process));
			}
		} else if (error instanceof AuthFailureError) {
			apiResponse.setStatusCode(400);
			apiResponse.setMessage(this.application.getResources().getString(R.string.error_unauthorized));
		} else {
			apiResponse.setStatusCode(400);
			apiResponse.setMessage(this.application.getResources().getString(R.string.error_could_not_process));
		}

		result.setResult(apiResponse);
		result.setTransaction(transaction);
		AppLogger.getInstance(application).log("AddExpenseNetwork- response status => " + apiResponse.getStatusCode()
				+ " message => " + apiResponse.getMessage(), AppLogger.LogLevel.CRITICAL, "AddExpenseNetwork");
		AppLogger.getInstance(this.application).log("AddExpenseNetwork- response status => " + apiResponse.getStatusCode()
				+ " message => " + apiResponse.getMessage(), AppLogger.LogLevel.CRITICAL, "AddExpenseNetwork");
		// Any exception from dismiss is swallowed so that onItemChanged is still called. Without a
		// listener, the dialog is left showing.
		if (this.listener != null) {
			if (this.progressDialog != null)
				try {
					this.progressDialog.dismiss();
				} catch (Exception e) {

				}
			this.listener.onItemChanged(result, this.requestCode);
		}
	}

	/**
	 * The response must be a String, because it is cast directly. On success the status is forced
	 * to 200, and a parse failure becomes a 400 with the generic message. Unlike the error path,
	 * the holder carries no transaction here.
	 */
	@Override
	public void onResponse(Object response) {
		ResponseParser parser;
		parser = new ResponseParser();
		try {
			ApiResponse apiResponse = parser.parseResponseWithData((String) response);
			apiResponse.setStatusCode(200);
			result = new TransactionHolder();
			result.setResult(apiResponse);
			AppLogger.getInstance(application).log("AddExpenseNetwork- response status => " + apiResponse.getStatusCode()
					+ " message => " + apiResponse.getMessage(), AppLogger.LogLevel.CRITICAL, "AddExpenseNetwork");
			onComplete();
		} catch (JSONException e) {
			ApiResponse apiResponse = new ApiResponse();
			apiResponse.setStatusCode(400);
			apiResponse.setMessage(this.application.getResources().getString(R.string.error_could_not_process));
			result = new TransactionHolder();
			result.setResult(apiResponse);

		}
		if (this.listener != null) {
			if (this.progressDialog != null)
				try {
					this.progressDialog.dismiss();
				} catch (Exception e) {

				}
			this.listener.onItemChanged(result, this.requestCode);
		}
	}
}
