package it.aldea.verticalman.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.AppLicenseManager;
import app.config.AppLogger;
import app.config.ConfigHelper;
import app.device.PreferenceUtils;
import app.monitor.Alarm;
import app.monitor.GasDeviceStatus;
import app.monitor.GasInformation;
import app.monitor.GasStatus;
import app.util.StringUtils;

import base.BaseService;

import com.daldedor.metawear.MetaWearBoard;
import com.daldedor.metawear.module.AccelerometerBosch;

import it.aldea.verticalman.R;
import it.aldea.verticalman.VerticalManApp;
import it.aldea.verticalman.activity.VerticalManActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Runs the external sensor board while externalSensor is set: posture, no motion, battery and
 * charging, and the gas detector and heart-rate sensor it binds. It raises their alarms on the
 * main screen.
 */
public class PersistService extends BaseService {
	/** Turns the board's x acceleration (in g, scaled by 1000 less 20) into degrees: 1 g upright gives 90. */
	static float calibrationFactor = 10.9f;

	AppLogger logger;
	MetaWearBoard metaWearBoard;
	AccelerometerBosch accelerometer;
	int externalBatteryLevel;
	boolean externalCharging;
	final SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyyMMddHHmm");
	String lastMinuteJob;
	int lastGrade = Integer.MIN_VALUE;
	private boolean alarmDisabled;
	private long alarmDisabledAt;
	private long tiltSince;
	private long lastTiltSample;
	private GasBleService gas;
	private HeartBleService heart;

	/** Settings hold alarms back while they are open. */
	private final BroadcastReceiver disableReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			alarmDisabled = intent.getBooleanExtra("disableAlarms", false);
			alarmDisabledAt = System.currentTimeMillis();
		}
	};

	/** Commands from the settings and the Bluetooth services. */
	private final BroadcastReceiver serviceCommandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onServiceCommand(intent.getIntExtra("cmdId", 0), intent.getStringExtra("param"));
		}
	};

	private final ServiceConnection gasConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			gas = ((GasBleService.LocalBinder) binder).getService();
			gas.initialize();
			gas.connect(getPrefString("gas_device"));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			gas = null;
		}
	};

	private final ServiceConnection heartConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			heart = ((HeartBleService.LocalBinder) binder).getService();
			heart.initialize();
			heart.connect(getPrefString("heart_device"));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			heart = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		logger = new AppLogger(this, "PersistService");
		LocalBroadcastManager.getInstance(this).registerReceiver(disableReceiver, new IntentFilter("it.aldea.verticalman.INTENT_DISABLE_ALARMS"));
		LocalBroadcastManager.getInstance(this).registerReceiver(serviceCommandReceiver, new IntentFilter("it.aldea.verticalman.INTENT_SEND_SERVICE_COMMAND"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (metaWearBoard != null)
			return START_STICKY;
		try {
			AppLicenseManager.createNotificationChannel(this, "it.aldea.verticalman.service.PersistService", "VerticalMan External Sensor");
			Notification notification = new NotificationCompat.Builder(this, "it.aldea.verticalman.service.PersistService")
					.setContentTitle("VerticalMan External Sensor").setSmallIcon(R.mipmap.ic_launcher).setOngoing(true)
					.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, VerticalManActivity.class), PendingIntent.FLAG_IMMUTABLE))
					.build();
			startForeground(104, notification);
			ConfigHelper.setPersistServiceRunning(this, true);
			lastMinuteJob = minuteFormat.format(new Date());
			connectSensor();
			if (isPrefEnabled("gasAlarm") && !StringUtils.isBlank(getPrefString("gas_device")))
				bindService(new Intent(this, GasBleService.class), gasConnection, BIND_AUTO_CREATE);
			if (isPrefEnabled("heartRateAlarm") && !StringUtils.isBlank(getPrefString("heart_device")))
				bindService(new Intent(this, HeartBleService.class), heartConnection, BIND_AUTO_CREATE);
		} catch (Exception e) {
			logger.error(e);
		}
		return START_STICKY;
	}

	/** The board named by externalSensorDevice ("name" and address on the last line). */
	private void connectSensor() {
		String device = getPrefString("externalSensorDevice");
		if (StringUtils.isBlank(device)) {
			logger.error("E002", "External sensor not chosen");
			return;
		}
		String[] lines = device.split("\n");
		metaWearBoard = new MetaWearBoard(lines[lines.length - 1].trim());
		metaWearBoard.connectAsync();
		((VerticalManApp) getApplication()).setExternalSensorActive(true);
		logger.info("External sensor " + metaWearBoard.getMacAddress() + " connected");
		metaWearBoard.readDeviceInformationAsync().continueWith(new DeviceInfoHandler(this));
		metaWearBoard.chargeStatus().addRouteAsync(new ChargingStatusRoute(this));
		accelerometer = metaWearBoard.accelerometer();
		accelerometer.acceleration().addRouteAsync(new PostureRouteBuilder(this)).continueWith(new StartAccelerationHandler(this));
		accelerometer.noMotion().addRouteAsync(new NoMotionRouteBuilder(this)).continueWith(new NoMotionStartHandler(this, accelerometer.noMotion()));
	}

	@Override
	public void onDestroy() {
		if (metaWearBoard != null)
			metaWearBoard.disconnect();
		if (gas != null)
			unbindService(gasConnection);
		if (heart != null)
			unbindService(heartConnection);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(disableReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceCommandReceiver);
		ConfigHelper.setPersistServiceRunning(this, false);
		((VerticalManApp) getApplication()).setExternalSensorActive(false);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	boolean isAlarmDisabled() {
		return alarmDisabled;
	}

	/** Alarms held back for more than 30 minutes, by settings left open, come back. */
	void checkAlarmDisableTimeout() {
		if (alarmDisabled && System.currentTimeMillis() - alarmDisabledAt > 30 * 60000L) {
			alarmDisabled = false;
			logger.warn("Alarms held back for too long: let through again");
		}
	}

	/** Once a minute, on the sensor's samples: the service is alive, and the board's battery is read. */
	void everyMinuteJob(PersistService service) {
		lastMinuteJob = minuteFormat.format(new Date());
		ConfigHelper.setPersistServiceRunning(this, true);
		metaWearBoard.readBatteryLevelAsync().continueWith(new BatteryLevelLogger(new BatteryLevelHandler(new DeviceInfoHandler(this))));
	}

	/**
	 * The board's battery at or below extBatteryAlarm_limit while not charging raises the
	 * extBattery alarm; charging, or a level back above the limit, resets it.
	 */
	void checkExternalBattery() {
		boolean low = !externalCharging && externalBatteryLevel <= getPrefInt("extBatteryAlarm_limit", 0);
		if (low != VerticalManActivity.alarmTypes[9].isActive())
			sendAlarmCommand(low ? 11 : 10, "9");
	}

	boolean getBoolPref(String key, boolean defaultValue) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, defaultValue);
	}

	/** Open to the subscribers of this package, which the base class's protected access leaves out. */
	@Override
	protected boolean isPrefEnabled(String key) {
		return super.isPrefEnabled(key);
	}

	int getIntPref(String key, int defaultValue) {
		return getPrefInt(key, defaultValue);
	}

	/**
	 * The posture has been down for the posture alarm's notify delay (warningTimer seconds), and
	 * no posture alarm is on yet. Samples come several a second; a gap means it was up between.
	 */
	boolean shouldRaiseAlarm() {
		long now = System.currentTimeMillis();
		if (now - lastTiltSample > 2000)
			tiltSince = now;
		lastTiltSample = now;
		Alarm posture = VerticalManActivity.alarmTypes[0];
		return !posture.isActive() && now - tiltSince >= PreferenceUtils.readInt(this, posture.getNotifyDelayParameter(), 0) * 1000L;
	}

	/** A command to the main screen. */
	void sendAlarmCommand(int cmdId, String param) {
		sendIntent(new Intent("it.aldea.verticalman.INTENT_SEND_COMMAND").putExtra("cmdId", cmdId).putExtra("param", param));
	}

	/**
	 * 8 and 16: the gas detector or heart sensor chosen, connect it; 10 and 18: a new choice
	 * started, release it; 9 and 11: a device connected or disconnected; 12: gas data; 20: a
	 * heart rate.
	 */
	void onServiceCommand(int cmdId, String param) {
		switch (cmdId) {
			case 8:
				if (gas == null)
					bindService(new Intent(this, GasBleService.class), gasConnection, BIND_AUTO_CREATE);
				else
					gas.connect(getPrefString("gas_device"));
				break;
			case 10:
				if (gas != null)
					gas.disconnect();
				break;
			case 16:
				if (heart == null)
					bindService(new Intent(this, HeartBleService.class), heartConnection, BIND_AUTO_CREATE);
				else
					heart.connect(getPrefString("heart_device"));
				break;
			case 18:
				if (heart != null)
					heart.disconnect();
				break;
			case 9:
			case 11:
				logger.info("Device " + (cmdId == 9 ? "connected" : "disconnected"));
				sendAlarmCommand(6, getString(cmdId == 9 ? R.string.device_connected : R.string.device_disconnected));
				break;
			case 12:
				onGasData(param);
				break;
			case 20:
				onHeartRate(Integer.parseInt(param));
				break;
			default:
				logger.warn("Service command " + cmdId + " ignored");
		}
	}

	/** A gas record: a gas over its alarm, man down or panic raises the gas alarm with its details. */
	private void onGasData(String record) {
		String[] fields = record.split(",");
		GasDeviceStatus status = new GasDeviceStatus(fields);
		Alarm gasAlarm = VerticalManActivity.alarmTypes[7];
		ArrayList gases = status.buildInformationList(new HashMap(), status);
		if (!gases.isEmpty()) {
			GasInformation gasInfo = (GasInformation) gases.get(0);
			int gas = 0;
			while (!new GasStatus(fields[2].substring(2 * gas, 2 * gas + 2)).hasAlarm())
				gas++;
			gasAlarm.setGasName(gasInfo.getName());
			gasAlarm.setGasValue(fields[5 + gas]);
			gasAlarm.setGasUnits(gasInfo.getUnits());
			gasAlarm.setGasTimestamp(status.getTimestamp());
			sendAlarmCommand(11, "7");
		} else if (status.isManDown() || status.isPanic()) {
			gasAlarm.setDetails(status.isPanic() ? "panic" : "man down");
			sendAlarmCommand(11, "7");
		}
	}

	/** A heart rate outside 40 to 180 beats a minute raises the heart-rate alarm. */
	private void onHeartRate(int bpm) {
		logger.info("Heart rate " + bpm);
		if (isPrefEnabled("heartRateAlarm") && (bpm < 40 || bpm > 180)) {
			VerticalManActivity.alarmTypes[8].setDetails(bpm + " bpm");
			sendAlarmCommand(11, "8");
		}
	}
}
