/*
 * Holds the settings of one configured beacon: its beacon id, an id, a name, a minimum RSSI, a
 * note, and a priority type with a parameter. It is built from positional values or from a
 * JSONObject, changed through setters, and written back to JSON text by toString.
 */
package app.monitor;

import app.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconConfig {

	private String beaconId;
	private String id;
	private String name;
	private String note;
	private int rssiMin;
	
	private int priorityType;
	private String priorityParam;
	
	public BeaconConfig(String beaconId, String id, String name) {
		this.beaconId = beaconId;
		this.id = id;
		this.name = name;
	}
	
	public BeaconConfig(String beaconId, String id, String name, int rssiMin, String note) {
		this.beaconId = beaconId;
		this.id = id;
		this.name = name;
		this.rssiMin = rssiMin;
		this.note = note;
	}
	
	// build from JSON
	public BeaconConfig(JSONObject json) throws JSONException {
		// beaconId, id and name are required, since getString throws JSONException when a key is
		// missing. The other keys are read only when present; otherwise rssiMin and priorityType
		// stay 0 and note and priorityParam stay null.
		this.beaconId = json.getString("beaconId");
		this.id = json.getString("id");
		this.name = json.getString("name");
		if (JsonUtils.hasKey(json, "rssiMin")) {
			this.rssiMin = json.getInt("rssiMin");
		}
		if (JsonUtils.hasKey(json, "note")) {
			this.note = json.getString("note");
		}
		if (JsonUtils.hasKey(json, "priorityType")) {
			this.priorityType = json.getInt("priorityType");
		}
		if (JsonUtils.hasKey(json, "priorityParam")) {
			this.priorityParam = json.getString("priorityParam");
		}
	}
	
	public String getBeaconId() {
		return this.beaconId;
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getNote() {
		return this.note;
	}
	
	public String getPriorityParam() {
		return this.priorityParam;
	}
	
	public int getPriorityType() {
		return this.priorityType;
	}
	
	public int getRssiMin() {
		return this.rssiMin; 
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public void setPriorityParam(String priorityParam) {
		this.priorityParam = priorityParam;
	}
	
	public void setPriorityType(int priorityType) {
		this.priorityType = priorityType;
	}
	
	public void setRssiMin(int rssiMin) {
		this.rssiMin = rssiMin;
	}
	
	@Override
	public String toString() {
		// Writes the same keys the JSON constructor reads. On a JSONException the stack trace is
		// printed and the keys put so far are returned.
		JSONObject json = new JSONObject();
		try {
			json.put("beaconId", beaconId);
			json.put("id", id);
			json.put("name", name);
			json.put("rssiMin", rssiMin);
			json.put("note", note);
			json.put("priorityType", priorityType);
			json.put("priorityParam", priorityParam);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
