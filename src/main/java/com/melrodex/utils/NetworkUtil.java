/*
 * Translates Volley failures into either a display string or an ApiResponse, builds request
 * headers from stored session preferences, and offers simple connectivity checks. getErrorMessage
 * and buildErrorResult split errors by the same types and read res_str from the server's JSON
 * body. They differ in status handling: the first can return null, while the second also records a
 * status code and the optional res_data and res_code.
 */
package com.melrodex.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.melrodex.android.v2.R;

import app.category.ApiResponse;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps Volley errors to user-facing text or an ApiResponse, and builds the headers sent with requests.
 */
public class NetworkUtil {

	/**
	 * Returns null for a ServerError whose status code is not 400, 401 or 500, so callers must handle a
	 * missing message.
	 */
	public static String getErrorMessage(VolleyError error, Application context) {

		String errorString = null;
		// Both TimeoutError and NoConnectionError get the same fixed English text, not a string resource.
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			errorString = "Internet connection issue.";
		} else if (error instanceof ServerError) {
			// Default for a ServerError; only the 400/401 path and the final else replace it.
			errorString = context.getResources().getString(R.string.error_could_not_process);
			if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
				try {
					// For 400 and 401 the body is read as UTF-8 JSON and res_str becomes
					// the message; a body that is not JSON or lacks res_str is shown raw.
					JSONObject object = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
					errorString = object.getString("res_str");
				} catch (JSONException ex) {
					errorString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
					Log.e("NetworkUtil", Log.getStackTraceString(ex));
				}
			} else if (error.networkResponse.statusCode == 500) {
				errorString = context.getResources().getString(R.string.error_could_not_process);
			} else {
				errorString = null;
			}
		} else if (error instanceof AuthFailureError) {
			// The AuthFailureError body is parsed the same way as the 400/401 case, taking res_str
			// as the message.
			try {
				JSONObject object = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
				errorString = object.getString("res_str");
			} catch (JSONException ex) {
				// An AuthFailureError without a readable res_str falls back to the unauthorized text.
				errorString = context.getResources().getString(R.string.error_unauthorized);
			}
		} else {
			// Any other error type, such as a parse or generic network error, gets the generic
			// text.
			errorString = context.getResources().getString(R.string.error_could_not_process);
		}

		return errorString;
	}

	/**
	 * Session headers are added only when "melrodex-cid" is stored; APP-VERSION is always present.
	 */
	public static Map<String, String> getHeaders(Context context) {
		String userName;
		Map<String, String> params = new HashMap<String, String>();
		// All values come from the melrodex_pref file; the token and delegator default to empty
		// strings when absent.
		SharedPreferences preferences = PrefsUtils.getNamedPrefs(context, "melrodex_pref", Context.MODE_PRIVATE);
		userName = preferences.getString("melrodex-cid", null);
		if (userName != null) {
			// When isSwitched is set, the delegator id is sent alongside the client id; both
			// branches send the same MELRODEX-CID.
			boolean switched = preferences.getBoolean("isSwitched", false);
			if (switched) {
				params.put("MELRODEX-CID", preferences.getString("melrodex-cid", ""));
				params.put("MELRODEX-DELEGATOR", preferences.getString("melrodex_delegator", ""));
			} else {
				params.put("MELRODEX-CID", preferences.getString("melrodex-cid", ""));
			}
			params.put("MELRODEX-TOKEN", preferences.getString("melrodex-token", ""));
			// The admin flag is sent as Y or N.
			params.put("MELRODEX-HASROLE", preferences.getBoolean("admin", false) ? "Y" : "N");
			params.put("SINGLE-AUTH", "YES");

		}

		String appVersion = "";
		try {
			// If the app's own package cannot be found, APP-VERSION carries a fixed marker string
			// instead of being left out.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "Not found Exception";

		}
		params.put("APP-VERSION", appVersion);

		return params;
	}

	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when no network is active; the checks below treat null as disconnected.
		return cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return (info != null && info.isConnected());
	}

	/**
	 * True only for a connected Wi-Fi network; mobile data or other transports give false.
	 */
	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		if (info == null || !info.isConnected())
			return false;
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	/**
	 * Status codes: TimeoutError and NoConnectionError become 408, ServerError 500 becomes 400,
	 * other ServerError codes pass through, AuthFailureError and
	 * every other error become 400.
	 */
	public static ApiResponse buildErrorResult(VolleyError error, Context context) {
		// Message and body start as Volley's own message; later branches overwrite them.
		ApiResponse response = new ApiResponse();
		response.setMessage(error.getMessage());
		response.setResponseBody(error.getMessage());
		// stays the original error message when the body cannot be decoded
		String errorString = error.getMessage();
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			response.setStatusCode(408);
			errorString = "Internet connection issue.";

		} else if (error instanceof ServerError) {
			// res_data and res_code are optional and errors reading them are ignored.
			if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 404) {
				try {
					// Uses the charset-name form, which declares UnsupportedEncodingException,
					// unlike the StandardCharsets form in getErrorMessage.
					JSONObject object = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
					try {
						if (object.has("res_data")) {
							String resData = object.getString("res_data");
							response.setResponseBody(resData);
						}
						if (object.has("res_code")) {
							int code = object.getInt("res_code");
							response.setErrorCode(code);
						}
					} catch (Exception ignored) {
					}
					// If res_str is missing, the JSONException from getString lands in the catch
					// below, which keeps any res_data and res_code already stored and uses the raw
					// body as the message.
					response.setStatusCode(error.networkResponse.statusCode);
					errorString = object.getString("res_str");

				} catch (JSONException ex) {
					response.setStatusCode(error.networkResponse.statusCode);
					try {
						errorString = new String(error.networkResponse.data, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Log.e("NetworkUtil", Log.getStackTraceString(ex));
						errorString = context.getResources().getString(R.string.error_could_not_process);
					}
					Log.e("NetworkUtil", Log.getStackTraceString(ex));
				} catch (UnsupportedEncodingException e) {
					Log.e("NetworkUtil", Log.getStackTraceString(e));
				}
			} else if(error.networkResponse.statusCode == 500){
				response.setStatusCode(400);
				errorString = context.getResources().getString(R.string.error_could_not_process);
			} else {
				// For example, a 403 or 503 keeps its own code and gets the generic text.
				errorString = context.getResources().getString(R.string.error_could_not_process);
				response.setStatusCode(error.networkResponse.statusCode);
			}

		} else if (error instanceof AuthFailureError) {
			try {
				JSONObject object = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
				response.setStatusCode(400);
				errorString = object.getString("res_str");

			} catch (JSONException ex) {
				Log.e("NetworkUtil", Log.getStackTraceString(ex));
				response.setStatusCode(400);
				errorString = context.getResources().getString(R.string.error_unauthorized);
			} catch (UnsupportedEncodingException e) {
				Log.e("NetworkUtil", Log.getStackTraceString(e));
			}

		} else {
			response.setStatusCode(400);
			errorString = context.getResources().getString(R.string.error_could_not_process);
		}

		// Applied last, so the errorString chosen by each branch replaces the initial message.
		response.setMessage(errorString);

		Log.e("NetworkUtil", response.getMessage());
		return response;
	}
}
