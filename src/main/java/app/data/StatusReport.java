/*
 * Collects a device status snapshot through setters: name, network signal, GSM and WiFi counts,
 * GPS, IPS and battery readings, and external sensor data. It renders the snapshot three ways:
 * localized multiline text via buildReport, a semicolon-delimited line via toSerialString, and
 * JSON via Gson in toString. The constructor stamps the creation time, which getTimestamp also
 * returns. A second set of getters exposes the same fields under other names, so getGsmStrength
 * returns signal and getWifiStrength returns wifiCount.
 */
package app.data;

import android.content.Context;

import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.util.StringUtils;
import it.aldea.verticalman.R;

public class StatusReport {
	private String name;
	private String note;
	private long createdAt;
	private long lastUpdate;
	private int signal;
	private String gsmLabel;
	private boolean hasGps;
	private int gpsAccuracy;
	private long gpsTime;
	private boolean hasBattery;
	private boolean charging;
	private int battery;
	private int gsmCount;
	private boolean roaming;
	private int levelIndex;
	private long ipsTime;
	private String deviceId;
	private int status;
	private String appVersion;
	private long configurationTimestamp;
	private boolean externalSensor;
	private int externalBatteryLevel;
	private boolean externalBatteryCharging;
	private int wifiCount;
	/**
	 * Maps levelIndex to a string resource; only indexes 0, 1 and 2 exist, so getLevelLabel needs
	 * levelIndex in that range or the lookup throws ArrayIndexOutOfBoundsException.
	 */
	private static int[] levelResIds;

	
	static {
		StatusReport.levelResIds = new int[] { R.string.levelZeroLabel, R.string.levelOneLabel, R.string.levelTwoLabel };
	}
	/**
	 * Constructor that sets timestamp
	 */
	public StatusReport() {
		// Creation time is in milliseconds since the epoch; buildReport prints it beside the level
		// label.
		this.setCreatedAt(new Date().getTime());
	}
	public void setGpsTime(long gpsTime) {
		this.gpsTime = gpsTime;
	}
	public void setGsmCount(int gsmCount) {
		this.gsmCount = gsmCount;
	}
	public void setIpsTime(long ipsTime) {
		this.ipsTime = ipsTime;
	}
	public void setRoaming(boolean roaming) {
		this.roaming = roaming;
	}
	public void setSignal(int signal) {
		this.signal = signal;
	}
	public void setGsmLabel(String gsmLabel) {
		this.gsmLabel = gsmLabel;
	}
	public void setLevelIndex(int levelIndex) {
		this.levelIndex = levelIndex;
	}
	public  void setCreatedAt (long createdAt) {
		this.createdAt = createdAt;
	}
	public void setWifiCount(int wifiCount) {
		this.wifiCount = wifiCount;
	}
	
	/**
	 * Creates a multiline string report for this statusReport.
	 * Uses localized labels.
	 * Returns empty if name is empty
	 * @param context. usually 'this'
	 * @return multiline string of statusReport
	 */
	public String buildReport(Context context) {
		// Stays empty unless the name is non-blank, so a report without a name yields "" rather
		// than a partial report.
		String report = "";
		// Day, short month name and 24-hour time, with month names taken from the default locale.
		DateFormat dFormat = new SimpleDateFormat("dd MMM HH:mm");
		if (!StringUtils.isBlank(this.getName())){
			// A non-blank note becomes the first line, ahead of the name line.
			report = (!StringUtils.isBlank(this.getNote()) ? this.getNote()
					+ "\n" : "") + context.getString(R.string.nameLabel)
					+ ":" + this.getName() + "\n";
			report += context.getString(R.string.levelLabel)
					+ ":" + this.getLevelLabel(context) + "("
					+ dFormat.format(new Date(this.getCreatedAt())) + ")\n";
			// Signal prints as a percentage, followed by the localized active label in parentheses
			// when roaming is set.
			report += context.getString(R.string.signalLabel)
					+ ":" + this.getSignal() + "%"+ (this.isRoaming()?"("
							+ context.getString(R.string.activeLabel)
							+ ")":"")+"\n";
			// Prints the GSM count against a fixed five, e.g. gsmCount 3 with label LTE gives
			// "GSM:3/5 in LTE"; a null label prints as "null".
			report += "GSM:" + this.getGsmCount()
					+ "/5 in " + this.getGsmLabel() + "\n";
			// When hasGps is false the line reads "no GPS", whatever gpsTime holds.
			if (!hasGps()) {
				report += "no GPS\n";
			} else {
				report += "GPS:"
						+ dFormat.format(new Date(this.getGpsTime()))
						+ " " + this.getGpsAccuracy() + "mt\n";
			}
			// A WiFi count of zero prints "no WiFi"; any other value prints against five, e.g.
			// "WiFi:2/5".
			if (this.getWifiCount() == 0) {
				report += "no WiFi\n";
			} else {
				report += "WiFi:" + this.getWifiCount() + "/5\n";
			}
			// The IPS line appears only for a positive ipsTime, so the default of zero omits it.
			if (this.getIpsTime() > 0) {
				report += "Last IPS:"
						+ dFormat.format(new Date(this.getIpsTime())) + "\n";
			}
			// The battery line is omitted when hasBattery is false; charging appends the same
			// active label that roaming uses.
			if (hasBattery()) {
				report += context.getString(R.string.batteryLabel)
						+ ":" + this.getBattery() + "%"+ (this.isCharging()?"("+ context.getString(R.string.activeLabel)	+ ")":"")+"\n";
			}

		
		}
		return report;
	}

	/**
	 * Creates a delimited string with statusReport sections
	 * @return delimited string of statusReport
	 */
	public String toSerialString(){
		// Builds "SS;" followed by fifteen fields, each ending with a semicolon, so the string
		// ends with ";". The note, device id and external sensor data are left out; booleans print
		// as true or false, and a null name or label prints as "null".
		String report = "SS;";
		report += this.getName() + ";";
		report += this.getCreatedAt() + ";";
		report += this.getLevelIndex() + ";";
		report += this.getSignal() + ";";
		report += this.isRoaming() + ";";
		report += this.getGsmCount() + ";";
		report += this.hasGps() + ";";
		report += this.getGpsTime() + ";";
		report += this.getGpsAccuracy() + ";";
		report += this.getWifiCount() + ";";
		report += this.getGsmLabel() + ";";
		report += this.getIpsTime() + ";";
		report += this.hasBattery()+ ";";
		report += this.getBattery() + ";";
		report += this.isCharging() + ";";
		return report;
	}
	public String getNote() {
		return note;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	
	public String getName() {
		return name;
	}

	

	public int getBattery() {
		return battery;
	}

	

	public int getGpsAccuracy() {
		return gpsAccuracy;
	}

	public long getGpsTime() {
		return gpsTime;
	}

	public int getGsmCount() {
		return gsmCount;
	}

	public long getIpsTime() {
		return ipsTime;
	}

	public int getSignal() {
		return signal;
	}

	public String getGsmLabel() {
		return gsmLabel;
	}

	public int getLevelIndex() {
		return levelIndex;
	}

	public String getLevelLabel(Context context) {
		return context.getString(StatusReport.levelResIds[this.levelIndex]);
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public int getWifiCount() {
		return wifiCount;
	}

	public boolean isCharging() {
		return charging;
	}

	public boolean hasBattery() {
		return hasBattery;
	}

	public boolean hasGps() {
		return hasGps;
	}

	public boolean isRoaming() {
		return roaming;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	
	public void setName(String name) {
		this.name = name;
	}

	

	public void setCharging(boolean charging) {
		this.charging = charging;
	}
	public void setBattery(int battery) {
		this.battery = battery;
	}

	public void setHasBattery(boolean hasBattery) {
		this.hasBattery = hasBattery;
	}

	public void setGpsAccuracy(int gpsAccuracy) {
		this.gpsAccuracy = gpsAccuracy;
	}

	public void setHasGps(boolean hasGps) {
		this.hasGps = hasGps;
	}

	

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setConfigurationTimestamp(long configurationTimestamp) {
		this.configurationTimestamp = configurationTimestamp;
	}

	public void setExternalSensor(boolean externalSensor) {
		this.externalSensor = externalSensor;
	}

	// What HwgGateway.sendStatus sends: the fields above under the server's names, and the device's own.
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Returns createdAt; there is no separate timestamp field.
	 */
	public long getTimestamp() {
		return createdAt;
	}

	public int getStatus() {
		return status;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public long getConfigurationTimestamp() {
		return configurationTimestamp;
	}

	public int getInternalBatteryLevel() {
		return battery;
	}

	public boolean isInternalBatteryCharging() {
		return charging;
	}

	public int getGsmStrength() {
		return signal;
	}

	public boolean isGpsAvailable() {
		return hasGps;
	}

	public long getGpsTimestamp() {
		return gpsTime;
	}

	public int getWifiStrength() {
		return wifiCount;
	}

	public String getNetworkType() {
		return gsmLabel;
	}

	public long getIpsTimestamp() {
		return ipsTime;
	}

	public boolean isExternalSensor() {
		return externalSensor;
	}

	public int getExternalBatteryLevel() {
		return externalBatteryLevel;
	}

	public boolean isExternalBatteryCharging() {
		return externalBatteryCharging;
	}

	@Override
	public String toString(){
		// A default Gson writes the instance fields under their Java names, such as gsmLabel
		// rather than the alias getter names; the static levelResIds table is left out because
		// Gson skips static fields.
		return new GsonBuilder().create().toJson(this);
	}
}
