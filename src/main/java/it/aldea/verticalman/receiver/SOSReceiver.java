/*
 * Converts SOS key broadcasts into the app's user-SOS broadcast. A long-press action raises it at
 * once. An action ending in DOWN or PRESSED schedules it after two seconds on a static handler,
 * and one ending in UP or RELEASED cancels the pending message, so only a key held past the delay
 * fires. Any other action raises it immediately.
 */
package it.aldea.verticalman.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import app.config.AppLogger;

public class SOSReceiver extends BroadcastReceiver {

	private AppLogger logger;
	/**
	 * Static so the static handler can broadcast after onReceive has returned; it holds the
	 * context from the most recent broadcast.
	 */
	private static Context appContext;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		
		try {
			logger = new AppLogger(context, "SOSReceiver", 1);
			appContext = context;
	        String action = intent.getAction();
	        logger.info("Received "+action+" intent");
	        
	        if (action != null) {

	        	if (action.equals("it.aldea.verticalman.action.sos.longpressed"))
	        		context.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_USER_SOS"));
	        	else {
		        	// Suffixes are compared upper-cased, so both ...down and ...Pressed schedule.
		        	// Message id 5 ties this post to removeMessages(5) below.
		        	if( action.toUpperCase().endsWith("DOWN") || action.toUpperCase().endsWith("PRESSED") ) {
		        		// The SOS is raised only if the key is still held after the delay
		        		Message msg = handler.obtainMessage();
		        		msg.what = 5;
		        		// A false return means the message was not queued, so this press raises no
		        		// SOS.
		        		if( handler.sendMessageDelayed(msg,  2000) == false) {
		        			logger.error("SOS alarm from physical key NOT delayed");
		        		}
		        		else
		        			logger.info("Scheduled SOS alarm from physical key in "+2+"sec");
		        		// SOS.up is sent on every press, whether or not the delayed SOS was
		        		// queued.
		        		sendSosUp();
		        	}
		        	else {
		        		if( action.toUpperCase().endsWith("UP") || action.toUpperCase().endsWith("RELEASED") ) {
		        			// Removing every message with id 5 cancels the SOS when the release
		        			// comes within 2000 ms; a later release finds nothing pending.
		        			handler.removeMessages(5);
		        			logger.info("Removed SOS Alarm from physical key from pending delayed alarm list");
		        		}
		        		else {
		        			sendSosUp();
		        			appContext.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_USER_SOS"));
		        			logger.info("SOS intent transmitted");
		        		}
		        	}
	        	}
	        }
		} catch (Exception e) {
			if (logger!=null)
				logger.error(e);
			else {
				System.err.println("SOSReceiver. Error");
				e.printStackTrace();
			}
		}
    
    }
	
	
	/**
	 * Broadcasts SOS.up with force=true through the stored context, limited to receivers holding
	 * the given permission string.
	 */
	private void sendSosUp() {
		Intent sosup = new Intent();
		sosup.setAction("android.intent.action.SOS.up");
		sosup.putExtra("force", true);
		appContext.sendBroadcast(sosup,"com.tassta.flex.BROADCASTS.TO_FLEX");	
	}
	
	/**
	 * A single handler shared by all instances, bound to the looper of the thread that first loads
	 * the class.
	 */
	static SOSHandler handler = new SOSHandler();

	static class SOSHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
    		// Any message sends the SOS; msg.what is not checked here.
    		AppLogger logger = new AppLogger(appContext, "SOSReceiver", 1);
    		Intent i;
    		try {

    			i = new Intent("it.aldea.verticalman.INTENT_USER_SOS");
    			appContext.sendBroadcast(i);
    			logger.info("SOS intent transmitted");
    		} catch (Exception e) {
    			logger.error(e);
    		}
    	}
    };
	

}
