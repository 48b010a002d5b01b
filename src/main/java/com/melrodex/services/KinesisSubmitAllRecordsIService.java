package com.melrodex.services;

import android.app.IntentService;
import android.content.Intent;

import com.melrodex.android.v2.MelrodexApplication;

public class KinesisSubmitAllRecordsIService extends IntentService {

	private static String TAG = "KinesisSubmitAllRecordsIService";

	MelrodexApplication app;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public KinesisSubmitAllRecordsIService() {
		super(TAG);
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		app = (MelrodexApplication) getApplication();

		try {
			app.kinesisRecorder.submitAllRecords();
		} catch (Exception e) {

		}
	}
}
