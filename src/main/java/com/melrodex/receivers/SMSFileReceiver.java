/*
 * Turns a parsed bank SMS into an expense. onReceive stores the context and notification id, then
 * handleParsedSms looks up saved defaults for the bank and card or account. A flag in those
 * defaults either opens the pre-filled manual expense screen or hands the transaction to
 * AddExpenseService. Both paths parse merchant, date, time and amount the same way. The automatic
 * path falls back to the manual screen when parsing fails or the currencies differ.
 */
package com.melrodex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.models.SMSParseDataModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.services.AddExpenseService;
import com.melrodex.utils.CommonUtils;

import app.constants.SmsConstants;
import app.provider.SmsExpenseDefaultsDao;

public class SMSFileReceiver extends BroadcastReceiver {
	
	
	/**
	 * Set in onReceive and read by handleParsedSms, so handleParsedSms must only run after
	 * onReceive has stored it.
	 */
	Context context;
	/**
	 * Notification id from the incoming intent, 0 when absent; it is passed to the service so the
	 * service can cancel the notification.
	 */
	int notifId;
	
	/**
	 * Reads savedDefaults as [0] a saved transaction or null and [2] a String[] of extra fields or
	 * null. A saved transaction is reused and flagged with isDefaultValuesSet true; otherwise a
	 * fresh one is filled.
	 */
	private void openManualExpense(SMSParseDataModel model, Object[] savedDefaults, Context context){
		
		try{
			TransactionModelNew transaction = null;
			if(savedDefaults[0]!=null)
				transaction = (TransactionModelNew) savedDefaults[0];
			
			
			// Used when no extra fields were saved, so the screen always receives an array.
			String[] ef = new String[4];
			if(savedDefaults[2]!=null)
				ef = (String[]) savedDefaults[2];
			
			Intent intent = new Intent(context, AddExpenseActivity.class);
			boolean setDefaults = false;
			
			if(transaction==null){
				transaction = new TransactionModelNew();
			}else{
				setDefaults = true;
			}
			

			String merchant = model.getMerchant();
			// Drops a label before the colon, so "Merchant: SHOP" becomes "SHOP" after trim; only
			// the text between the first and second colons is kept.
			if(merchant.contains(":")){
				merchant = merchant.split(":")[1];
			}
			transaction.setPayee_merchant(merchant.trim());
			transaction.setTimestamp(String.valueOf(model.getTime()));

			String date = model.getDate();
			// Strips a "Date:" label. The rest must hold a date and a time separated by a space;
			// otherwise split(" ")[1] throws and the catch shows a toast.
			if (date.contains("Date")) {
				date = date.substring(date.indexOf(":") + 1).trim();
			}

			transaction.setTxn_date(date.split(" ")[0]);
			transaction.setTime(date.split(" ")[1]);

			// Keeps the second word after any label: "Amount: INR 1,250.00" gives "1,250.00", "INR
			// 500" gives "500" and a bare "500" stays; commas are removed below, giving "1250.00".
			String amount = model.getAmount();
			if(amount.contains(":")){
				amount = amount.split(":")[1].trim().split(" ")[1];
			}
			else{
				if(amount.contains(" ")){
					amount = amount.trim().split(" ")[1];
				}else{
					amount = amount.trim();
				}
			}

			transaction.setCurrency_amount(amount.replace(",", ""));
			transaction.setCurrency_alpha_code(model.getCurrency());
			
			intent.putExtra("transaction", transaction);
			intent.putExtra("autoExpense", true);
			intent.putExtra("model", model);
			intent.putExtra("ef", ef);
			intent.putExtra("isDefaultValuesSet", setDefaults);
			// A receiver's context is not an Activity, so starting an activity from it needs a new
			// task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}catch(Exception e){
			Log.e("SMSFileReceiver", "Could not open expense screen for parsed SMS", e);
			Toast.makeText(context, "Unable to read the SMS transaction. Please add the expense manually.", Toast.LENGTH_LONG).show();
			
		}
	}

	
	/**
	 * Uses the same parsing as openManualExpense but sends the transaction to AddExpenseService.
	 * Any exception, such as a date without a time, falls back to the manual screen.
	 */
	private void addExpenseAutomatically(SMSParseDataModel model, Object[] savedDefaults, Context context){
	    
	    try{
	    	TransactionModelNew transaction = null;
	    	if(savedDefaults[0]!=null)
	    		transaction = (TransactionModelNew) savedDefaults[0];
		    
		    
			String[] ef = new String[4];
	    	if(savedDefaults[2]!=null)
	    		ef = (String[]) savedDefaults[2];
	    	
	    	Intent intent = new Intent(context, AddExpenseService.class);
	    	boolean setDefaults = false;
	    	
	    	if(transaction==null){
	    		transaction = new TransactionModelNew();
	    	}else{
	    		setDefaults = true;
			}
	    	
	    	String merchant = model.getMerchant();
			if (merchant.contains(":")) {
				merchant = merchant.split(":")[1];
			}
			transaction.setPayee_merchant(merchant.trim());

			String date = model.getDate();
			if (date.contains("Date")) {
				date = date.substring(date.indexOf(":") + 1).trim();
			}
			transaction.setCurrency_alpha_code(model.getCurrency());
			transaction.setTxn_date(date.split(" ")[0]);
			transaction.setTime(date.split(" ")[1]);

			String amount = model.getAmount();
			if (amount.contains(":")) {
				amount = amount.split(":")[1].trim().split(" ")[1];
			} else {
				if (amount.contains(" ")) {
					amount = amount.trim().split(" ")[1];
				} else {
					amount = amount.trim();
				}
			}

			transaction.setCurrency_amount(amount.replace(",", ""));
			transaction.setTimestamp(String.valueOf(model.getTime()));
			
			intent.putExtra("transaction", transaction);
			intent.putExtra("autoExpense", true);
			intent.putExtra("model", model);
			intent.putExtra("ef", ef);
			intent.putExtra("isDefaultValuesSet", setDefaults);
			intent.putExtra("notif_id", notifId);


			// Submits automatically only when the saved transaction has a currency model whose
			// alpha code matches the SMS currency, ignoring case.
			if (transaction.getCurrencyModel()!=null && transaction.getCurrencyModel().getAlphaCode().equalsIgnoreCase(transaction.getCurrency_alpha_code()))
				context.startService(intent);

			else {
				Toast.makeText(context, "SMS currency and saved currency mismatch. Redirecting to manual expense creation screen.", Toast.LENGTH_LONG).show();
				openManualExpense(model, savedDefaults, context);
			}

		}catch(Exception e){
			Log.e("SMSFileReceiver", "Could not add expense automatically for parsed SMS", e);
			openManualExpense(model, savedDefaults, context);
			
		}
	    
	}
	
	
	
	/**
	 * Card transactions (type containing "card") use the card number and others use the account
	 * number. The key is cid:bank-cardOrAccount after trimming, so cid "C1", bank "BANK" and
	 * account "XX12" give "C1:BANK-XX12".
	 */
	public void handleParsedSms(SMSParseDataModel model){
		
		String bankName = model.getBankName();
		
		SharedPreferences prefs = context.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
		String cid = prefs.getString("melrodex-cid", "");
		String cardAccount = "";
				
		if(model.getTransactionType().contains("card")){
			cardAccount = model.getCard();
		}else{
			cardAccount = model.getAccountNumber();
		}
		
		String keysTochk = "";
		if(bankName.contains(":") && cardAccount.contains(":")){
			
			keysTochk = bankName.trim()+"-"+cardAccount.trim();
			
		}else{
			
			keysTochk = bankName.trim()+"-"+cardAccount.trim();
		}
		
		keysTochk = cid+":"+keysTochk;
		SmsExpenseDefaultsDao dao = new SmsExpenseDefaultsDao(context);
		Object[] savedDefaults = dao.getDefaultValues(keysTochk);
		
		// savedDefaults[1] tells whether the saved defaults allow adding the expense automatically
		if(!(boolean)savedDefaults[1]){

			openManualExpense(model, savedDefaults, context);
			// The expense flow has already run; analytics failures are swallowed so they cannot
			// affect it.
			try {

				Bundle bundle = new Bundle();
				bundle.putString("cid", cid);
				String time = CommonUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat);
				bundle.putString("time", time);
				bundle.putString("eventMsg", "Auto Expense Manual clicked");
				MelrodexApplication.analytics.logEvent("AutoExpManualNoti", bundle);
			} catch (Exception e) {

			}


		}else{
			addExpenseAutomatically(model, savedDefaults, context);
			try {

				Bundle bundle = new Bundle();
				bundle.putString("cid", cid);
				String time = CommonUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat);
				bundle.putString("time", time);
				bundle.putString("eventMsg", "Auto Expense Auto clicked");
				MelrodexApplication.analytics.logEvent("AutoExpAuto", bundle);
			} catch (Exception e) {

			}
		}
	}
	

	@Override
	public void onReceive(Context context, Intent intent) {
		
		this.context = context;
		
		// Intents without an sms_model extra are ignored.
		if(intent.hasExtra("sms_model")){
			notifId = intent.getIntExtra("notif_id", 0);
			SMSParseDataModel model = intent.getParcelableExtra("sms_model");
			handleParsedSms(model);
		}
			
	}

}
