/*
 * Reads and writes values in the app's default SharedPreferences and imports a JSON object of
 * settings into them. The read helpers return a default when no Context is available. The *Default
 * variants take their Context from AppLicenseManager. The import parses JSON and sends each key
 * through putValue, which picks the typed setter from the value's runtime class. Reserved license
 * keys are imported only in license mode, where the embedded jsonLicense also gets this device's
 * id added.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppLicenseManager;

public abstract class PreferenceUtils {

	
	public static String readString(Context context,String keyName) {
		String retVal = null;
		if (context != null)
			retVal = PreferenceManager.getDefaultSharedPreferences(context).getString(keyName, "");
		return retVal;
	}

	public static String readStringDefault(String keyName) {
		return readString(AppLicenseManager.getContext(),keyName);
	}

	public static boolean readBoolean(Context context,String keyName) {
		boolean retVal = false;
		if (context != null)
			retVal = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(keyName, false);
		return retVal;
	}

	public static int readInt(Context context,String keyName,int defVal) {
		int retVal = defVal;
		if (context != null) {
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			try {
				// getInt throws ClassCastException when the key holds a String, which the catch
				// then reads and parses. For example, a stored "5" returns 5.
				retVal = defaultSharedPreferences.getInt(keyName,retVal);
			} catch (ClassCastException e) {
				// Conversion automatica da String (Campo in error)
				String temp = defaultSharedPreferences.getString(keyName,Integer.toString(retVal));
				// A non-numeric stored string makes parseInt throw NumberFormatException, which
				// propagates to the caller.
				if (temp != null)
					retVal = Integer.parseInt(temp);
			}
		}
		return retVal;
	}

	public static int readIntDefault(String keyName, int retVal) {
		// This check returns the caller's default without touching preferences when no Context
		// exists yet.
		if (AppLicenseManager.getContext() == null)
			return retVal;
		return readInt(AppLicenseManager.getContext(),keyName,retVal);
	}
	
	private static boolean isReservedKey(String key) {
		return key.equalsIgnoreCase("installationDate")
		    || key.equalsIgnoreCase("jsonLicense")
		    || key.equalsIgnoreCase("license");
	}

	public static void writeString(Context context, String key, String value) {
		// commit writes synchronously, while putValue uses the asynchronous apply.
		SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(context).edit();
		spe.putString(key, value);
		spe.commit();
	}

	public static void writeBoolean(Context context,String key, boolean value) {
		SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(context).edit();
		spe.putBoolean(key, value);
		spe.commit();
	}

	public static void putValue(Context context, SharedPreferences pref,
			String k, Object v) {
		if (pref == null)
			pref = PreferenceManager.getDefaultSharedPreferences(context);

		// Each branch opens its own editor and applies a single key.
		if (v instanceof Integer)
			pref.edit().putInt(k, (Integer) v).apply();
		else if (v instanceof Long)
			pref.edit().putLong(k, (Long) v).apply();
		else if (v instanceof Boolean)
			pref.edit().putBoolean(k, (Boolean) v).apply();
		else if (v instanceof String)
			pref.edit().putString(k, (String) v).apply();
		else if (v == null || v instanceof JSONObject) {
			/* Da verificare se Ignorare completamente il Parametro */
			System.err.println("Preference value NULL key :" + k + " IGNORED");
			
		} else {
			// Any other type, such as a Double or a JSONArray, is stored as an empty string rather
			// than its value.
			pref.edit().putString(k, "").apply();
			System.err.println("Preference value NULL key :" + k
					+ " defined like a String");
		}
	}

	public static void importJson(Context context, String jsonPrefs,boolean isLicense) throws JSONException {
		if (jsonPrefs == null) return;

		JSONObject obj = new JSONObject(jsonPrefs);
		importJsonObject(context,obj,isLicense);
	}

	/** Importa un file Json con l'esclusione di alcuni palrametri che vanno rivisti
	 * @param context
	 * @param obj
	 * @param isLicense true se si richiede l'import di una licenza
	 * @throws JSONException
	 */
	public static void importJsonObject(Context context, JSONObject obj,boolean isLicense) throws JSONException {
		if (obj == null) return;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// This is equivalent to skipping reserved keys only when isLicense is false. A license
			// import lets installationDate, jsonLicense and license through this check.
			if (!(isLicense) && (isLicense || isReservedKey(key)))
				continue;

			Object value = obj.get(key);
			if (isLicense) {
				// The license is stored as a string of JSON, so it is parsed, stamped with the id
				// from getDeviceId2 and serialised back before saving.
				if (key.equalsIgnoreCase("jsonLicense")) {
					JSONObject aLicense = new JSONObject((String)value);
					aLicense.put("deviceId",DeviceIdentifier.getDeviceId2(context));
					value = aLicense.toString();
				}
			}

			// These keys are skipped in every mode, including installationDate even in a license
			// import, so existing device-specific values are kept.
			if (key.equals("IMEI") 
				|| key.equals("installationDate")
				|| key.equals("configurationDate")
				|| key.equals("lastAppVersion") 
				|| key.equals("lastUserInteraction")
				|| key.equals("lastRenewalAttempt")
				|| key.startsWith("acra.")) 
				continue;
			
			putValue(context,pref, key, value);
		}
		
	}
	
}
