/*
 * Forwards the extras of every broadcast it receives to SMSParseService under the key "bundle",
 * unless the user has turned SMS scanning off.
 */
package com.melrodex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melrodex.services.SMSParseService;

public class SMSReceiver4Bank extends BroadcastReceiver{

	

	@Override
	public void onReceive(Context context, Intent intent) {
	    
	    
	    SharedPreferences prefs = context.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
	    // A missing preference counts as allowed, so scanning is on by default.
	    boolean isAllowed = prefs.getBoolean("allowSmsScan", true);
	    
	    if(isAllowed){
    		Intent intentService = new Intent(context, SMSParseService.class);
    		intentService.putExtra("bundle", intent.getExtras());
    		context.startService(intentService);
	    }
	    
	}

}
