/*
 * Creates or updates a transfer record by sending a multipart POST to the settrf endpoint,
 * optionally with files. Each constructor fills the fields for one variant, shows a progress
 * dialog and calls submit. submit builds the form fields with buildParams, attaches the files
 * listed in extras and queues the request. The single-record constructors send name and
 * description, and the bulk constructors send city admin and flag fields instead. The reply goes
 * through onResponse or onErrorResponse into an ApiResponse, which is passed with requestCode to
 * the Activity's onItemChanged.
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

import app.constants.SmsConstants;
import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MultipartRequest;
import app.network.VolleySingleton;

import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferSubmit implements Response.Listener, Response.ErrorListener {

	private ItemChangeListener callback;
	private ApiResponse result;

	private int requestCode = 0;

	private Application application;
	private Activity activity;
	boolean bulk = false;
	String melrodexId;
	String trfId;
	String name, description;
	protected ProgressDialog progress;
	/**
	 * extras is read by position: 0 is the content type id, 1 the extra information JSON object, 2
	 * a JSON array of keys into that object naming file lists, and 3 the files to delete. A
	 * non-null array must reach index 2, and index 3 as well when index 0 is set.
	 */
	private String[] extras = null;
	private JSONArray cityAdmins;
	/**
	 * In bulk mode, false adds flag "0"; true leaves flag out.
	 */
	boolean withFlag;
	/**
	 * When non-null, bulk mode puts mod_flag "0"; the string's own value is not sent.
	 */
	String modFlag = null;

	/**
	 * Set only by the ten-argument constructor; a non-null travellers adds travellers_details,
	 * policy_holder_id and booker_type together.
	 */
	String travellers, policyHolderId, bookerType;

	public TransferSubmit(Activity activity, int requestCode, String melrodexId, String trfId, String name, String description, String[] extras) {
		this.activity = activity;
		this.callback = (ItemChangeListener) activity;
		this.application = activity.getApplication();
		this.requestCode = requestCode;
		this.melrodexId = melrodexId;
		this.name = name;
		this.description = description;
		this.trfId = trfId;
		this.extras = extras;
		// The dialog is shown before submit so it covers the whole upload.
		progress = ProgressDialog.show(this.activity, "Please Wait", null, false);
		this.submit();
	}

	public TransferSubmit(Activity activity, int requestCode, String melrodexId, String trfId, String name, String description, String[] extras, String travellers, String policyHolderId, String bookerType) {
		this.activity = activity;
		this.callback = (ItemChangeListener) activity;
		this.application = activity.getApplication();
		this.requestCode = requestCode;
		this.melrodexId = melrodexId;
		this.name = name;
		this.description = description;
		this.trfId = trfId;
		this.extras = extras;

		this.travellers = travellers;
		this.policyHolderId = policyHolderId;
		this.bookerType = bookerType;
		progress = ProgressDialog.show(this.activity, "Please Wait", null, false);
		this.submit();
	}

	/**
	 * Bulk form: bulk is true, so buildParams skips name and description and sends mode "2" with
	 * trfId.
	 */
	public TransferSubmit(Activity activity, int requestCode, String melrodexId, String trfId, JSONArray cityAdmins, boolean withFlag) {
		this.activity = activity;
		this.callback = (ItemChangeListener) activity;
		this.requestCode = requestCode;
		this.melrodexId = melrodexId;
		this.cityAdmins = cityAdmins;
		this.withFlag = withFlag;
		this.trfId = trfId;
		this.bulk = true;
		progress = ProgressDialog.show(this.activity, "Please Wait", null, false);
		this.submit();
	}

	public TransferSubmit(Activity activity, int requestCode, String melrodexId, String trfId, JSONArray cityAdmins, boolean withFlag, String modFlag) {
		this.activity = activity;
		this.callback = (ItemChangeListener) activity;
		this.requestCode = requestCode;
		this.melrodexId = melrodexId;
		this.cityAdmins = cityAdmins;
		this.withFlag = withFlag;
		this.trfId = trfId;
		this.bulk = true;
		this.modFlag = modFlag;
		progress = ProgressDialog.show(this.activity, "Please Wait", null, false);
		this.submit();
	}

	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("melrodex_id", melrodexId);
		// Single-record form: trfId null gives mode "1" with no trf_id, while trfId "T7" gives
		// mode "2" and trf_id "T7".
		if(!bulk) {
			params.put("name", name);
			params.put("description", description);
			if(trfId != null) {
				params.put("trf_id", trfId);
				params.put("mode", "2");
			} else {
				params.put("mode", "1");
			}
		} else {
			params.put("mode", "2");
			params.put("trf_id", trfId);
			// cityAdmins goes as its JSON text with contact_city_admin "1"; without it,
			// contact_city_admin is "0".
			if(cityAdmins != null) {
				params.put("city_admin_arr", cityAdmins.toString());
				params.put("contact_city_admin", "1");
			} else {
				params.put("contact_city_admin", "0");
			}
			if(!withFlag) {
				params.put("flag", "0");
			}
			if(modFlag != null) {
				params.put("mod_flag", "0");
			}
		}
		// The content-type block runs only when extras[0] is set, and file_delete is added only
		// when extras[3] is non-null.
		if(extras != null && extras[0] != null) {
			params.put("content_type_id", extras[0]);
			params.put("extra_information_dict", extras[1]);
			if(extras[3] != null) {
				params.put("file_delete", extras[3]);
			}
		}

		// The three keys are put together, so policyHolderId and bookerType go into the map even
		// when null whenever travellers is present.
		if(travellers != null) {
			params.put("travellers_details", travellers);
			params.put("policy_holder_id", policyHolderId);
			params.put("booker_type", bookerType);
		}

		return params;
	}


	private void submit() {
		String url = SmsConstants.apiBaseUrl + "trf/v1/settrf/";
		HashMap<String, String> params = buildParams();
		ArrayList<String> files = new ArrayList<>();
		// files starts empty. Attachments come only from the addFiles calls below.
		MultipartRequest request = new MultipartRequest(this, url, params, files, "files", activity);
		// Each key in extras[2] that exists in the extras[1] object selects a JSON array handed to
		// addFiles; keys ["id_proof"] with {"id_proof":[...]} add that array, and keys absent from
		// the object are skipped.
		if(extras != null && extras[2] != null) {
			try {
				// If either string is not valid JSON, or a selected value is not an array,
				// attaching stops and the request is still queued with any files added before that
				// point.
				JSONArray fileKeys = new JSONArray(extras[2]);
				JSONObject fileDict = new JSONObject(extras[1]);

				for(int i = 0; i < fileKeys.length(); i++) {
					if(fileDict.has(fileKeys.getString(i))) {
						request.addFiles(fileDict.getJSONArray(fileKeys.getString(i)));
					}
				}
			} catch (JSONException e) {

			}
		}
		// Access the RequestQueue through your singleton class.
		VolleySingleton.getInstance(application).addToRequestQueue(request);
	}


	@Override
	public void onErrorResponse(VolleyError error) {

		result = new ApiResponse();
		result.setMessage(error.getMessage());
		result.setResponseBody(error.getMessage());
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			result.setStatusCode(400);
			result.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			// When error.networkResponse.statusCode is 400 or 401, res_str from a JSON body becomes the message. A
			// non-JSON body is shown raw. Other values get the generic message.
			if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
				try {
					String responseBody = new String(error.networkResponse.data, "UTF-8");
					JSONObject jsonObject = new JSONObject(responseBody);
					result.setStatusCode(400);
					result.setMessage(jsonObject.getString("res_str"));
				} catch (UnsupportedEncodingException e) {
				} catch (JSONException e) {
					result.setStatusCode(400);
					try {
						result.setMessage(new String(error.networkResponse.data, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					}
				}
			} else {
				result.setStatusCode(400);
				result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			}
		} else if (error instanceof AuthFailureError) {
			// AuthFailureError prefers the server's res_str and falls back to the unauthorized
			// string when the body cannot give it.
			try {
				String responseBody = new String(error.networkResponse.data, "UTF-8");
				JSONObject jsonObject = new JSONObject(responseBody);
				result.setStatusCode(400);
				result.setMessage(jsonObject.getString("res_str"));
			} catch (UnsupportedEncodingException e) {
			} catch (JSONException e) {
				result.setStatusCode(400);
				result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
			}
		} else {
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}
		if (callback != null) {
			try {
				if (progress != null) {
					progress.dismiss();
				}
			} catch (Exception e) {
			}
			callback.onItemChanged(result, requestCode);
		}
	}

	@Override
	public void onResponse(Object response) {
		// The reply is cast to String, so the request must deliver text; the whole body is parsed
		// as is, with no resp key to unwrap, unlike AttachmentDelete.
		String responses = (String) response;
		try {
			ResponseParser responseParser = new ResponseParser();
			result = responseParser.parseResponseWithData(responses);
			result.setStatusCode(200);
		} catch (JSONException e) {
			result = new ApiResponse();
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}

		// Dismissal and delivery both need a callback; dismiss exceptions are ignored so
		// onItemChanged is still reached.
		if (callback != null) {
			try {
				if (progress != null) {
					progress.dismiss();
				}
			} catch (Exception e) {
			}
			callback.onItemChanged(result, requestCode);
		}
	}
}
