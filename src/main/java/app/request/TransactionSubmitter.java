/*
 * Sends one transaction to the server as a multipart request that carries form fields and any
 * local attachment files, then reports the outcome to the calling activity. Each constructor
 * stores its inputs, opens a progress dialog and calls submit. submit builds the field map in
 * buildParams, splits attachments into remote URLs (sent as a field) and local paths (sent as
 * files), adds extra files named in fileParams and queues the request. Volley then calls
 * onResponse or onErrorResponse, which wrap an ApiResponse in a TransactionHolder, dismiss the
 * dialog and hand the holder to the listener with the caller's request code.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.category.TransactionHolder;
import app.constants.SmsConstants;
import app.network.MultipartRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

public class TransactionSubmitter implements Response.Listener, Response.ErrorListener {

	private Activity activity;
	private TransactionModelNew transaction;
	protected ProgressDialog progressDialog;
	private ItemChangeListener callback;
	private ArrayList<String> attachmentUrls;
	private String report, sharedExpense;
	/**
	 * Positional extras: index 0 is sent as content_type_id, index 1 as extra_information_dict
	 * (and is also read as a JSON object in submit), index 2 is a JSON array of keys into that
	 * object, and index 3 is sent as file_delete. A non-null array needs at least three elements
	 * because submit reads index 2, and at least four when index 0 is non-null.
	 */
	private String[] fileParams;
	private TransactionHolder transactionHolder;
	/**
	 * Selects the response shape read in onResponse. When true, buildParams skips the type,
	 * amount, merchant, date, description, currency, wallet, city and date-range fields. It starts
	 * false.
	 */
	private boolean wrapped = false;
	private int requestCode = 0;
	/**
	 * resource_id and container_type are sent only when resourceId is non-null. The report
	 * constructors set them to the report and "1".
	 */
	private String resourceId = null;
	private String containerType = null;
	private String onBehalfOf = null;
	private boolean daClaim = false;
	private String daCategoryId;
	/**
	 * Held apart from the activity because submit queues through it and the timeout message is
	 * read from its resources.
	 */
	private Application application;

	public TransactionSubmitter(Activity act, TransactionModelNew transaction,
			ArrayList<String> attachmentUrls, String[] fileParams,
			int requestCode) {
		this.activity = act;
		application = activity.getApplication();
		// The activity must implement ItemChangeListener, or this cast throws ClassCastException.
		this.callback = (ItemChangeListener) act;
		this.transaction = transaction;
		this.attachmentUrls = attachmentUrls;
		this.fileParams = fileParams;
		this.requestCode = requestCode;
		// The dialog is shown before submit so it covers the whole request, and it is dismissed in
		// whichever callback runs.
		progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
		submit();
	}

	public TransactionSubmitter(Activity act, TransactionModelNew transaction,
								ArrayList<String> attachmentUrls, String[] fileParams,
								int requestCode, String resourceId, String containerType,
								String onBehalfOf) {
		this.activity = act;
		application = activity.getApplication();
		this.callback = (ItemChangeListener) act;
		this.transaction = transaction;
		this.attachmentUrls = attachmentUrls;
		this.fileParams = fileParams;
		this.requestCode = requestCode;
		// Both values are taken as given. A non-null resourceId sends both keys, even when
		// containerType is null, because HashMap keeps null values.
		this.resourceId = resourceId;
		this.containerType = containerType;
		this.onBehalfOf = onBehalfOf;
		progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
		submit();
	}

	public TransactionSubmitter(Activity act, TransactionModelNew transaction,
			ArrayList<String> attachmentUrls, String[] fileParams,
			String report, int requestCode) {
		this.activity = act;
		application = activity.getApplication();
		this.callback = (ItemChangeListener) act;
		this.transaction = transaction;
		this.attachmentUrls = attachmentUrls;
		this.fileParams = fileParams;
		this.requestCode = requestCode;
		// A null or empty report sends neither report nor a resource id. A non-empty one, say
		// "R7", sends report=R7, resource_id=R7 and container_type=1.
		if (report != null && !report.isEmpty()) {
			this.report = report;
			resourceId = this.report;
			containerType = "1";
		}
		progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
		submit();
	}
	
	public TransactionSubmitter(Activity act, TransactionModelNew transaction,
								ArrayList<String> attachmentUrls, String[] fileParams,
								String report, int requestCode, String daCategoryId,  boolean daClaim) {
		this.activity = act;
		application = activity.getApplication();
		this.callback = (ItemChangeListener) act;
		this.transaction = transaction;
		this.attachmentUrls = attachmentUrls;
		this.fileParams = fileParams;
		this.requestCode = requestCode;
		this.daClaim = daClaim;
		this.daCategoryId = daCategoryId;
		if (report != null && !report.isEmpty()) {
			this.report = report;
			resourceId = this.report;
			containerType = "1";
		}
		progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
		submit();
	}

	public TransactionSubmitter(ExpenseActivity main, TransactionModelNew transaction,
								ArrayList<String> attachmentUrls, String[] fileParams,
								String report, int requestCode, String sharedExpense) {

		// The report is stored without setting resourceId, so only the report field is sent. A
		// non-null sharedExpense adds Shared_expense with has_role=false.
		this.activity = main;
		application = activity.getApplication();
		this.callback = main;
		this.transaction = transaction;
		this.attachmentUrls = attachmentUrls;
		this.fileParams = fileParams;
		this.report = report;
		this.sharedExpense = sharedExpense;
		this.requestCode = requestCode;
		progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
		submit();
	}

	private HashMap<String, String> buildParams() {
		HashMap<String, String> map = new HashMap<String, String>();
		// txn_id is always sent, while the fields from txn_type through the date range are sent
		// only when wrapped is false.
		map.put("txn_id", transaction.getTxn_id());
		if (!wrapped) {
			map.put("txn_type", transaction.getExpenseType().getId());
			map.put("currency_amount", transaction.getCurrency_amount());
			map.put("amount", transaction.getAmount());
			map.put("payee_merchant", transaction.getPayee_merchant());
			map.put("txn_date", com.melrodex.utils.AppUtils.formatTimestamp(transaction.getTimestamp()));
			map.put("description", transaction.getDescription());
			if (transaction.getCurrencyModel() != null) {
				map.put("currency", transaction.getCurrencyModel().getCode());
			}
			if (transaction.getWalletModel() != null) {
				map.put("wallet", transaction.getWalletModel().getWallet_id());
			}
			if (transaction.getCity() != null) {
				try {
					// The city is held as JSON text, and its "id" is preferred over "city_id". If
					// neither exists, the key is sent with a null value, and if the text is not
					// JSON the key is left out.
					JSONObject jsonCity = new JSONObject(transaction.getCity());
					String city = AppUtils.getStringOrNull(jsonCity, "id");
					if (city == null)
						city = AppUtils.getStringOrNull(jsonCity, "city_id");
					map.put("city", city);
				} catch (JSONException e) {
				}
			}
			// In this branch the two range dates are always sent together, either both formatted
			// as yyyy-MM-dd HH:mm:ss or both as empty strings.
			if (transaction.getMultiDayFrom() != null) {
				map.put("start_date", com.melrodex.utils.AppUtils.formatDate(transaction.getMultiDayFrom(),"yyyy-MM-dd HH:mm:ss"));
				map.put("end_date", com.melrodex.utils.AppUtils.formatDate(transaction.getMultiDayTo(),"yyyy-MM-dd HH:mm:ss"));
			} else {
				map.put("start_date", "");
				map.put("end_date", "");
			}
		}

		try {
			// A null category sends an empty string. Category text that is not JSON or has no "id"
			// leaves the key out, because the exception is swallowed.
			if (transaction.getCategory() != null) {
				JSONObject category = new JSONObject(transaction.getCategory());
				map.put("category", category.getString("id"));
			} else {
				map.put("category", "");
			}
		} catch (JSONException e) {
		}

		if (transaction.getAnswers() != null && !transaction.getAnswers().isEmpty()) {
			map.put("answers", transaction.getAnswers());
		}

		// Index 0 gates the content_type_id, extra_information_dict and file_delete fields, and
		// file_delete is added only when index 3 is non-null.
		if (fileParams != null && fileParams[0] != null) {
			map.put("content_type_id", fileParams[0]);
			map.put("extra_information_dict", fileParams[1]);
			if (fileParams[3] != null)
				map.put("file_delete", fileParams[3]);
		}
		if (resourceId != null) {
			map.put("resource_id", resourceId);
			map.put("container_type", containerType);
		}
		if (report != null && !report.isEmpty()) {
			map.put("report", report);
		}
		if (onBehalfOf != null) {
			map.put("on_behalf", onBehalfOf);
		}

		if (transaction.getMetadata()!= null){
			map.put(METADATA, transaction.getMetadata());
		}

		// Attachments that are already uploaded (http URLs) are sent as a list instead of files
		String urls = "";
		// attachmentUrls must not be null, since both this loop and submit iterate over it.
		for (int i = 0; i < attachmentUrls.size(); i++) {
			if (attachmentUrls.get(i).startsWith("http")) {
				urls += attachmentUrls.get(i) + ",";
			}
		}
		if (!urls.isEmpty()) {
			// Remote entries are joined inside one quoted string. For "http1", "local.jpg" and
			// "http2" the loop builds "http1,http2,", the trailing comma is cut, and the value
			// becomes ["http1,http2"].
			map.put("list_of_urls", "[\"" + urls.substring(0, urls.length() - 1) + "\"]");
		}

		if (sharedExpense != null) {
			map.put("Shared_expense", sharedExpense);
			map.put("has_role", "false");
		}
		if(daClaim) {
			map.put("da_claim", String.valueOf(daClaim));
			map.put("da_category_id", daCategoryId);
		}
		return map;
	}

	private void afterParse() {
	}

	private void submit() {
		String url = SmsConstants.apiBaseUrl + "transaction/v1/transaction/id/";
		// buildParams reads the same attachment list using the same startsWith("http") test, so
		// each entry lands in exactly one of the URL field or the file list.
		HashMap<String, String> map = buildParams();
		// Local attachments are uploaded as multipart files
		ArrayList<String> arrayList = new ArrayList<String>();
		for (int i = 0; i < attachmentUrls.size(); i++) {
			if (!attachmentUrls.get(i).startsWith("http")) {
				arrayList.add(attachmentUrls.get(i));
			}
		}
		MultipartRequest multipartRequest = new MultipartRequest(this, url, map, arrayList, "files", activity);
		// Each key in the JSON array at index 2 that exists in the object at index 1 must map to a
		// JSON array, which is added as files. For keys ["a","b"] and object {"a":[...]}, only the
		// array under a is added. A JSON error stops adding further files, but the request is
		// still queued.
		if (fileParams != null && fileParams[2] != null) {
			try {
				JSONArray jsonArray = new JSONArray(fileParams[2]);
				JSONObject jsonObject = new JSONObject(fileParams[1]);
				for (int i = 0; i < jsonArray.length(); i++) {
					if (jsonObject.has(jsonArray.getString(i))) {
						multipartRequest.addFiles(jsonObject.getJSONArray(jsonArray.getString(i)));
					}
				}
			} catch (JSONException e) {

			}
		}
		VolleySingleton.getInstance(application).addToRequestQueue(multipartRequest);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		transactionHolder = new TransactionHolder();
		// The response is local here. Volley's text fills message and body, and only the message
		// is replaced below.
		ApiResponse response = new ApiResponse();
		response.setMessage(error.getMessage());
		response.setResponseBody(error.getMessage());
		// For TimeoutError and NoConnectionError, the message becomes the timeout string and no status code is
		// set.
		if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
			response.setMessage(application.getResources().getString(R.string.message_internet_timeout));
		} else if (error instanceof ServerError) {
			// When error.networkResponse.statusCode is 400 or 401, the body is decoded as UTF-8 and its "res_str" is
			// shown. If the body is not JSON, the raw text is shown instead.
			if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
				try {
					JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
					response.setStatusCode(400);
					response.setMessage(jsonObject.getString("res_str"));
				} catch (UnsupportedEncodingException e) {
					response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
				} catch (JSONException e) {
					response.setStatusCode(400);
					String body = null;
					try {
						body = new String(error.networkResponse.data, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					}
					response.setMessage(body);
				}
			} else {
				response.setStatusCode(400);
				response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			}
		} else if (error instanceof AuthFailureError) {
			// An AuthFailureError does not read the body here and always shows the unauthorized
			// string with status 400.
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
		} else {
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}
		// On failure the holder carries both the response and the transaction that was submitted.
		transactionHolder.setResult(response);
		transactionHolder.setTransaction(transaction);
		if (callback != null) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			callback.onItemChanged(transactionHolder, requestCode);
		}
	}

	@Override
	public void onResponse(Object result) {
		try {
			// In the wrapped form the result is a JSONObject whose "resp" string is parsed.
			// Otherwise the result is the String body itself.
			if (wrapped) {
				ApiResponse response = new ResponseParser()
						.parseResponseWithData(((JSONObject) result).getString("resp"));
				response.setStatusCode(200);
				transactionHolder = new TransactionHolder();
				transactionHolder.setResult(response);
			} else {
				ApiResponse response = new ResponseParser().parseResponseWithData((String) result);
				response.setStatusCode(200);
				// On success the holder carries only the parsed response with status 200, and no
				// transaction is attached.
				transactionHolder = new TransactionHolder();
				transactionHolder.setResult(response);
				afterParse();
			}
		} catch (JSONException e) {
			// Any JSON failure, including a missing "resp", gives a 400 holder with the generic
			// string and the transaction.
			transactionHolder = new TransactionHolder();
			ApiResponse response = new ApiResponse();
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			transactionHolder.setResult(response);
			transactionHolder.setTransaction(transaction);
		}
		// If parsing threw, the listener is called with an error result.
		if (callback != null) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			callback.onItemChanged(transactionHolder, requestCode);
		}
	}

	/**
	 * Key for the transaction's metadata text, which is added only when that text is non-null.
	 */
	private static final String METADATA = "metadata";
}
