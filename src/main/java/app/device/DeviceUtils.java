/*
 * Static helpers that read and change device state through Android system services: battery, audio
 * volumes, screen brightness and state, connectivity, SIM subscriptions, location, Wi-Fi and
 * overlay permission. They also include small formatters that turn bundles, JSON objects,
 * preferences and lists into strings or table rows. collectDeviceState and applySettings share one
 * JSON key scheme ("volume.*", "audio.*", "screen.brightness*"), so a snapshot taken by the first
 * can be fed back through the second. isCharging reads the battery snapshot that
 * collectDeviceState also starts from. The SIM helpers build on getActiveSubscriptions, where a
 * null result means the list could not be read.
 */
package app.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppLicenseManager;
import app.data.NamedValue;
import app.util.DurationUtils;
import app.util.Formats;
import app.util.StringUtils;

public abstract class DeviceUtils {
	private static Hashtable cache = new Hashtable();
	private static final String utilsTag = AppLicenseManager.getAppName() + " Utils";

	/**
	 * Hashes the bytes with the named MessageDigest algorithm and returns lowercase hex; an
	 * unknown algorithm name throws NoSuchAlgorithmException to the caller.
	 */
	public static String digestHex(byte[] content, String algorithm) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		byte[] buffer = content;
		byte[] digest = md.digest(buffer);
		// Signum 1 makes BigInteger read the digest as unsigned, but leading zero nibbles vanish:
		// a digest starting with byte 0x0f prints as "f…", so a 32-byte SHA-256 digest can come
		// out under 64 characters before the loop pads it.
		String hexStr = (new BigInteger(1, digest)).toString(16);
		// keep the leading zeros of the digest
		while (hexStr.length() < digest.length * 2)
			hexStr = "0" + hexStr;
		return hexStr;
	}

	/**
	 * Reads the airplane flag by its setting name; a missing setting defaults to 0, which reads as
	 * off.
	 */
	public static boolean isAirplaneModeOn(Context context) {
		return Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0;
	}

	public static boolean isLowRamDevice(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return am.isLowRamDevice();
	}

	/**
	 * Only NameNotFoundException is treated as absent; any other failure from the package manager
	 * propagates to the caller.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Matches the device by exact build brand and model strings, ignoring case.
	 */
	public static boolean isUnihertzAtom() {
		return Build.BRAND.equalsIgnoreCase("Unihertz")
				&& Build.MODEL.equalsIgnoreCase("Atom");
	}

	/**
	 * True when the battery snapshot reports a charging status or a USB or AC plug; any failure
	 * while building or reading the snapshot, such as a missing key, gives false.
	 */
	public static boolean isCharging(Context context) {
		try {
			JSONObject info = DeviceUtils.getBatteryInfo(context);
			return info.getBoolean("battery.charging")
					|| info.getBoolean("battery.charging.usb")
					|| info.getBoolean("battery.charging.ac");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A device with no adapter reads as disabled.
	 */
	public static boolean isBluetoothEnabled() {
		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		if (null == bta)
			return false;
		else
			return bta.isEnabled();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static boolean isDeviceSecure(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) (context
				.getSystemService(Context.KEYGUARD_SERVICE));
		return keyguardManager.isDeviceSecure();
	}

	/**
	 * From API 23 the keyguard's isDeviceSecure answers directly; older releases count the screen
	 * as locked if the legacy pattern-lock setting is on or the keyguard reports itself secure.
	 */
	public static boolean isScreenLockEnabled(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return isDeviceSecure(context);
		return isPatternLockEnabled(context) || isKeyguardSecure(context);
	}

	/**
	 * A null subscription list, meaning it could not be read, counts as not having multiple SIMs.
	 */
	public static boolean hasMultipleSims(Context context) {
		ArrayList subInfoList = DeviceUtils
				.getActiveSubscriptions(context);
		return subInfoList != null && subInfoList.size() > 1;
	}

	/**
	 * API 28 and later ask LocationManager; earlier releases treat any non-blank list of allowed
	 * providers as enabled, so a list naming only the network provider still returns true.
	 */
	public static boolean isLocationEnabled(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			LocationManager manager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			if (manager != null)
				return manager.isLocationEnabled();
			else
				return false;
		} else {
			String locationMode = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !StringUtils.isBlank(locationMode);
		}
	}

	/**
	 * Returns a boxed Boolean; a blank operator name gives false.
	 */
	public static Boolean hasNetworkOperator(Context context) {
		String networkOperatorName = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
		return !StringUtils.isBlank(networkOperatorName);
	}

	/**
	 * No active network gives false, and a network that is still connecting also reads as not
	 * connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo activeNetwork = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static boolean isKeyguardSecure(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) (context
				.getSystemService(Context.KEYGUARD_SERVICE));
		return keyguardManager.isKeyguardSecure();
	}

	/**
	 * Reads the legacy pattern-lock setting; if the setting does not exist, the exception is
	 * swallowed and false is returned.
	 */
	private static boolean isPatternLockEnabled(Context context) {
		ContentResolver cr = context.getContentResolver();
		boolean lockPatternEnable = false;
		try {
			lockPatternEnable = Settings.Secure.getInt(cr,
					Settings.Secure.LOCK_PATTERN_ENABLED) == 1;
		} catch (Settings.SettingNotFoundException e) {
		}
		return lockPatternEnable;
	}

	public static boolean isInCall2(Context context) {
		TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
		return tm.isInCall();
	}


	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	public static boolean isScreenOn2(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            boolean screenOn = false;
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
            return screenOn;
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        }
	}

	public static boolean isSkypeInstalled(Context context) {
		return isPackageInstalled(context, "com.skype.raider");
	}

	public static boolean isSureLockInstalled(Context context) {
		return isPackageInstalled(context, "com.gears42.surelock");
	}

    /**
     * True only when the activity resolved for the home intent belongs to that exact package id,
     * compared case-sensitively.
     */
    public static boolean isSureLockDefaultHome(Context context) {
        return getHomePackage(context).equals("com.gears42.surelock");
    }

	public static boolean isWhatsAppInstalled(Context context) {
		return isPackageInstalled(context, "com.whatsapp");
	}

	/**
	 * Adds one two-cell row per map key in the map's iteration order, key on the left and value on
	 * the right; keys must be Strings and values CharSequences, or the casts throw
	 * ClassCastException.
	 */
	public static void fillKeyValueTable(Context context, TableLayout table,
			AbstractMap keyValue, int fontSize) {
		Iterator iter = keyValue.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			TableRow row = new TableRow(context);
			TextView keyCell = new TextView(context);
			keyCell.setText(key);
			keyCell.setPadding(2, 0, 5, 0);
			keyCell.setTextSize(fontSize);
			row.addView(keyCell);
			TextView valueCell = new TextView(context);
			valueCell.setText((CharSequence) keyValue.get(key));
			valueCell.setPadding(2, 0, 5, 0);
			valueCell.setTextSize(fontSize);
			row.addView(valueCell);
			table.addView(row);
		}
	}

	/**
	 * Lays the flat list out colsPerRow cells at a time, coloring the first row with headerFg and
	 * every later row with cellFg. Example: five items with colsPerRow 2 give rows [0,1], [2,3]
	 * and [4].
	 */
	public static void fillTableRows(Context context, TableLayout table,
			ArrayList list, int colsPerRow, int headerFg, int cellFg,
			int fontSize) {
		int index = 0;
		int row = 0;
		while (index < list.size()) {
			TableRow tableRow = new TableRow(context);
			// Checking index in the loop condition ends the last row early when the list runs out
			// partway through it.
			for (int col = 0; index < list.size() && col < colsPerRow; col++) {
				TextView cell = new TextView(context);
				cell.setText((CharSequence) list.get(index));
				cell.setTextSize(fontSize);
				cell.setPadding(2, 0, 5, 0);
				if (row == 0)
					cell.setTextColor(headerFg);
				else
					cell.setTextColor(cellFg);
				tableRow.addView(cell);
				index++;
			}
			row++;
			table.addView(tableRow);
		}
	}

	public static void openUrl(Context context, String url) {
		if (StringUtils.isBlank(url))
			return;
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		context.startActivity(i);
	}

	/**
	 * Subtracts the time since boot, deep sleep included, from the wall clock to get the boot
	 * instant. It then passes that instant and now to DurationUtils.secondsBetween, so the result
	 * is the span since boot as that helper measures it, not a timestamp.
	 */
	public static long getBootTime() {
		long bornMillis = new Date().getTime() - SystemClock.elapsedRealtime();
		long nowMillis = new Date().getTime();
		long bornSeconds = DurationUtils.secondsBetween(bornMillis, nowMillis);
		return bornSeconds;
	}

	/**
	 * percent is on a 0 to 100 scale; each of the seven streams is set to that fraction of its own
	 * maximum, truncated toward zero. Example: 50 on a stream whose maximum is 15 gives 7.5, set
	 * as 7. Flags 0 shows no volume UI and plays no sound.
	 */
	public static void setVolumePercent(Context context, float percent) {
		float volumePercent = percent / 100;
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_ALARM,
				(int) (am.getStreamMaxVolume(AudioManager.STREAM_ALARM) * volumePercent), 0);
		am.setStreamVolume(AudioManager.STREAM_DTMF,
				(int) (am.getStreamMaxVolume(AudioManager.STREAM_DTMF) * volumePercent), 0);
		am.setStreamVolume(AudioManager.STREAM_MUSIC,
				(int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volumePercent), 0);
		am.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
				(int) (am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * volumePercent), 0);
		am.setStreamVolume(AudioManager.STREAM_RING,
				(int) (am.getStreamMaxVolume(AudioManager.STREAM_RING) * volumePercent), 0);
		am.setStreamVolume(AudioManager.STREAM_SYSTEM,
				(int) (am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) * volumePercent), 0);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
				(int) (am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * volumePercent), 0);
	}

	/**
	 * Writes one "key : value" line per entry; values of any type other than String, Integer,
	 * Boolean, Float, Long or Double get a fixed placeholder line, and null values get it too
	 * because instanceof is false for null.
	 */
	public static String bundleToString(Bundle bundle) {
		String out = "";
		if(bundle == null)
			return out;
		Set<String> keys = bundle.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			out += key + " : ";
			if (bundle.get(key) instanceof String)
				out += bundle.getString(key) + "\n";
			else if (bundle.get(key) instanceof Integer)
				out += bundle.getInt(key) + "\n";
			else if (bundle.get(key) instanceof Boolean)
				out += bundle.getBoolean(key) + "\n";
			else if (bundle.get(key) instanceof Float)
				out += bundle.getFloat(key) + "\n";
			else if (bundle.get(key) instanceof Long)
				out += bundle.getLong(key) + "\n";
			else if (bundle.get(key) instanceof Double)
				out += bundle.getDouble(key) + "\n";
			else {
				out += "KEY VALUE NOT RECOGNIZED TYPE\n";
			}
		}
		return out;
	}

	/**
	 * Replays a snapshot shaped like collectDeviceState's output. The system brightness settings
	 * are written only below API 30 or when WRITE_SETTINGS is granted, while window brightness,
	 * volumes and audio mode are applied in every case.
	 */
	public static void applySettings(Context context, JSONObject info)
			throws JSONException {
		if (info == null)
			return;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
				|| context.checkSelfPermission(Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
			// Any mode string other than "Automatic", ignoring case, selects manual brightness.
			if (info.has("screen.brightness.mode")) {
				if (info.getString("screen.brightness.mode").equalsIgnoreCase(
						"Automatic"))
					Settings.System.putInt(context.getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
				else
					Settings.System.putInt(context.getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}

			// The system brightness is written only when the value is non-blank and parses to a
			// positive int; a value that is not a number makes parseInt throw
			// NumberFormatException out of the method before any volume is set.
			if (info.has("screen.brightness")
					&& !StringUtils.isBlank(info.getString("screen.brightness"))
					&& Integer.parseInt(info.getString("screen.brightness")) > 0)
				Settings.System.putString(context.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS,
						info.getString("screen.brightness"));

		}
		// The window override affects only this activity and runs even without the settings
		// permission; dividing by 255 maps the 0–255 setting onto the 0.0–1.0 window scale, so 128
		// gives about 0.502. getInt accepts the numeric string collectDeviceState stores, and a
		// missing or unparsable value is swallowed here.
		if (context instanceof Activity) {
			try {
				Window window = ((Activity) context).getWindow();
				WindowManager.LayoutParams params = window.getAttributes();
				params.screenBrightness = (float) (info.getInt("screen.brightness") / 255.0f);
				((Activity) context).getWindow().setAttributes(params);
			} catch (Exception e) {
			}
		}
		// All seven volume keys are required; a missing one throws JSONException and leaves any
		// streams set before it already changed. Values are raw stream indexes, not percentages.
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_ALARM,
				info.getInt("volume.alarm"), 0);
		am.setStreamVolume(AudioManager.STREAM_DTMF, info.getInt("volume.dtmf"),
				0);
		am.setStreamVolume(AudioManager.STREAM_MUSIC,
				info.getInt("volume.music"), 0);
		am.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
				info.getInt("volume.notification"), 0);
		am.setStreamVolume(AudioManager.STREAM_RING,
				info.getInt("volume.ring"), 0);
		am.setStreamVolume(AudioManager.STREAM_SYSTEM,
				info.getInt("volume.system"), 0);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
				info.getInt("volume.voice"), 0);
		// An audio mode of -1 means leave the mode unchanged; speakerphone is touched only when
		// its key is present.
		if (info.has("audio.mode") && info.getInt("audio.mode") != -1)
			am.setMode(info.getInt("audio.mode"));
		if (info.has("audio.speakerphoneOn"))
			am.setSpeakerphoneOn(info.getBoolean("audio.speakerphoneOn"));
	}

	/**
	 * Emits one "key:value" line per top-level key in the object's iteration order; getString
	 * turns numbers, booleans and nested objects into their string form.
	 */
	public static String jsonToString(JSONObject jsonObj) throws JSONException {
		Iterator<?> keys = jsonObj.keys();
		String out = "";
		while (keys.hasNext()) {
			String key = (String) keys.next();
			out += key + ":" + jsonObj.getString(key) + "\n";
		}
		return out;
	}

	/**
	 * Checks whether the app may draw overlay windows, trying several ways in
	 * turn.
	 */
	public static boolean canDrawOverlays(Context context) {
		// A positive Settings.canDrawOverlays answer is final only above API 23; a negative answer
		// falls through to the checks below.
		if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
				&& Settings.canDrawOverlays(context)) {
			return true;
		}
		// On API 23 and later, an AppOps query that completes decides the result either way. The
		// trial view below therefore runs only on older releases, when AppOpsManager is missing,
		// or when the query throws.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			AppOpsManager appOpsMgr = (AppOpsManager) context
					.getSystemService(Context.APP_OPS_SERVICE);
			if (appOpsMgr != null) {
				try {
					int mode = appOpsMgr.checkOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
							Binder.getCallingUid(),
							context.getPackageName());
					return mode == AppOpsManager.MODE_ALLOWED;
				} catch (Exception e) {
				}
			}
		}
		// Try to add overlay view and see if exception occurs.
		try {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			if (windowManager == null) {
				return false;
			}
			// A zero-size, transparent, non-focusable and non-touchable view is added and removed
			// at once, using TYPE_APPLICATION_OVERLAY from API 26 and TYPE_SYSTEM_ALERT before
			// that. Any exception while adding it counts as no permission.
			View viewToAdd = new View(context);
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
					0, 0,
					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
							: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
			viewToAdd.setLayoutParams(layoutParams);
			windowManager.addView(viewToAdd, layoutParams);
			windowManager.removeView(viewToAdd);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void disableBluetooth() {
		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		bta.disable();
	}

	public static void enableBluetooth() {
		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		bta.enable();
	}

	/**
	 * getBytes() uses the platform default charset, which is UTF-8 on Android, so the hash is of
	 * the UTF-8 bytes.
	 */
	public static String digestString(String content, String algorithm) throws NoSuchAlgorithmException {
		return digestHex(content.getBytes(), algorithm);
	}

	public static void placeholder(Context context, String permissionId) {
	}

	/**
	 * Shows the message as a toast. Callers may be on any thread, so it is posted to the main one.
	 */
	public static void showMessage(final Context context, final String message) {
		// A null context returns silently. Posting to the main looper lets background threads call
		// this, and the application context keeps the toast independent of the calling component.
		if (context == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Flattens the default preferences into "key=value;" pairs in map order. Any key containing
	 * "password", in any case, has its value shown as ***, and an empty store gives an empty
	 * string.
	 */
	public static String dumpSharedPreferences(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Map<String,?> all = settings.getAll();
		String result = "";
		Set<String> keys = all.keySet();
		for (String s : keys) {
			if (s.toLowerCase().contains("password")) {
				result += s + "=" + "***" + ";";
			} else {
				result += s + "=" + all.get(s)+ ";";
			}
		}
		return result;
	}

	public static JSONObject getBatteryInfo(Context context) throws JSONException {
		JSONObject info = new JSONObject();
		// A null receiver with ACTION_BATTERY_CHANGED just returns the last sticky battery
		// broadcast without registering anything, so nothing needs unregistering.
		Intent batteryStatus = context.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean usbCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
		boolean acCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);
		int level = batteryStatus
				.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus
				.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Level is scaled to a whole percent and truncated: level 30 of scale 60 gives 0.5 * 100 =
		// 50, stored as the string "50%".
		int levelPct = (int) ((((float) level) / ((float) scale)) * 100.0f);
		info.put("battery.status", batteryStatusName(status));
		info.put("battery.charging", isCharging);
		info.put("battery.charging.usb", usbCharge);
		info.put("battery.charging.ac", acCharge);
		info.put("battery.level",levelPct + "%");
		return info;
	}

	/**
	 * Any code outside the four named states, including the -1 default used when the status extra
	 * is absent, maps to "Unknown".
	 */
	public static String batteryStatusName(int status) {
		switch(status) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
				return "Charging";
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				return "Discharging";
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				return "Not Charging";
			case BatteryManager.BATTERY_STATUS_FULL:
				return "Full";
			default:
				return "Unknown";
		}
	}

	/**
	 * Resolves which activity would answer the HOME intent with default-only matching, and returns
	 * that activity's package.
	 */
	public static String getHomePackage(Context context) {
		Intent homeIntent= new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo=
				context
						.getPackageManager()
						.resolveActivity(homeIntent,
								PackageManager.MATCH_DEFAULT_ONLY);
		final String currentHomePackage=
				resolveInfo.activityInfo.packageName;

		return currentHomePackage;
	}

	public static String getDefaultSmsPackage(Context context) {
		return android.provider.Telephony.Sms.getDefaultSmsPackage(context);
	}

	/**
	 * Returns the cached GPS fix without requesting a new one; null when no fix is cached.
	 */
	public static Location getLastGpsLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return lastLocation;
	}

	public static Location getLastBestLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// A missing fix counts as time 0, so a present fix always beats an absent one.
		long GPSLocationTime = 0;
		if (null != gpsLocation) { GPSLocationTime = gpsLocation.getTime(); }

		long NetLocationTime = 0;
		if (null != networkLocation) { NetLocationTime = networkLocation.getTime(); }

		// Example: a GPS fix at time 1000 and a network fix at 900 give 100 > 0, so GPS wins;
		// equal times, or both fixes missing, return the network fix, which may be null.
		if ( 0 < GPSLocationTime - NetLocationTime ) {
			return gpsLocation;
		}
		else {
			return networkLocation;
		}
	}

	/**
	 * Maps the current radio type to a generation label. LTE is the only type mapped to 4G, and
	 * any type not listed, including ones added in later releases, reads as "Unknown".
	 */
	public static String getNetworkGeneration(Context context) {
		TelephonyManager teleMan = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = teleMan.getNetworkType();
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_LTE:
				return "4G";
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			default:
				return "Unknown";
		}
	}

	/**
	 * 0 covers both having no active SIMs and an unreadable subscription list.
	 */
	public static int getActiveSimCount(Context context) {
		int count = 0;
		ArrayList subInfoList = DeviceUtils.getActiveSubscriptions(context);
		if (subInfoList != null)
			count = subInfoList.size();
		return count;
	}

	/**
	 * Returns NamedValue entries pairing each active subscription's carrier name with its id. Null
	 * rather than an empty list signals that the platform gave no list or that any Throwable was
	 * raised, such as a SecurityException without phone-state permission.
	 */
	public static ArrayList getActiveSubscriptions(Context context) {
		ArrayList result = null;
		try {
			result = new ArrayList();
			SubscriptionManager manager = SubscriptionManager.from(context);
			List<SubscriptionInfo> subInfoList = manager.getActiveSubscriptionInfoList();
			if (subInfoList != null) {
				for (SubscriptionInfo subInfo : subInfoList)
					result.add(new NamedValue(subInfo.getCarrierName().toString(),
							subInfo.getSubscriptionId()));
			} else
				result = null;
		} catch (Throwable e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Buckets the density factor with inclusive upper bounds: 0.75 is ldpi, 1.0 mdpi, 1.5 hdpi,
	 * 2.0 xhdpi and 3.0 xxhdpi, and 2.625 falls in xxhdpi. Only a NaN density fails every
	 * comparison and is returned as its number.
	 */
	public static String getDensityBucket(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		if(density <=.75f)
			return "ldpi";
		else if(density >=.75f && density<=1)
			return "mdpi";
		else if(density > 1 && density <= 1.5f)
			return "hdpi";
		else if(density > 1.5f && density <= 2)
			return "xhdpi";
		else if(density > 2 && density <= 3)
			return "xxhdpi";
		else if(density > 3)
			return "xxxhdpi";
		else
			return Float.toString(density);
	}

	/**
	 * Divides the pixel size by the density factor and prints width then height as floats;
	 * 1080x2400 pixels at density 3 gives "360.0x800.0".
	 */
	public static String getScreenSizeDp(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float lenPixels = metrics.heightPixels;
		float widPixels  = metrics.widthPixels;
		float density  = metrics.density;

		float dp =widPixels/density;
		float dpVertical  = lenPixels/density;

		return dp+"x"+dpVertical;
	}

	/**
	 * Uses the same width-first order as getScreenSizeDp, for example "1080x2400".
	 */
	public static String getScreenSizePx(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int lenPixels = metrics.heightPixels;
		int widPixels  = metrics.widthPixels;

		return widPixels+"x"+lenPixels;

	}

	/**
	 * Searches the active subscriptions in order for the given id. It returns null when the id is
	 * not active, the list is unavailable, or any Throwable occurs.
	 */
	public static SubscriptionInfo getSubscriptionInfo(Context context, int subId) {
		SubscriptionInfo result = null;
		try {
			SubscriptionManager manager = SubscriptionManager.from(context);
			List<SubscriptionInfo> subInfoList = manager.getActiveSubscriptionInfoList();
			if (subInfoList != null) {
				for (SubscriptionInfo subInfo : subInfoList) {
					if (subInfo.getSubscriptionId() == subId) {
						result = subInfo;
						break;
					}
				}
			} else
				result = null;
		} catch (Throwable e) {
			result = null;
		}
		return result;
	}

	/**
	 * Any bucket value not listed comes back as "int value : " followed by the number.
	 */
	public static String describeStandbyBucket(int bucket) {
		switch(bucket) {
			case UsageStatsManager.STANDBY_BUCKET_RESTRICTED:
				return "Restricted";
			case UsageStatsManager.STANDBY_BUCKET_RARE:
				return "Rare";
			case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
				return "WorkingSet";
			case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
				return "Frequent";
			case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
				return "Active";
			default:
				return "int value : " + Integer.toString(bucket);
		}
	}

	/**
	 * Extends the battery snapshot with current and maximum stream volumes, audio mode,
	 * speakerphone state, brightness and memory figures, under the key names applySettings reads
	 * back.
	 */
	public static JSONObject collectDeviceState(Context context) throws JSONException {
		JSONObject info = DeviceUtils.getBatteryInfo(context);
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		info.put("volume.alarm", am.getStreamVolume(AudioManager.STREAM_ALARM));
		info.put("volume.dtmf", am.getStreamVolume(AudioManager.STREAM_DTMF));
		info.put("volume.music", am.getStreamVolume(AudioManager.STREAM_MUSIC));
		info.put("volume.notification", am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		info.put("volume.ring", am.getStreamVolume(AudioManager.STREAM_RING));
		info.put("volume.system", am.getStreamVolume(AudioManager.STREAM_SYSTEM));
		info.put("volume.voice", am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

		info.put("volume.alarm.max", am.getStreamMaxVolume(AudioManager.STREAM_ALARM));
		info.put("volume.dtmf.max", am.getStreamMaxVolume(AudioManager.STREAM_DTMF));
		info.put("volume.music.max", am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		info.put("volume.notification.max", am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
		info.put("volume.ring.max", am.getStreamMaxVolume(AudioManager.STREAM_RING));
		info.put("volume.system.max", am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
		info.put("volume.voice.max", am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
		info.put("audio.mode", am.getMode());
		info.put("audio.speakerphoneOn", am.isSpeakerphoneOn());
		// Brightness is stored as the raw setting string with a fixed maximum of "255"; if the
		// brightness-mode setting is absent, the mode key is left out and the rest of the snapshot
		// is still returned.
		info.put("screen.brightness.max", "255");
		info.put("screen.brightness",
				Settings.System.getString(context.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS));
		try {
			boolean screenmode = Settings.System.getInt(
					context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
			info.put("screen.brightness.mode", screenmode ? "Automatic"
					: "Manual");
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		Log.i("memory free", mi.availMem + "");
		// memory.free.fromMemoryInfo is system-wide available RAM in raw bytes, while memory.free
		// is only this process's unused Java heap, formatted. memory.externalfree comes from
		// StorageUtils, which reports -1 when its query fails.
		info.put("memory.free.fromMemoryInfo", mi.availMem);
		info.put("memory.free",
				Formats.formatFileSize(Runtime.getRuntime().freeMemory()));
		info.put("memory.externalfree", Formats.formatFileSize(StorageUtils.getAvailableStorageBytes()));
		return info;
	}

	/**
	 * Any exception, including a null WifiInfo when there is no Wi-Fi service, is caught and gives
	 * an empty string.
	 */
	public static String getBssid(Context context) {
		try {
			String bssid = getWifiInfo(context).getBSSID();
			// strip the surrounding quotes
			if (!StringUtils.isBlank(bssid) && bssid.startsWith("\""))
				bssid = StringUtils.chopEnd(bssid.substring(1), 1);
			return bssid;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * Looks up the Wi-Fi service through the application context; returns null only when that
	 * service is unavailable.
	 */
	public static WifiInfo getWifiInfo(Context context) {
		WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr == null) {
			return null;
		}
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		return wifiInfo;
	}

	/**
	 * A value wrapped in double quotes loses the opening one through substring(1), and relies on
	 * chopEnd with 1 to drop the closing one. Unquoted values pass through unchanged, and failures
	 * give an empty string.
	 */
	public static String getSsid(Context context) {
		try {
			String ssid = getWifiInfo(context).getSSID();
			// strip the surrounding quotes
			if (!StringUtils.isBlank(ssid) && ssid.startsWith("\""))
				ssid = StringUtils.chopEnd(ssid.substring(1), 1);
			return ssid;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
