package com.melrodex.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.melrodex.android.v2.MelrodexApplication;

import org.json.JSONObject;

public class KinesisSaveRecordIService extends IntentService {

	private static String TAG = "KinesisSaveRecordIService";
	MelrodexApplication app;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public KinesisSaveRecordIService() {
		super(TAG);
	}

	private void startSubmitAllRecords() {
		Intent intent = new Intent(this, KinesisSubmitAllRecordsIService.class);
		startService(intent);
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		app = (MelrodexApplication) getApplication();
		String eventString = intent.getStringExtra("eventString");

		try {

			JSONObject eventObject = new JSONObject(eventString);
			eventObject.put("deviceOS", "Android");
			eventObject.put("appVersion", "V2");

			JSONObject userInfo = app.getUserInfo();

			if(userInfo!=null) {
				if(userInfo.has("org_id")) eventObject.put("orgId", userInfo.getString("org_id"));
				if(userInfo.has("melrodex_id")) eventObject.put("userId", userInfo.getString("melrodex_id"));
			}

			eventString = eventObject.toString();
		} catch(Exception e) {
			Log.e(TAG, "Could not build event record", e);
		}


		try {
			app.kinesisRecorder.saveRecord(eventString.getBytes(), "MobileAndroid");
		} catch(Exception e) {
		}

		double currentDiskUsage = app.kinesisRecorder.getDiskBytesUsed()/1024;
		double maxDiskByteLimit = app.kinesisRecorder.getDiskByteLimit()/1024;

		if(currentDiskUsage > (maxDiskByteLimit/2)) {
			startSubmitAllRecords();
		}
	}
}
