/*
 * A foreground service that checks the battery once a minute and raises a low-battery alarm. The
 * Start action registers a receiver for TIME_TICK and shows an ongoing notification, and the Stop
 * action clears the app flag and stops the service. On each tick, a discharging level below the
 * configured limit raises the alarm. It goes as a local broadcast when tracking is enabled, or
 * otherwise to the web gateway. alarmTime records when it was last raised and throttles repeats,
 * and once charging resumes a web reset is sent while alarmTime is non-zero.
 */
package it.aldea.verticalman.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import base.BaseService;

import app.device.AsyncBundleTask;
import app.device.BundleTask;
import app.device.DeviceUtils;

import app.gateway.HwgGateway;

import app.monitor.Alarm;
import app.monitor.NetworkInfo2;

import it.aldea.verticalman.R;
import it.aldea.verticalman.VerticalManApp;
import it.aldea.verticalman.activity.VerticalManActivity;

import app.config.AppLicenseManager;
import app.config.AppLogger;
import app.config.CachedApplication;
import app.config.ConfigHelper;

import app.util.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckBatteryLevel extends BaseService {

	protected AppLogger logger;
	/**
	 * Epoch millis of the last raised alarm, 0 when none is pending. It is set by the local
	 * broadcast or a successful web send, and only a successful web reset clears it.
	 */
	protected long alarmTime;

	/**
	 * TIME_TICK arrives once a minute and is the only clock for the check. An exception in one
	 * check is logged, and the next tick tries again.
	 */
	private final BroadcastReceiver timerReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				if(logger.isDebugEnabled()) 
					logger.debug("CheckBatteryLevel - One Minute Timer message received");

				checkBatteryLevel();

			} catch (Exception e) {
				logger.error("E002", "CheckBatteryLevel - Timer.onReceive", e);
			}
		}
	};
	
	private void checkBatteryLevel() throws JSONException {

		if(!isPrefEnabled("batteryAlarm"))
			return;

		JSONObject bat = DeviceUtils.getBatteryInfo(this);
		// Any one of the three charging flags counts as charging.
		int batCharging = (bat.getBoolean("battery.charging") || bat.getBoolean("battery.charging.usb") || bat.getBoolean("battery.charging.ac"))?1:0; 

		// Drops the last character of battery.level before parsing, so a reading of 42 plus one
		// suffix character becomes 42.
		String  battLevel =bat.getString("battery.level").substring(0, bat.getString("battery.level").length()-1);

		// Triggers only while discharging and strictly below batteryAlarm_limit; with the default
		// limit of 0 the level would have to be negative.
		if((batCharging==0 && Integer.parseInt(battLevel) < getPrefInt("batteryAlarm_limit", 0))) {

			// Repeats wait persistAlarmResubmitElapse minutes (default 5) and the test is strictly
			// greater, so an alarm stamped 6 minutes ago fires again while one stamped 5 or 4
			// minutes ago does not.
			if( alarmTime ==0 || (alarmTime >0 && DateUtils.minutesSince(alarmTime)> getPrefInt("persistAlarmResubmitElapse", 5))) {

				logger.info("CheckBatteryLevel - Internal battery alarm ON");
				notifyBatteryAlarm();

			}
		}
		else {
			// Discharging at or above the limit does nothing, so alarmTime stays set until
			// charging starts.
			if(batCharging!=0) {
				if(isPrefEnabled("alarmChannel_web")) {
					if( alarmTime>0 ) {
						// The reset clears alarmTime once the server took it; else the next check retries it.
						sendBatteryAlarm(0);
					}
				}
			}
		}	
	}
	
	private boolean isActivityRunning() {

		return ConfigHelper.isTrackingEnabled(this);	
	}
		
	/**
	 * With tracking enabled, alarmTime is stamped as soon as the broadcast goes out. Otherwise the
	 * alarm goes to the web only if that channel is on, and it is stamped only after a successful
	 * send.
	 */
	private void notifyBatteryAlarm() {
		
		if( isActivityRunning() ) {
			logger.info("VM Activity Running");
			sendBroadcast(new Intent("it.aldea.verticalman.INTENT_BATTERY_LOW_ALARM"));
			alarmTime = System.currentTimeMillis();
		}
		else {
			logger.info("VM Activity NOT Running");
			if(isPrefEnabled("alarmChannel_web")) {
				sendBatteryAlarm(1);
			}
		}
	}
	
	/**
	 * Wraps the gateway call in an AsyncBundleTask. alarmType 1 sends the alarm with a start time,
	 * and any other value sends its end.
	 */
	private void sendBatteryAlarm(final int alarmType) {
		
		new AsyncBundleTask(new BundleTask() {
			
			@Override
			public void run() {
				
				try {

					Alarm alarm = new Alarm(2, "battery","alarm_description_battery", "" , "warningTimer", true,3,true,false,2);

					if(alarmType==1){

						alarm.setStartCondition(System.currentTimeMillis());
						
						try {

							Location location=null;
							WifiInfo wifiinfo=null;

							// Location and Wi-Fi info are attached only when their preferences are
							// on; otherwise null goes to the gateway.
							if(isPrefEnabled("sendGPS"))
								location=DeviceUtils.getLastBestLocation(CheckBatteryLevel.this);
							if(isPrefEnabled("notifyWiFiInfo_viaWeb"))
								wifiinfo=DeviceUtils.getWifiInfo(getApplicationContext());

							NetworkInfo2 netinfo=null;
							// With WiFi_IPS on, the app's runtime network state is sent; otherwise
							// a new NetworkInfo2 carries the Wi-Fi area looked up by the current
							// BSSID, plus the SSID.
							if(isPrefEnabled("WiFi_IPS"))
								netinfo = ((VerticalManApp)getApplicationContext()).getRuntimeState();
							else{
								netinfo = new NetworkInfo2();
								netinfo.setWifiInfo(((VerticalManApp)getApplicationContext()).getWifiArea(DeviceUtils.getBssid(getApplicationContext())), 0,DeviceUtils.getSsid(getApplicationContext()));
							}

							HwgGateway hwg=new HwgGateway(getPrefString("alarmChannel_web_url"));
							if(hwg.sendAlarm(getPrefString("deviceId"),alarm,location,wifiinfo,((VerticalManApp)getApplication()).getState(),netinfo)){
								alarmTime = System.currentTimeMillis();
								logger.info(getString(R.string.alarmNotifiedViaWeb));
							}
							else
								logger.error("E000", "Error impossible to notify the battery alarm via Web");
						} 
						catch (Throwable e1) {
							logger.error("E000", "Error notify via web the alarm "+getActivityName(alarm.getTypeCode()),e1);
						}
					}
					else {
						HwgGateway hwg=new HwgGateway(getPrefString("alarmChannel_web_url"));
						// The end message is built from the same battery alarm definition used for
						// the raise.
						if(hwg.sendAlarmEnd(getPrefString("deviceId"),alarm)) {
							alarmTime = 0;
							logger.info("Battery Alarm resetted");
						}
						else
							logger.error("E000", "Error impossible to notify the battery alarm RESET via Web");
					}
				}
				catch (Throwable t) {
					logger.error(t);
				} 
			}
		}).execute();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		logger=new AppLogger(this,"CheckBatteryLevel");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			try {

				if(intent!=null && intent.getAction()!=null) {

					if(intent.getAction().equals("it.aldea.verticalman.serviceCheckBatteryLevel.Start")) {

						// TIME_TICK is only delivered to receivers registered at runtime, so
						// registration happens here on Start.
						registerActionReceiver(timerReceiver, "android.intent.action.TIME_TICK");

						logger.info("Check Battery Service - Start");

						Intent notificationIntent = new Intent(this, VerticalManActivity.class);
						notificationIntent.setAction("it.aldea.verticalman.serviceCheckBatteryLevel");

						PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

						Bitmap icon = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);

						// The channel is created before the builder refers to its id.
						AppLicenseManager.createNotificationChannel(this, "it.aldea.verticalman.serviceCheckBatteryLevel", "VerticalMan Check Battery Level");

			            Notification notification;
						notification = new NotificationCompat.Builder(this, "it.aldea.verticalman.serviceCheckBatteryLevel")
		                    .setContentTitle("VerticalMan Check Battery Level")
		                    .setTicker("VerticalMan Check Battery Level")
		                    .setContentText("Check Battery Level Service")
		                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
		                    .setGroup("Silent group")
		                    .setGroupSummary(false)
		                    .setDefaults(-1)
		                    .setSmallIcon(R.mipmap.ic_launcher)
		                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false)).setContentIntent(contentIntent)
		                    .setOngoing(true).build();
		      
		                // Id 101 identifies the ongoing notification. Setting the
		                // CheckBatteryLevel app flag afterwards marks the service as started, and
		                // Stop clears that flag.
		                startForeground(101, notification);
		                
		        		((CachedApplication)getApplicationContext()).setFlag("CheckBatteryLevel");
					}
					else 					
						if(intent.getAction().equals("it.aldea.verticalman.serviceCheckBatteryLevel.Stop")) {

							logger.info("Check Battery Service - Stop");
							
							((CachedApplication)getApplicationContext()).clearFlag("CheckBatteryLevel");
							// Removes the notification before the service stops itself.
							stopForeground(true);
							stopSelf();
						}
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		catch (Throwable t) {
		}

		// START_STICKY asks the system to recreate the service after it is killed. The restart
		// delivers a null intent, which the action check above skips.
		return Service.START_STICKY;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
