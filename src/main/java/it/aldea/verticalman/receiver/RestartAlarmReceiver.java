/*
 * Restarts the app from an alarm broadcast. The shared start routine runs only when ConfigHelper
 * reports the persistent service as not running, and any Throwable is logged.
 */
package it.aldea.verticalman.receiver;

import android.content.Context;
import android.content.Intent;

import boot.BaseBootReceiver;

import app.config.ConfigHelper;

public class RestartAlarmReceiver extends BaseBootReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			
			logStart("RestartAlarmReceiver");
			if(!ConfigHelper.isPersistServiceRunning(context))
				startVerticalMan(context);
		}
		catch (Throwable t) {
			logError(context, "StartAtBootReceiver "+t.getMessage(),t);
		}

	}


}
