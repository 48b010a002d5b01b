/*
 * Catches incoming SMS broadcasts, joins the message parts into one text and rebroadcasts the
 * sender and text inside the app through LocalBroadcastManager.
 */
package com.melrodex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SMSReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
			
		if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
			
			Bundle bundle = intent.getExtras();
			Object[] messages = (Object[])bundle.get("pdus");
			final SmsMessage[] sms = new SmsMessage[messages.length];
			// A long SMS arrives as several PDUs; the parts are joined in arrival order, and the
			// sender is taken from the first part.
			for (int i = 0; i < messages.length; i++) {
	            sms[i] = SmsMessage.createFromPdu((byte[])messages[i]);
	        }
	        
	        String sender = sms[0].getOriginatingAddress();
			StringBuilder smsBody = new StringBuilder();
			for (SmsMessage part : sms) {
				smsBody.append(part.getDisplayMessageBody());
			}
			String smsText = smsBody.toString();

			// Only receivers registered with LocalBroadcastManager in this process get this; the
			// sender travels under the key "senedr".
			Intent forwardIntent = new Intent("in.melrodex.spendex.messages.message_receive")
					.putExtra("senedr", sender)
					.putExtra("sms", smsText);
			LocalBroadcastManager.getInstance(context).sendBroadcast(forwardIntent);
		}
		
	}

}
