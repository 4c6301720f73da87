/*
 * Reads incoming SMS PDUs and turns messages starting with VMS; into a system-status request
 * broadcast that carries the sender number and a reply format. Before a message is acted on, two
 * preference checks apply: the enquiry switch must be on and, when a list of authorized numbers is
 * set, the sender must match one entry. A disabled switch, a rejected sender or any exception ends
 * handling of the remaining PDUs in the same broadcast.
 */
package it.aldea.verticalman.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import app.util.StringUtils;

import app.config.AppLogger;

public class IncomingSms extends BroadcastReceiver {

	/**
	 * Rebuilt on every onReceive, so it only lives for one broadcast.
	 */
	private AppLogger logger;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		
	    logger = new AppLogger(context, "IncomingSms");
		if (logger.isDebugEnabled())
			logger.debug("IncomingSms:received an SMS");
		
		SharedPreferences prefs;
    	String messageType;
    
		if (null != bundle) {
			try {

				// pdus is the platform's extra holding the raw SMS PDUs, one byte array per
				// element.
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				for (int i = 0; i < pdusObj.length; i++) {

					SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
					String senderNum = currentMessage.getDisplayOriginatingAddress();
					String message = currentMessage.getDisplayMessageBody();

					if (logger.isDebugEnabled())
						logger.debug("senderNum: " + senderNum + "; message: " + message);

					// Preferences are reread for each PDU from the file named after the package
					// plus _preferences.
					prefs = context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
					// Returning here drops the whole broadcast, not just this PDU.
					if (!prefs.getBoolean("allow_system_status_enquiry", false))
						return;
					// A blank list means no sender filter, so every number passes.
					if (!StringUtils.isBlank(prefs.getString("system_status_phone_authorized", ""))) {
						// Entries are split on ';' and matched as suffixes of the sender, so an
						// entry 1234 accepts a sender +391234.
						String[] authorizedNums = prefs.getString("system_status_phone_authorized", "").split(";");
						boolean found = false;
						for (int j = 0; j < authorizedNums.length; j++) {
							if (senderNum.endsWith(authorizedNums[j])) {
								found = true;
								break;
							}
						}
						if (!found) {
							logger.warn(senderNum + " try to request system status via SMS but it's not in authorized list ("+prefs.getString("system_status_phone_authorized", "")+")");
							return;
						}
					}
					
					// The prefix test is case sensitive and runs on the trimmed body, so
					// 'vms;tech' is ignored while 'VMS;tech' passes, and its TECH, matched in any
					// case, selects the Tech format instead of Human.
					if (message.trim().startsWith("VMS;")) {
						messageType = "Human";
						if (message.toUpperCase().contains("TECH")) {
							messageType = "Tech";
						}
						Intent submit = new Intent("it.aldea.verticalman.INTENT_SYSTEM_STATUS_REQUEST");
						submit.putExtra("sms_number", senderNum);
						submit.putExtra("format", messageType);
						context.sendBroadcast(submit);
					}
					else {
						if (logger.isDebugEnabled())
							logger.warn("Received message but ignored because not from eCoRo App");
					}
				}
			}
			catch (Exception e) {
				logger.error("Exception smsReceiver", e);
			}
		}
	}
}
