/*
 * Holds one device's configuration: its id, its parameters parsed from a JSON string into a
 * JSONObject, and a timestamp. ConfigurationStore builds it from the newest configuration row.
 */
package app.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration2{
	String deviceId;
	JSONObject parameters;
	long timestamp;
	public Configuration2(String device, String params, long timestamp) throws JSONException {
		this.deviceId = device;
		// Parsing happens here, so text that isn't a JSON object makes the constructor throw
		// JSONException.
		this.parameters =  new JSONObject(params);
		this.timestamp = timestamp;
	}
	
	 public String toString(){
		    return "Configuration [device_id=" + deviceId +
		           ", parameters="+ parameters +
		           ", timestamp=" + timestamp + "]";
		  }

	public String getDeviceId() {
		return deviceId;
	}

	public JSONObject getParameters() {
		return parameters;
	}

	public void setParameters(JSONObject parameters) {
		this.parameters = parameters;
	}


	
	
}
