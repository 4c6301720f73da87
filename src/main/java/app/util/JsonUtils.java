package app.util;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils {

	public static boolean hasKey(JSONObject json, String key) {
		return json != null && json.has(key);
	}

	/**
	 * True when the key holds a value other than JSON null. An empty string is a value: an empty
	 * "config" is read as "already up to date".
	 */
	public static boolean hasValue(JSONObject json, String key) {
		return hasKey(json, key) && !json.isNull(key);
	}

	/**
	 * True when the text parses as a JSON object.
	 */
	public static boolean isJson(String text) {
		if (StringUtils.isBlank(text))
			return false;
		try {
			new JSONObject(text);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
