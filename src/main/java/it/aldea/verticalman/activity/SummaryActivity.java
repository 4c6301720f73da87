/*
 * Builds a read-only summary from stored preferences. It makes one text of the enabled alarm types
 * and one of the enabled notification channels with their configured destinations. Each enabled
 * item becomes a line starting with "*", and destinations follow on lines starting with a space.
 * Both texts are built once in onCreate, so changes made while the screen is open are not shown.
 */
package it.aldea.verticalman.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.util.StringUtils;

import it.aldea.verticalman.R;

//------------------------------------------------------------------------------
public class SummaryActivity extends VerticalManBaseActivity 
{

	//--------------------------------------------------------------------------
	public SummaryActivity() 
	{
		super("SummaryActivity",15);		
	}

    /**
     * Takes a View so it can serve as a click handler, and simply closes the screen.
     */
    public void onClose(View view){
		finish();
	}

	//--------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_summary);
		TextView tvAlarms = (TextView) findViewById(R.id.tvAlarms);
		// Accumulates by string concatenation; the order of the checks below is the order shown on
		// screen.
		String alarms = "";
		
		if(getBooleanPreference("postureAlarm"))
				alarms += "*" + getString(R.string.alarm_description_posture)+ "\n";
		if(getBooleanPreference("SOSButton"))
				alarms += "*" + getString(R.string.alarm_SOS) + "\n";
		if(getBooleanPreference("immobilityAlarm"))
				alarms += "*" + getString(R.string.immobilityAlarm) + "\n";
		if(getBooleanPreference("batteryAlarm"))
				alarms += "*" + getString(R.string.batteryAlarm) + "\n";
		if(getBooleanPreference("checkConnectivity"))
				alarms += "*" + getString(R.string.checkConnectivity) + "\n";
		if(getBooleanPreference("no_GPS_alarm"))
				alarms += "*" + getString(R.string.no_GPS_alarm) + "\n";
		if(getBooleanPreference("impactAlarm"))
				alarms += "*" + getString(R.string.impactAlarm) + "\n";
		if(getBooleanPreference("vehicleImpactAlarm"))
				alarms += "*" + getString(R.string.vehicleImpactAlarm) + "\n";
		if(getBooleanPreference("socialDistancingAlarm"))
				alarms += "*" + getString(R.string.socialDistancingAlarm) + "\n";
		if(getBooleanPreference("fallAlarm"))
				alarms += "*" + getString(R.string.fallAlarm) + "\n";
			if(getBooleanPreference("gpsOldPositionAlarm"))
				alarms += "*" + getString(R.string.gpsOldPositionAlarm) + "\n";
		if(getBooleanPreference("ipsOldPositionAlarm"))
				alarms += "*" + getString(R.string.ipsOldPositionAlarm) + "\n";
		if(getBooleanPreference("wifiOldPositionAlarm"))
				alarms += "*" + getString(R.string.wifiOldPositionAlarm) + "\n";
		
			
			
		// If no alarm preference is true, the view is set to an empty string.
		tvAlarms.setText(alarms);
		
		
		// The same variable is reused for the notification text, so it must be cleared after the
		// alarm text has been set.
		alarms ="";
		TextView tvNotification = (TextView) findViewById(R.id.tvNotification);
		
		if(getBooleanPreference("alarmChannel_web"))
		{
			alarms += "*" + getString(R.string.alarmChannel_web) + "\n";
			// The URL is appended after the newline of the channel line, prefixed with one space.
			alarms += " " + getStringPreference("alarmChannel_web_url");  
		}

		if(getBooleanPreference("alarmChannel_phoneCall"))
		{
			alarms += "*" + getString(R.string.alarmChannel_phoneCall) + "\n";
			// Reads four numbered keys: index 0 gives "alarmChannel_phoneCall_number" and indexes
			// 1 to 3 give the suffixes "2", "3" and "4". Blank entries are skipped.
			for(int index = 0; index < 4; index ++)
				if(!StringUtils.isBlank(getStringPreference("alarmChannel_phoneCall_number" +(index>0?index+1:""))))
					alarms += " " + getStringPreference("alarmChannel_phoneCall_number"+(index>0?index+1:"")) + "\n";
			
			// The fifth key can hold several numbers separated by ";"; "111;222" adds two lines, "
			// 111" and " 222".
			if (!StringUtils.isBlank(getStringPreference("alarmChannel_phoneCall_number5"))) {
				String[] vett = getStringPreference("alarmChannel_phoneCall_number5").split(";");
				for (int v = 0; v < vett.length; v++)
					alarms += " " + vett[v] + "\n";

			}
		}
		
		if(getBooleanPreference("alarmChannel_sms"))
		{
			alarms += "*" + getString(R.string.alarmChannel_sms) + "\n";
			// Same key scheme as the phone-call channel: an unsuffixed key, then "2" to "4", then
			// a ";"-separated list in key "5".
			for(int index = 0; index < 4; index ++)
				if(!StringUtils.isBlank(getStringPreference("alarmChannel_sms_number" +(index>0?index+1:""))))
					alarms += " " + getStringPreference("alarmChannel_sms_number"+(index>0?index+1:"")) + "\n";
			
			if (!StringUtils.isBlank(getStringPreference("alarmChannel_sms_number5"))) {
				String[] vett = getStringPreference("alarmChannel_sms_number5").split(";");
				for (int v = 0; v < vett.length; v++)
					alarms += " " + vett[v] + "\n";
			}
		}
		
		if (getBooleanPreference("alarmChannel_email")) {
			alarms += "*" + getString(R.string.alarmChannel_email) + "\n";
			// Email and VoIP each show a single destination taken from one preference.
			alarms += " " + getStringPreference("mail.out.recipient");
		}
		if (getBooleanPreference("alarmChannel_voip")) {
			alarms += "*" + getString(R.string.alarmChannel_voip) + "\n";
			alarms += " " + getStringPreference("alarmChannel_voip_number");
		}

		if (getBooleanPreference("alarmChannel_webSMS")) {
			alarms += "*" + getString(R.string.alarmChannel_webSMS) + "\n";
			// Unlike the channels above, there is no blank check before splitting: an empty
			// recipients string still yields one element and adds a line holding only a space.
			String [] vett = getStringPreference("alarmChannel_webSMS_recipients").split(";");
			for (int v = 0; v < vett.length; v++)
				alarms += " " + vett[v] + "\n";
		}
		
		tvNotification.setText(alarms);
		
	}
}
