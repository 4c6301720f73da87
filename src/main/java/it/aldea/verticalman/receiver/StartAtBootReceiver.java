/*
 * Decides at boot whether to launch the app. With startAtBoot on, it starts at once, or after
 * bootDelay seconds when that value is positive. With startAtBoot off, the boot file is deleted
 * instead. Any Throwable is logged through the base receiver.
 */
package it.aldea.verticalman.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.device.PreferenceUtils;

import boot.BaseBootReceiver;

import app.config.AppLicenseManager;

public class StartAtBootReceiver extends BaseBootReceiver {
	
	@Override
	public void onReceive(final Context context, Intent intent) {

		try {
			
			super.onReceive(context, intent);
			logStart("StartAtBootReceiver");
			
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
			boolean startAtBoot=prefs.getBoolean("startAtBoot", false);
			// bootDelay is in seconds and defaults to 0; zero or a negative value starts
			// immediately.
			int bootDelay=PreferenceUtils.readInt(context, "bootDelay", 0);
			
			if(startAtBoot){
				if(bootDelay > 0) {
					
					logInfo(context, "Wait "+bootDelay+"sec to start VerticalMan");

					// The delay is posted to the main looper. Multiplying by 1000L makes the delay
					// a long, so 30 becomes 30000 ms without int overflow for large values.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						public void run() {
							startVerticalMan(context);
							
							logInfo(context, "Required VerticalMan start");
						}
					}, bootDelay*1000L);
				}
				else
					startVerticalMan(context);
			}
			else {
				try {
					AppLicenseManager.deleteBootFile();
				}
				catch(Exception ex) {
					logError(context, "Removing boot file "+ex.getMessage(),ex);
				}
			}	
			
		}
		catch (Throwable t) {
			logError(context, "StartAtBootReceiver "+t.getMessage(),t);
		}

	}


}
