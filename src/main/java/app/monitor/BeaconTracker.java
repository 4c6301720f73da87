/*
 * Keeps the last recorded beacon with the time it was seen and a detected flag, plus a map of
 * BeaconConfig keyed by lower-case beacon id. loadConfigs fills the map from a delimited string,
 * and findConfig looks up a beacon's config after normalising its id.
 */
package app.monitor;

import app.device.BeaconUtils;
import app.util.StringUtils;

import java.util.Date;
import java.util.HashMap;

import org.altbeacon.beacon.Beacon;

public class BeaconTracker {
	
	private Beacon beacon;
	private long lastSeen;
	private boolean detected;
	
	private HashMap<String, BeaconConfig> configs;
	
	public BeaconTracker() {
		this.beacon = null;
		this.lastSeen = 0;
		this.configs = new HashMap<>();
	}
	
	public BeaconConfig findCurrentConfig() {
		return this.findConfig(this.getBeacon());
	}
	
	public BeaconConfig findConfig(Beacon beacon) {
		if (beacon == null) {
			return null;
		}
		
		String key = BeaconUtils.getBeaconId(beacon);
		if (StringUtils.isBlank(key)) {
			return null;
		}
		
		// Normalises the id before lookup; for example, 0xAB12 becomes ab12, matching keys stored
		// in lower case.
		if (key.startsWith("0x")) {
			key = key.substring(2);
		}
		return configs.get(key.toLowerCase());
	}
	
	public HashMap<String, BeaconConfig> getConfigs() {
		return this.configs;
	}
	
	public long getDistance() {
		if (beacon != null) {
			// Adds 1 and truncates toward zero, so 2.7 gives 3. With no beacon the result is 0.
			return (long)(beacon.getDistance()+1);
		}
		else {
			return 0;
		}
	}
	
	public String getBeaconKey() {
		return BeaconUtils.getBeaconId(this.beacon);
	}
	
	public Beacon getBeacon() {
		return beacon;
	}
	
	public long getLastSeen() {
		return this.lastSeen;
	}
	
	public boolean hasConfig(Beacon beacon) {
		return !StringUtils.isBlank(this.findConfig(beacon));
	}
	
	public boolean isDetected() {
		return detected;
	}
	
	public void reset() {
		beacon = null;
		lastSeen = 0;
		detected = false;
	}
	
	public void loadConfigs(String configs) {
		// Records are split by ; and fields by #, in the order
		// beaconId#name#id#rssiMin#note#priorityType#priorityParam, with trailing fields optional.
		// AB12#Door gives key ab12 with id ab12, and records with one field are skipped.
		try {
			String[] records = configs.split(";");
			// The map is cleared after the split, so a null string fails before the old map is
			// touched. A bad number later stops loading and keeps only earlier records.
			this.configs.clear();
			for (int i=0; i<records.length; ++i) {
				String fields[] = records[i].split("#");
				if (fields.length > 1) {			
					BeaconConfig config = new BeaconConfig(
						fields[0].toLowerCase(), 
						fields.length > 2?fields[2]:fields[0].toLowerCase(), 
						fields[1]
					);
					if (fields.length > 3 && !StringUtils.isBlank(fields[3])) {
						config.setRssiMin(Integer.parseInt(fields[3]));
					}
					if (fields.length > 4) {
						config.setNote(fields[4]);
					}
					if (fields.length > 5) {
						config.setPriorityType(Integer.parseInt(fields[5]));
					}
					if (fields.length > 6) {
						config.setPriorityParam(fields[6]);
					}
					this.configs.put(fields[0].toLowerCase(), config);
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void recordBeacon(Beacon beacon) {
		this.detected = true;
		this.beacon = beacon;
		this.lastSeen = (new Date()).getTime();
	}
	
	public void setDetected(boolean detected) {
		this.detected = detected;
	}
	
	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}
}
