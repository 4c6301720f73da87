/*
 * Stores device configurations in the configuration table and reads back the most recent one.
 * saveConfiguration appends a row and then calls loadConfiguration, so callers get what the
 * database now holds. Both methods use the static helper held by CoreDatabase, and each call opens
 * and closes its own database handle.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.Configuration2;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationStore {
	private CoreOpenHelper dbHelper;

	public ConfigurationStore(Context context) {
		// The context is unused; the helper is whatever CoreDatabase last stored, which is null
		// until a CoreDatabase has been constructed.
		dbHelper = CoreDatabase.getHelper();
	}
	public Configuration2 saveConfiguration(Context context, String deviceId, String parameters)
			throws JSONException {
		// With no helper the insert is skipped, and the loadConfiguration that follows then throws
		// NullPointerException.
		if (dbHelper != null) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("device_id", deviceId);
			values.put("parameters", parameters);
			// The timestamp column is left to its CURRENT_TIMESTAMP default, and each save adds a
			// row rather than replacing one.
			database.insert("configuration", null, values);

			database.close();
		}
		// read again from table and return result
		return loadConfiguration();
	}
	public Configuration2 saveConfigurationJson(Context context, String deviceId, JSONObject jsonObject)
			throws JSONException {
		return saveConfiguration( context,  deviceId, jsonObject.toString());
		
	}
	/**
	 * Returns the row saved last, or null when the table is empty. The stored parameters must
	 * parse as a JSON object, or JSONException is thrown.
	 */
	public Configuration2 loadConfiguration() throws JSONException {
		if (dbHelper == null) {
			throw new NullPointerException("dbHelper is Null");
		}
		String[] columns = { "device_id", "parameters", "timestamp" };
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor c = database.query("configuration", columns, null, null, null,
				null, "rowid DESC");
		String deviceId;
		String parameters;
		long timestamp;
		Configuration2 result = null;
		if (c.moveToFirst()) {
			deviceId = c.getString(0);
			parameters = c.getString(1);
			timestamp = c.getLong(2);

			result = new Configuration2(deviceId, parameters, timestamp);
		}
		if (!c.isClosed()) {
			c.close();
		}
		database.close();
		return result;
	}
}
