/*
 * The main screen turns broadcasts from receivers registered in onCreate into commands and alarm
 * raises. It counts alarms down, shows and sounds them, sends them through AlarmChannels, and
 * places the calls those channels return one at a time as the user comes back to the screen.
 * shownAlarm, preAlarmTimer and pendingCalls are shared by raiseAlarm, resetAlarm and onResume.
 * The static alarmTypes entries are the same objects the external sensor service reads and raises
 * by index. onCreate also schedules a restart watchdog and asks for vehicle transitions. Only once
 * the licence check passes does it open the wizard for an incomplete setup and start services from
 * the settings.
 */
package it.aldea.verticalman.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;

import app.config.AppLicenseManager;
import app.config.ConfigHelper;
import app.data.StatusReport;
import app.device.DeviceUtils;
import app.device.PreferenceUtils;
import app.device.SoundManager;
import app.monitor.Alarm;
import app.monitor.BeaconTracker;

import it.aldea.verticalman.R;
import it.aldea.verticalman.VerticalManApp;
import it.aldea.verticalman.receiver.ActivityTransitionBroadcastReceiver;
import it.aldea.verticalman.receiver.RestartAlarmReceiver;
import it.aldea.verticalman.service.CheckBatteryLevel;
import it.aldea.verticalman.service.InactivityService;
import it.aldea.verticalman.service.PersistService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;

/**
 * The main screen: it holds the licence gate, starts the setup wizard while the setup is
 * incomplete, and shows the alarm state, the last message and the posture progress.
 */
public class VerticalManActivity extends VerticalManBaseActivity {

	/**
	 * One alarm per type that Alarm.getTypeCode knows, at the index its senders use: 0 posture, 1
	 * motion, 2 battery (as CheckBatteryLevel builds it), 10 panic button.
	 */
	public static Alarm[] alarmTypes = {
		new Alarm(0, "posture", "alarm_description_posture", "preAlarmTimer", "warningTimer", true, 1, false, false, 1),
		new Alarm(1, "motion", "alarm_description_motion", "preAlarmTimer", "warningTimer", true, 1, false, false, 1),
		new Alarm(2, "battery", "alarm_description_battery", "", "warningTimer", true, 3, true, false, 2),
		new Alarm(3, "SOS", "alarm_description_SOS", "", "warningTimer", true, 1, false, false, 1),
		new Alarm(4, "fall", "alarm_description_fall", "preAlarmTimer", "warningTimer", true, 1, false, false, 1),
		new Alarm(5, "vehicleImpact", "alarm_description_vehicleImpact", "preAlarmTimer", "warningTimer", true, 1, false, false, 1),
		new Alarm(6, "impact", "alarm_description_impact", "preAlarmTimer", "warningTimer", true, 1, false, false, 1),
		new Alarm(7, "gas", "alarm_description_gas", "", "warningTimer", true, 1, false, false, 1),
		new Alarm(8, "heartRate", "alarm_description_heartRate", "", "warningTimer", true, 1, false, false, 1),
		new Alarm(9, "extBattery", "alarm_description_extBattery", "", "warningTimer", true, 3, true, false, 2),
		new Alarm(10, "panicButton", "alarm_description_panicButton", "", "warningTimer", true, 1, false, false, 1),
		new Alarm(11, "noGSM", "alarm_description_noGSM", "", "warningTimer", true, 3, true, false, 2),
		new Alarm(12, "noGPS", "alarm_description_noGPS", "", "warningTimer", true, 3, true, false, 2),
	};

	/** Closes the app when the licence is refused or the app is told to close. */
	private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// finishAffinity closes this activity and every activity below it in the same task.
			logger.info("Closing on " + intent.getAction());
			finishAffinity();
		}
	};

	/** Every 15 minutes RestartAlarmReceiver starts the app again if its service has gone. */
	private void scheduleRestartWatchdog() {
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every onCreate,
		// so AlarmManager replaces the earlier schedule instead of adding another. The first
		// firing comes 15 minutes after the call.
		PendingIntent watchdog = PendingIntent.getBroadcast(this, 0, new Intent(this, RestartAlarmReceiver.class),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, watchdog);
	}

	/** Getting in and out of a vehicle, from Play services, for ActivityTransitionBroadcastReceiver. */
	private void requestVehicleTransitions() {
		try {
			List<ActivityTransition> transitions = new ArrayList<>();
			transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE)
					.setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
			transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE)
					.setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
			Intent intent = new Intent("it.aldea.verticalman.activityrecognition.INTENT_ACTIVITIES")
					.setClass(this, ActivityTransitionBroadcastReceiver.class);
			// Mutable because the transition results are added to this intent when it is delivered
			// to the receiver.
			PendingIntent pending = PendingIntent.getBroadcast(this, 1, intent,
					PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			// A failure reported later through the task, or one thrown at once and caught below,
			// is only logged, and the app runs on without transitions.
			ActivityRecognition.getClient(this).requestActivityTransitionUpdates(new ActivityTransitionRequest(transitions), pending)
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							logger.error("E002", "Vehicle transitions not available", e);
						}
					});
		} catch (Throwable e) {
			logger.error("E002", "Vehicle transitions not available", e);
		}
	}

	/** Commands from the app, its receivers and services (globally and within the app): cmdId and param. */
	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without cmdId reads as 0, which onCommand ignores with a warning.
			onCommand(intent.getIntExtra("cmdId", 0), intent.getStringExtra("param"));
		}
	};

	/** The SOS key and the battery alarm. */
	private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any action other than the SOS one, meaning the battery-low intent, raises index 2;
			// SOS is index 3.
			raiseAlarm("it.aldea.verticalman.INTENT_USER_SOS".equals(intent.getAction()) ? 3 : 2);
		}
	};

	/** Settings and the wizard hold alarms back while they are open. */
	private final BroadcastReceiver disableReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as false, which lets alarms through. Services are then
			// refreshed, since the settings may have changed while alarms were held back.
			alarmsDisabled = intent.getBooleanExtra("disableAlarms", false);
			logger.info("Alarms " + (alarmsDisabled ? "held back" : "let through"));
			if (!alarmsDisabled)
				updateServices();
		}
	};

	/** A status enquiry by SMS. */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String number = intent.getStringExtra("sms_number");
			final String format = intent.getStringExtra("format");
			// The report is built here, on the receiver's thread; only the sending runs on a new
			// thread.
			final StatusReport report = buildStatusReport();
			new Thread(new Runnable() {
				@Override
				public void run() {
					channels.sendStatus(report, number, format);
				}
			}).start();
		}
	};

	/** Settings, the settings gate and a push message ask for the configuration server's. */
	private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			fetchConfigFromServer();
		}
	};

	/** From WatchMessageService: "type;payload", a watch connected (3) or none (8); the watch's own data is shown as it came. */
	private final BroadcastReceiver watchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			logger.info("Watch message " + message);
			// Only the "3;" and "8;" messages are replaced by a localized text; any other message
			// is shown raw through command 6.
			if (message.startsWith("3;") || message.startsWith("8;"))
				onCommand(6, getString(message.startsWith("3;") ? R.string.watch_connected : R.string.watch_disconnected));
			else
				onCommand(6, message);
		}
	};

	private AlarmChannels channels;
	/**
	 * Set only by disableReceiver. While true, raiseAlarm returns early, but resetAlarm still
	 * works.
	 */
	private boolean alarmsDisabled;
	/**
	 * The running pre-alarm countdown, or null. resetAlarm cancels it only when it belongs to the
	 * shown alarm.
	 */
	private CountDownTimer preAlarmTimer;
	/**
	 * The alarm whose text is on screen. show sets it, and a reset of that same alarm clears it.
	 */
	private Alarm shownAlarm;
	/**
	 * Call intents from channels.calls() still to be placed. Each fireAlarm and each resetAlarm
	 * empties the list first.
	 */
	private final List<Intent> pendingCalls = new ArrayList<>();

	public VerticalManActivity() {
		super("VerticalManActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRenewalEnabled(true);
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_vertical_man);
			IntentFilter filter = new IntentFilter("it.aldea.android.NO_LICENSE");
			filter.addAction("it.aldea.android.INTENT_CLOSE_APP");
			// Not exported, so only broadcasts from this app can close it; onDestroy unregisters
			// it.
			ContextCompat.registerReceiver(this, closeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
			channels = new AlarmChannels(this, logger);
			progressController = new SoundManager(logger);
			progressController.init(this);
			addReceiver(commandReceiver, "it.aldea.verticalman.INTENT_SEND_COMMAND");
			// The same receiver is registered a second time through addReceiverWithScope, so
			// commands arrive by either route.
			addReceiverWithScope(commandReceiver, "it.aldea.verticalman.INTENT_SEND_COMMAND", true);
			addReceiver(alarmReceiver, "it.aldea.verticalman.INTENT_USER_SOS");
			addReceiver(alarmReceiver, "it.aldea.verticalman.INTENT_BATTERY_LOW_ALARM");
			addReceiver(statusReceiver, "it.aldea.verticalman.INTENT_SYSTEM_STATUS_REQUEST");
			addReceiverWithScope(disableReceiver, "it.aldea.verticalman.INTENT_DISABLE_ALARMS", true);
			addReceiver(configReceiver, "it.aldea.verticalman.INTENT_CHECK_CONFIG_UPDATE");
			addReceiverWithScope(watchReceiver, "it.aldea.verticalman.INTENT_WATCH_MESSAGE", true);
			((Button) findViewById(R.id.btnStopAlarm)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resets whichever alarm is on screen, including one still counting down.
					if (shownAlarm != null)
						resetAlarm(shownAlarm.getId());
				}
			});
			// Cleared again in onDestroy.
			ConfigHelper.setAppRunning(this, true);
			scheduleRestartWatchdog();
			requestVehicleTransitions();
			// Even when the wizard opens, updateServices still runs straight after it.
			if (checkLicense(true)) {
				if (!checkSetupComplete())
					ConfigHelper.startConfigWizard(this);
				updateServices();
			}
		} catch (Exception e) {
			// Setup failures are logged, not rethrown, and the screen stays open.
			logger.error(e);
		}
	}

	/** The battery check, touch inactivity, external sensor and indoor areas run as the settings ask, the others stop. */
	private void updateServices() {
		// A key set to true starts its service with the Start action as a foreground service; a
		// key set to false sends the Stop action through startService.
		toggleService(CheckBatteryLevel.class, "batteryAlarm", "it.aldea.verticalman.serviceCheckBatteryLevel.");
		toggleService(InactivityService.class, "inactivity", "it.aldea.verticalman.service.InactivityService.");
		Intent persist = new Intent(this, PersistService.class);
		if (getBooleanPreference("externalSensor"))
			ContextCompat.startForegroundService(this, persist);
		else
			stopService(persist);
		// The IPS preference switches beacon ranging on or off.
		rangeBeacons(getBooleanPreference("IPS"));
	}

	/**
	 * While on, each ranging's nearest beacon of IPS_areas is the app's indoor area, counting a beacon
	 * when its area's rssiMin is 0 (no minimum) or its RSSI is at or above minus the size of rssiMin,
	 * so 75 and -75 both mean -75 dBm; with none, the area is no longer detected.
	 */
	private void rangeBeacons(boolean on) {
		BeaconManager beacons = BeaconManager.getInstanceForApplication(this);
		// A region with all identifiers null matches every beacon.
		Region everywhere = new Region("IPS", null, null, null);
		// Notifiers are removed before anything else, so repeated updateServices calls never stack
		// notifiers, each with its own tracker.
		beacons.removeAllRangeNotifiers();
		if (!on) {
			beacons.stopRangingBeacons(everywhere);
			return;
		}
		final VerticalManApp app = (VerticalManApp) getApplication();
		final BeaconTracker tracker = new BeaconTracker();
		// Areas are read once here, so edits to IPS_areas take effect at the next rangeBeacons
		// call.
		tracker.loadConfigs(getStringPreference("IPS_areas"));
		beacons.addRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> seen, Region region) {
				Beacon nearest = null;
				// Example: with rssiMin -75, a beacon at -70 dBm passes (-70 >= -75) and one at
				// -80 does not. Of the beacons that pass, the one with the smallest distance wins.
				for (Beacon beacon : seen)
					if (tracker.hasConfig(beacon) && (tracker.findConfig(beacon).getRssiMin() == 0
							|| beacon.getRssi() >= -Math.abs(tracker.findConfig(beacon).getRssiMin()))
							&& (nearest == null || beacon.getDistance() < nearest.getDistance()))
						nearest = beacon;
				if (nearest != null)
					tracker.recordBeacon(nearest);
				else
					tracker.setDetected(false);
				// The state is published after every ranging cycle, whether a beacon was found or
				// not.
				app.setState(tracker);
			}
		});
		beacons.startRangingBeacons(everywhere);
	}

	private void toggleService(Class<?> service, String key, String action) {
		boolean on = getBooleanPreference(key);
		// Example: inactivity set to true gives the action
		// "it.aldea.verticalman.service.InactivityService.Start".
		Intent intent = new Intent(this, service).setAction(action + (on ? "Start" : "Stop"));
		if (on)
			ContextCompat.startForegroundService(this, intent);
		else
			startService(intent);
	}

	void onCommand(int cmdId, String param) {
		// An id outside commandNames is logged as its number.
		logger.info("Command " + (cmdId >= 0 && cmdId < commandNames.length ? commandNames[cmdId] : Integer.toString(cmdId)) + " " + param);
		try {
			switch (cmdId) {
				case 6:
					((TextView) findViewById(R.id.tvMessage)).setText(param);
					break;
				case 8: {
					// Example: "35;60" shows 35° and sets the bar to 60. A malformed param throws,
					// and the catch below logs it.
					String[] gradePercent = param.split(";");
					((TextView) findViewById(R.id.tvPosture)).setText(gradePercent[0] + "°");
					((ProgressBar) findViewById(R.id.pbPosture)).setProgress(Integer.parseInt(gradePercent[1]));
					break;
				}
				case 10:
					// The param is an alarmTypes index; for example, "9" is extBattery.
					resetAlarm(Integer.parseInt(param));
					break;
				case 11:
					raiseAlarm(Integer.parseInt(param));
					break;
				case 13:
				case 14: {
					final int command = cmdId;
					final String access = param;
					new Thread(new Runnable() {
						@Override
						public void run() {
							channels.sendAccess(command, access);
						}
					}).start();
					break;
				}
				case 20:
					// recreate runs onDestroy and then onCreate again, so receivers, the watchdog
					// and the services are set up anew.
					recreate();
					break;
				default:
					logger.warn("Command " + cmdId + " ignored");
			}
		} catch (Exception e) {
			logger.error("E002", "Command " + cmdId + " " + param + " failed", e);
		}
	}

	/**
	 * The alarm of that index: with a pre-alarm delay it counts down first, and the user can stop
	 * it; then, or at once, it is shown and sent on every channel.
	 */
	void raiseAlarm(int index) {
		final Alarm alarm = alarmTypes[index];
		if (alarmsDisabled) {
			logger.info("Alarm " + alarm.getName() + " held back");
			return;
		}
		// After the update, only status 1 (pre-alarm) and status 2 (fire) act here; any other
		// status leaves the screen as it is.
		alarm.updateCondition(true);
		if (alarm.getStatus() == 1) {
			// The alarm names the preference that holds its delay in seconds. A delay of 0 or less
			// moves the alarm straight to status 2.
			int delay = PreferenceUtils.readInt(this, alarm.getPreAlarmDelayParameter(), 0);
			if (delay > 0) {
				show(alarm, getString(R.string.prealarm_countdown, getStringResource(alarm.getDescription()), delay));
				sound(R.raw.prealarm, alarm);
				// Example: a delay of 5 gives a 5000 ms countdown that ticks every second.
				preAlarmTimer = new CountDownTimer(delay * 1000L, 1000) {
					@Override
					public void onTick(long left) {
						// Rounds up: 4300 ms left gives (4300 + 999) / 1000 = 5. The shown count
						// therefore runs from the delay down to 1, never 0.
						show(alarm, getString(R.string.prealarm_countdown, getStringResource(alarm.getDescription()), (int) ((left + 999) / 1000)));
					}

					@Override
					public void onFinish() {
						// Cleared before firing, so a later reset does not cancel a timer that has
						// already finished.
						preAlarmTimer = null;
						alarm.setStatus(2);
						fireAlarm(alarm);
					}
				}.start();
				// Returns here so that the alarm fires only from onFinish.
				return;
			}
			alarm.setStatus(2);
		}
		if (alarm.getStatus() == 2)
			fireAlarm(alarm);
	}

	private void fireAlarm(final Alarm alarm) {
		show(alarm, getString(R.string.alarm_shown, getStringResource(alarm.getDescription())));
		sound(R.raw.alarm, alarm);
		if (getBooleanPreference("flash_on_alarm"))
			((VerticalManApp) getApplication()).startFlashing();
		logger.info("Alarm " + alarm.getName() + " raised");
		// Sending runs on its own thread, off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				channels.sendAlarm(alarm);
			}
		}).start();
		// Calls left from an earlier alarm are dropped, and the first call of the new list starts
		// at once.
		pendingCalls.clear();
		pendingCalls.addAll(channels.calls());
		callNext();
	}

	/** The next call, once the one before has ended and the user is back. */
	private void callNext() {
		// Places one call per invocation. The next call is placed from onResume, when the user
		// returns from the call screen.
		if (!pendingCalls.isEmpty()) {
			Intent call = pendingCalls.remove(0);
			try {
				startActivity(call);
				logger.info("Alarm call " + call.getData());
			} catch (Exception e) {
				logger.error("E004", "Alarm call " + call.getData() + " failed", e);
				// A call that fails to start moves straight on to the next one; this recursion
				// ends when the list is empty.
				callNext();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Calls continue only while the shown alarm is still active.
		if (shownAlarm != null && shownAlarm.isActive())
			callNext();
	}

	/** Stops the alarm of that index: the pre-alarm, the sound, the flashing; the channels are told that it ended. */
	void resetAlarm(int index) {
		final Alarm alarm = alarmTypes[index];
		// Read before alarm.reset(), so the end is sent only for an alarm that was triggered
		// before this reset.
		boolean wasTriggered = alarm.isTriggered();
		// A countdown of a different alarm keeps running.
		if (preAlarmTimer != null && shownAlarm == alarm) {
			preAlarmTimer.cancel();
			preAlarmTimer = null;
		}
		alarm.reset();
		// Calls, sound and flashing stop on any reset, even of an alarm not on screen.
		pendingCalls.clear();
		hideProgress();
		((VerticalManApp) getApplication()).stopFlashing();
		if (shownAlarm == alarm) {
			shownAlarm = null;
			((TextView) findViewById(R.id.tvAlarmState)).setText(R.string.no_alarm);
			findViewById(R.id.btnStopAlarm).setVisibility(View.GONE);
		}
		logger.info("Alarm " + alarm.getName() + " reset");
		if (wasTriggered)
			new Thread(new Runnable() {
				@Override
				public void run() {
					channels.sendAlarmEnd(alarm);
				}
			}).start();
	}

	private void show(Alarm alarm, String text) {
		// The alarm shown last takes the screen; resetting an earlier alarm then leaves the screen
		// alone.
		shownAlarm = alarm;
		((TextView) findViewById(R.id.tvAlarmState)).setText(text);
		findViewById(R.id.btnStopAlarm).setVisibility(View.VISIBLE);
	}

	/** The sound at alarmVolume, unless the alarm is silent. */
	private void sound(int sound, Alarm alarm) {
		if (alarm.isSilent())
			return;
		// alarmVolume defaults to 20 percent when it is unset, and the device volume is set before
		// the sound plays.
		DeviceUtils.setVolumePercent(this, PreferenceUtils.readInt(this, "alarmVolume", 20));
		showProgressDelayed(sound);
	}

	/** The device's facts for a status enquiry. */
	private StatusReport buildStatusReport() {
		StatusReport report = new StatusReport();
		VerticalManApp app = (VerticalManApp) getApplication();
		try {
			// deviceId fills both the name and the id.
			report.setName(getStringPreference("deviceId"));
			report.setDeviceId(getStringPreference("deviceId"));
			report.setAppVersion(AppLicenseManager.getVersionName(this, true));
			// Level 0 means no alarm on screen, 1 an alarm shown but not triggered, such as one
			// counting down, and 2 a triggered alarm.
			report.setStatus(shownAlarm != null && shownAlarm.isTriggered() ? 1 : 0);
			report.setLevelIndex(shownAlarm == null ? 0 : shownAlarm.isTriggered() ? 2 : 1);
			report.setGsmLabel(DeviceUtils.getNetworkGeneration(this));
			JSONObject battery = DeviceUtils.getBatteryInfo(this);
			report.setHasBattery(true);
			// Example: "85%" becomes 85.
			report.setBattery(Integer.parseInt(battery.getString("battery.level").replace("%", "")));
			report.setCharging(battery.getBoolean("battery.charging"));
			Location location = DeviceUtils.getLastBestLocation(this);
			report.setHasGps(location != null);
			if (location != null) {
				report.setGpsTime(location.getTime());
				report.setGpsAccuracy(Math.round(location.getAccuracy()));
			}
			if (app.getState() != null)
				report.setIpsTime(app.getState().getLastSeen());
			report.setExternalSensor(app.isExternalSensorActive());
			String configured = getStringPreference("configurationDate");
			if (!configured.isEmpty())
				report.setConfigurationTimestamp(new SimpleDateFormat("dd MMM yyyy HH:mm:ss", java.util.Locale.UK).parse(configured).getTime());
		} catch (Exception e) {
			// Any failure stops filling the report at that point, but the fields set so far are
			// still returned.
			logger.error(e);
		}
		return report;
	}

	@Override
	protected void onDestroy() {
		// Cancelled so a countdown cannot fire after the screen is gone.
		if (preAlarmTimer != null)
			preAlarmTimer.cancel();
		ConfigHelper.setAppRunning(this, false);
		// closeReceiver was registered directly in onCreate, so it is released here.
		unregisterReceiver(closeReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startScreen(SettingsAccessActivity.class, null);
			return true;
		}
		if (item.getItemId() == R.id.action_summary) {
			startScreen(SummaryActivity.class, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
