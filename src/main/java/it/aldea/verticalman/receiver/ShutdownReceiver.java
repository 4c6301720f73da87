/*
 * When triggered, asks the command service for exit notifications and then removes the boot file.
 * The two channels are independent. Web sends command 13 and SMS sends command 14, both with param
 * "0", and each is sent only when both its channel switch and its access-notification switch are
 * on. The boot file removal runs whether or not any notification was sent, and a failure there is
 * only logged.
 */
package it.aldea.verticalman.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.config.AppLicenseManager;
import app.config.AppLogger;

public class ShutdownReceiver extends BroadcastReceiver {

	/**
	 * Same preference file name as the app's other receivers: package name plus _preferences.
	 */
	public SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences prefs = getPreferences(context);
    	AppLogger logger=new AppLogger(context, "ShutdownReceiver", 1);
    	logger.info("ShutdownReceiver start");
   	
     	if(prefs.getBoolean("alarmChannel_web", false)) {
         	if(prefs.getBoolean("notifyAccess_viaWeb", false)){
                Intent reqIntent = new Intent("it.aldea.verticalman.INTENT_SEND_COMMAND");
                reqIntent.putExtra("cmdId", 13);
                reqIntent.putExtra("param", "0");
                context.sendBroadcast(reqIntent);
                logger.info("Requires web exit notification ");
            }
     	}

     	if(prefs.getBoolean("alarmChannel_sms", false)){
     		if(prefs.getBoolean("notifyAccess_viaSMS", false)){
                Intent reqIntent = new Intent("it.aldea.verticalman.INTENT_SEND_COMMAND");
                reqIntent.putExtra("cmdId", 14);
                reqIntent.putExtra("param", "0");
                context.sendBroadcast(reqIntent);
                logger.info("Requires SMS exit notification ");
            }
     	}

     	try {
     		AppLicenseManager.deleteBootFile();
     	}
     	catch(Exception ex) {
     		logger.error(ex);
     	}
	}
}
