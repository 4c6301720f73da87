/*
 * Answers a health probe. When the intent names a reply action in its responseIntent extra, it
 * broadcasts that action back with the current time and health OK.
 */
package it.aldea.verticalman.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KeepaliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if( intent.hasExtra("responseIntent") ) {
	        	Intent i = new Intent(intent.getExtras().getString("responseIntent"));
	        	i.putExtra("timestamp", System.currentTimeMillis());
	        	i.putExtra("health", "OK");	        
	        	context.sendBroadcast(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
