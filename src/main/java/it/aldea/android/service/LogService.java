/*
 * Runs log requests off the caller's thread. enqueue hands an Intent to the JobIntentService work
 * queue, and onHandleWork reads its extras and routes the message to an AppLogger according to the
 * one-letter "type" extra (d, e, w, i, a), adding a code and parameters when the matching extra
 * key is present.
 */
package it.aldea.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import app.config.AppLogger;

public class LogService extends JobIntentService {
    
    public static void enqueue(Context context, Intent intent) {
        // Every request uses job id 1, so all enqueued intents go through the same work queue.
        enqueueWork(context, LogService.class, 1, intent);
    }
    
    @Override
    public void onDestroy() {    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
    	// Falls back to the "log" tag when the intent carries no tag.
    	String tag = intent.hasExtra("tag") ? intent.getStringExtra("tag") : "log";
    	Bundle extras=intent.getExtras();
		
		AppLogger logger=new AppLogger(this,tag, 1);
        
        try {
			logger.setUsername(extras.getString("username"));
            
			String message=extras.getString("logMessage");
			// A type other than the five handled here logs nothing. A missing type or missing
			// extras throws, and the outer catch records that exception as an error.
			if(intent.getStringExtra("type").equals("d")) {
				logger.debug(message);
			}else
			if(intent.getStringExtra("type").equals("e")) {
				if(extras.containsKey("errorCode")) {
					String infoCode=extras.getString("errorCode");
					if(extras.containsKey("throwable")) {
						// If the serialized throwable cannot be read back or cast, the entry is
						// still logged with its code and message, after a line noting the failure.
						try {
							logger.error(infoCode,message,(Throwable)extras.getSerializable("throwable"));
						}catch(Exception e) {
							logger.error("Impossible to deserialize throwable");
							e.printStackTrace();
							logger.error(infoCode,message);
						}
					}else {
						logger.error(infoCode,message);
					}
				}else {
					logger.error(message);
				}
			}else
			if(intent.getStringExtra("type").equals("w")) {
				if(extras.containsKey("warnCode")) {
					String infoCode=extras.getString("warnCode");
					String [] userDesc=extras.containsKey("userDescriptionParms") ? extras.getStringArray("userDescriptionParms") : null;
					logger.warnWithParams(infoCode,message,userDesc);
				}else {
					logger.warn(message);
				}
			}else
			if(intent.getStringExtra("type").equals("i")) {
				if(extras.containsKey("infoCode")) {
					String infoCode=extras.getString("infoCode");
					String [] userDesc=extras.containsKey("userDescriptionParms") ? extras.getStringArray("userDescriptionParms") : null;
					logger.info(infoCode,message,userDesc);
				}else {
					logger.info(message);
				}
            }else
            if(intent.getStringExtra("type").equals("a")) {
            	if(extras.containsKey("infoCode")) {
					String infoCode=extras.getString("infoCode");
					logger.alert(infoCode,message);
				}else {
					logger.alert("I000",message);
				}
            }
			
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
