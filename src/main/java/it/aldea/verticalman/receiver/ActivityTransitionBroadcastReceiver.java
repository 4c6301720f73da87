/*
 * Turns activity-recognition transition broadcasts into the app's tracking switch. Only intents
 * carrying the app's own activity action are handled: the transition result is pulled from the
 * intent and each event is logged by name. Only vehicle events change state. Entering a vehicle
 * turns tracking on, and any other transition type for that activity turns it off.
 */
package it.aldea.verticalman.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import it.aldea.verticalman.VerticalManApp;

import app.config.AppLogger;
import app.config.ConfigHelper;

public class ActivityTransitionBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		// A null intent or any other action is dropped before a logger is built.
		if (intent == null || !"it.aldea.verticalman.activityrecognition.INTENT_ACTIVITIES".equals(intent.getAction()))
			return;

		AppLogger logger=new AppLogger(ctx, "ActivityTransitionBroadcastReceiver",1);
		logger.debug("ActivityTransitionBroadcastReceiver - Intent ricevuto : "+intent.getExtras().toString());

		if (ActivityTransitionResult.hasResult(intent)) {
			ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
			for (ActivityTransitionEvent activity : result.getTransitionEvents()) {
				// The flag follows the transition type alone: for IN_VEHICLE, ENTER gives true and
				// EXIT gives false, so the last vehicle event in the list decides the final state.
				if(activity.getActivityType()==DetectedActivity.IN_VEHICLE)
					((VerticalManApp)ctx.getApplicationContext()).setTrackingEnabled((activity.getTransitionType()==ActivityTransition.ACTIVITY_TRANSITION_ENTER));
				logger.info(ConfigHelper.getGeofenceEventName(activity.getTransitionType())+" "+ConfigHelper.getActivityName(activity.getActivityType()));
			}
		}
		
	}

}
