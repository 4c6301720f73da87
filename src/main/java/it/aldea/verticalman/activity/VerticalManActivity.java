package it.aldea.verticalman.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import app.config.ConfigHelper;
import app.monitor.Alarm;

import it.aldea.verticalman.R;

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
			logger.info("Closing on " + intent.getAction());
			finishAffinity();
		}
	};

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
			ContextCompat.registerReceiver(this, closeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
			ConfigHelper.setAppRunning(this, true);
			if (checkLicense(true) && !checkSetupComplete())
				ConfigHelper.startConfigWizard(this);
		} catch (Exception e) {
			logger.error(e);
		}
	}

	@Override
	protected void onDestroy() {
		ConfigHelper.setAppRunning(this, false);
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
		if (item.getItemId() == R.id.action_summary) {
			startScreen(SummaryActivity.class, null);
			return true;
		}
		if (item.getItemId() == R.id.action_about) {
			startScreen(AboutActivity.class, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
