package base;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.PreferenceUtils;
import app.monitor.Alarm;

import it.aldea.verticalman.activity.VerticalManActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's services: receivers that it unregisters when it stops, broadcasts within the
 * app, and the settings.
 */
public abstract class BaseService extends Service {
	private final List<BroadcastReceiver> receivers = new ArrayList<>();

	protected void registerActionReceiver(BroadcastReceiver receiver, String action) {
		ContextCompat.registerReceiver(this, receiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
		receivers.add(receiver);
	}

	/** To the app's screens and services, within the app. */
	protected void sendIntent(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	protected boolean isPrefEnabled(String key) {
		return prefs().getBoolean(key, false);
	}

	/** Numbers are kept as text in the settings. */
	protected int getPrefInt(String key, int defaultValue) {
		return PreferenceUtils.readInt(this, key, defaultValue);
	}

	protected String getPrefString(String key) {
		return prefs().getString(key, "");
	}

	/** The name shown for an alarm type code, e.g. "LB" for the low battery. */
	protected String getActivityName(String typeCode) {
		for (Alarm alarm : VerticalManActivity.alarmTypes) {
			int id = getResources().getIdentifier(alarm.getDescription(), "string", getPackageName());
			if (alarm.getTypeCode().equals(typeCode) && id != 0)
				return getString(id);
		}
		return typeCode;
	}

	@Override
	public void onDestroy() {
		for (BroadcastReceiver receiver : receivers)
			unregisterReceiver(receiver);
		receivers.clear();
		super.onDestroy();
	}
}
