/*
 * Builds flat key-value request maps for a device's variable writes, alarm start and end, and
 * status reports, and sends them, along with SMS, through the inherited RestApiClient calls. The
 * static mode applies to every instance. It decides which field layout the builders use and which
 * path segment getActionName adds. Most send methods follow the same sequence: build the map, add
 * credentials, call the service, treat responseCode 0 as success, and otherwise throw
 * CodedException "E050". A base URL containing state.xml or stateFull.xml bypasses the map, and
 * the stored parameter string is sent as a raw GET instead. When sendAlarm or the SOAP SMS send
 * fails, the call is stored with addCachedCall before the exception is thrown.
 */
package app.gateway;

import android.location.Location;
import android.net.wifi.WifiInfo;

import app.device.DeviceUtils;

import app.util.StringUtils;
import app.util.DurationUtils;
import app.util.Formats;

import app.monitor.NetworkInfo2;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import app.config.ConfigHelper;
import app.config.RestApiClient;

import app.data.CallParams;
import app.data.StatusReport;
import app.error.CodedException;

import app.monitor.Alarm;
import app.monitor.BeaconTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class HwgGateway extends RestApiClient {
	/**
	 * Static, so one setMode call changes every instance. Values 0 and 1 select the two map
	 * layouts. In buildAlarmMap, 2 copies fields from startParams, and any other value leaves only
	 * applicationName and id.
	 */
	private static int mode;
	/**
	 * A query-style string such as "a=1&b=2". sendAlarm appends it to the state.xml GET, and in
	 * mode 2 buildAlarmMap splits it into map entries.
	 */
	private static String startParams;
	/**
	 * Same format for the alarm end. Its pairs are added last in buildAlarmEndMap, so they replace
	 * any built key with the same name.
	 */
	private static String endParams;

	public HwgGateway(String url) {
		super(url);
	}

	public static void setEndParams(String endParams) {
		HwgGateway.endParams = endParams;
	}

	public static void setStartParams(String startParams) {
		HwgGateway.startParams = startParams;
	}

	public static void setMode(int mode) {
		HwgGateway.mode = mode;
	}

	/**
	 * In mode 0 the access value goes in slot 1, and each alarm's VM_Alarm_ variable is reset to
	 * "0" starting at slot 2. For example, two alarms give varName1 to varName3. A null alarm list
	 * adds no resets. Every other mode sends only timestamp and access.
	 */
	public HashMap buildVariableMap(String deviceToken, int access,
			ArrayList alarms) throws NoSuchAlgorithmException {
		String varName = "VM_Access_" + deviceToken;
		String varValue = Integer.toString(access);

		HashMap call = new HashMap();

		call.put("applicationName", getApplicationName());
		call.put("id", deviceToken);

		if (mode == 0) {
			String check;

			call.put("startCondition", Long.toString(System
					.currentTimeMillis()));

			call.put("varName1", varName);
			call.put("varValue1", varValue);

			for (int i = 0; alarms != null && i < alarms.size(); i++) {
				call.put("varName" + (i + 2), "VM_Alarm_"
						+ ((Alarm) alarms.get(i)).getName() + "_" + deviceToken);
				call.put("varValue" + (i + 2), "0");
			}

			// The check signs only the access variable, not the alarm resets.
			check = DeviceUtils.digestString(varName + varValue, "MD5");

			call.put("check", check);
		} else {
			call.put("timestamp", Long.toString(System.currentTimeMillis()));
			call.put("access", varValue);
		}

		return call;
	}

	/**
	 * In mode 0 the alarm flag takes slot 1, position takes n=2 and advances n, and WiFi takes the
	 * current n without advancing. So with both present the slots are 1, 2 and 3, and with WiFi
	 * alone WiFi takes 2. Any Throwable is logged, and the map filled so far is returned.
	 */
	public HashMap buildAlarmMap(String deviceToken, Alarm alarm,
			Location location, WifiInfo wifiInfo, BeaconTracker ips,
			NetworkInfo2 areaInfo) {
		HashMap call = new HashMap();

		try {
			String varName, varValue;
			varName = "VM_Alarm_" + alarm.getName() + "_" + deviceToken;
			varValue = "1";

			call.put("applicationName", getApplicationName());
			call.put("id", deviceToken);

			if (mode == 0) {
				String check;
				String wifiName;
				int n = 2;

				call.put("startCondition", Long
						.toString(alarm.getStartCondition()));

				call.put("varName1", varName);
				call.put("varValue1", varValue);

				if (location != null) {
					varName = "VM_Alarm_Position_" + deviceToken;
					varValue = Double.toString(location.getLatitude()) + ","
							+ Double.toString(location.getLongitude());

					call.put("varName" + n, varName);
					call.put("varValue" + (n++), varValue);
				}

				if (wifiInfo != null) {
					varName = "VM_Alarm_WiFi_" + deviceToken;
					wifiName = wifiInfo.getSSID();
					// Strip the surrounding quotes
					if (!StringUtils.isBlank(wifiName).booleanValue()
							&& wifiName.startsWith("\"")) {
						wifiName = StringUtils.chopEnd(
								wifiName.substring(1), 1);
					}
					varValue = wifiName;

					call.put("varName" + n, varName);
					call.put("varValue" + n, varValue);
				}

				// varName and varValue still hold the last variable written. The check therefore
				// signs WiFi if it was added, otherwise the position, otherwise the alarm flag.
				check = DeviceUtils.digestString(varName + varValue, "MD5");

				call.put("check", check);
			} else if (mode == 1) {
				varName = alarm.getTypeCode();
				varValue = "1";

				call.put("timestamp", Long.toString(alarm.getStartCondition()));

				call.put("alarm_name", varName);
				call.put("alarm_status", varValue);

				if (location != null) {
					call.put("position", Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()));
					// The four parts fill days, hours, minutes and seconds of the fix's age, for
					// example 01D02H03m04s.
					long[] elaps = DurationUtils.splitDuration(new Date(), new Date(location.getTime()));
					call.put("positionElaps", String.format("%02dD%02dH%02dm%02ds",elaps[0],elaps[1],elaps[2],elaps[3]));
					// getTime is epoch milliseconds, and it is formatted in the device's default
					// time zone.
					call.put("positionDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime())));
					if (location.hasAccuracy()) {
						call.put("positionAccuracy", Integer.toString(Math.round(location.getAccuracy())));
					}
					if (location.hasSpeed()) {
						call.put("positionSpeed", Float.toString(location.getSpeed()));
					}
				}

				if (wifiInfo != null) {
					String wifiName = wifiInfo.getSSID();
					// Strip the surrounding quotes
					if (! StringUtils.isBlank(wifiName).booleanValue() && wifiName.startsWith("\"")) {
						wifiName = StringUtils.chopEnd(
								wifiName.substring(1), 1);
					}
					call.put("WiFi_SSID", wifiName);
					wifiName = wifiInfo.getBSSID();
					// Strip the surrounding quotes
					if (! StringUtils.isBlank(wifiName).booleanValue() && wifiName.startsWith("\"")) {
						wifiName = StringUtils.chopEnd(
								wifiName.substring(1), 1);
					}
					call.put("WiFi_BSSID", wifiName);
					// Area info is only read inside the WiFi branch, so it is left out when
					// wifiInfo is null, even if areaInfo is given.
					if (areaInfo != null) {
						wifiName = areaInfo.getAreaName();
						// Strip the surrounding quotes
						if (! StringUtils.isBlank(wifiName).booleanValue() && wifiName.startsWith("\"")) {
							wifiName = StringUtils.chopEnd(
									wifiName.substring(1), 1);
						}
						call.put("WiFi_areaName", wifiName);
						call.put("WiFi_areaId", areaInfo.getAreaId());
						call.put("WiFi_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(areaInfo.getTimestamp())));
					}
				}

				// IPS fields are added only while the tracker reports a current config.
				if (ips != null && ips.findCurrentConfig() != null) {
					call.put("IPS_areaName", ips.findCurrentConfig().getName());
					call.put("IPS_areaId", ips.findCurrentConfig().getId());
					call.put("IPS_areaBeaconId", ips.findCurrentConfig().getBeaconId());
					call.put("IPS_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ips.getLastSeen())));
					call.put("IPS_distance", Long.toString(ips.getDistance()));
				}

				call.put("alarmInstanceId", ConfigHelper.formatTrackerId(
						deviceToken, alarm));
				call.put("alarmDetails", alarm.getDetails());
			} else if (mode == 2) {
				// Each "key=value" pair from startParams becomes its own entry. In mode 2
				// getActionName returns "", so the call goes to the base URL itself.
				if (!StringUtils.isBlank(startParams)) {
					String[] items = startParams.split("&");
					for (int i=0; i < items.length; i++) {
						String[] item = items[i].split("=");
						call.put(item[0], item[1]);
					}
				}
			}
		} catch (Throwable t) {
			log.error(t);
		}

		return call;
	}

	/**
	 * A slash and the action are appended only when the action is non-blank. For example, a base
	 * ending in "api" in mode 0 becomes "api/WriteVariable", while mode 2 leaves the base
	 * unchanged.
	 */
	public String getRequestUrl() {
		return (this.getBaseUrl()
				.concat((!StringUtils.isBlank(this.getActionName())
						.booleanValue()) ? "/" : "")).concat(this
				.getActionName());
	}

	/**
	 * Unlike the other builders, this one adds credentials itself. It computes the check in every
	 * mode, over the alarm name with "0". endParams are split with limit 2, so "a=b=c" maps a to
	 * "b=c", and "flag" with no "=" maps flag to "".
	 */
	public HashMap buildAlarmEndMap(String deviceToken, Alarm alarm)
			throws NoSuchAlgorithmException {
		String varName, varValue;
		varName = "VM_Alarm_" + alarm.getName() + "_" + deviceToken;
		varValue = "0";

		HashMap call = new HashMap();
		addCredentials(call);

		call.put("applicationName", getApplicationName());
		call.put("id", deviceToken);

		if (mode == 0) {
			call.put("endCondition",Long.toString(System.currentTimeMillis()));

			call.put("varName1", varName);
			call.put("varValue1", varValue);
		} else if (mode == 1) {
			call.put("timestamp", Long.toString(System.currentTimeMillis()));
			call.put("alarm_name", alarm.getTypeCode());
			call.put("alarm_status", varValue);
		}

		String check = DeviceUtils.digestString(varName + varValue, "MD5");

		call.put("check", check);

		if (!StringUtils.isBlank(endParams)) {
			String[] items = endParams.split("&");
			for (int i=0; i < items.length; i++) {
				String[] item = items[i].split("=", 2);
				call.put(item[0], item.length > 1 ? item[1] : "");
			}
		}

		return call;
	}

	/**
	 * Returns the segment that is appended to the base URL. It is empty when the base already ends
	 * with it, so the segment is never doubled, and it is empty for modes other than 0 and 1.
	 */
	public String getActionName() {
		if (HwgGateway.mode == 0 && !getBaseUrl().endsWith("WriteVariable")) {
			return "WriteVariable";
		} else if (HwgGateway.mode == 1 && !getBaseUrl().endsWith("listener")) {
			return "listener";
		} else {
			return "";
		}
	}

	public boolean sendVariable(String deviceToken, int access,
			ArrayList alarms) throws UnsupportedEncodingException,
			NoSuchAlgorithmException, JSONException, CodedException {

		HashMap call = this.buildVariableMap(deviceToken, access, alarms);

		addCredentials(call);

		CallParams callParams = new CallParams(2, 1000, 1000);
		JSONObject response = this.callServiceWithOptions(this.getActionName(), call, callParams);

		boolean success;

		// A failure here is not stored with addCachedCall, unlike in sendAlarm.
		if (response.getInt("responseCode") == 0) {
			success = true;
		} else {
			throw new CodedException("E050",
					response.getString("responseDescription"));
		}

		return success;
	}

	public boolean sendAlarm(String deviceToken, Alarm alarm,
			Location location, WifiInfo wifiInfo, BeaconTracker ips,
			NetworkInfo2 areaInfo) throws Exception {
		HashMap call = this.buildAlarmMap(deviceToken, alarm, location,
				wifiInfo, ips, areaInfo);

		addCredentials(call);

		JSONObject response;
		// In this branch the built map and its credentials are not sent. Any raw reply counts as
		// success, and the reply text becomes the description. For example, a base ending in
		// "state.xml/" loses the slash and gains "?" followed by startParams.
		if (getBaseUrl().contains("state.xml")
				|| getBaseUrl().contains("stateFull.xml")) {
			String url = this.getBaseUrl();
			if (url.endsWith("/")) {
				url = url.substring(0, url.length() - 1);
			}
			url = url + (url.endsWith("?") ? "" : "?") + startParams;
			this.setSendBlankLine(true);
			url = this.sendRawRequest("GET", url, false, null);
			response = new JSONObject();
			response.put("responseCode", 0);
			response.put("responseDescription", url);
		} else {
			if (getActionName().startsWith("GET")) {
				setHttpMethod("GET");
			}
			response = this.callService(this.getActionName(), call);
		}

		boolean success;
		if (response.getInt("responseCode") == 0) {
			success = true;
		} else {
			// The call is stored under getRequestUrl, which includes the action segment, so the
			// stored URL matches the one that failed.
			addCachedCall(getRequestUrl(), getCredentials(), call,
					response.getString("responseDescription"));
			throw new CodedException("E050",
					response.getString("responseDescription"));
		}

		return success;
	}

	/**
	 * Credentials go in as auth_userid and auth_password fields rather than through
	 * addCredentials. The call goes to the base URL, and success is read from status.code instead
	 * of responseCode.
	 */
	public boolean sendSms(String deviceToken, String to, String summary)
			throws UnsupportedEncodingException, JSONException, CodedException {

		HashMap call = new HashMap();

		call.put("auth_userid", getCredentials().getUsername());
		call.put("auth_password", getCredentials().getPassword());
		call.put("destination", to);
		call.put("text", summary);
		call.put("sender", deviceToken);
		call.put("format", "json");
		JSONObject response = this.callService("", call);

		boolean success;
		JSONObject status = response.getJSONObject("status");
		if (status.getInt("code") == 0) {
			success = true;
		} else {
			addCachedCall(getBaseUrl(), getCredentials(), call,
					response.getString("responseDescription"));
			throw new CodedException("E050", response.toString());
		}

		return success;
	}

	public boolean sendAlarmEnd(String deviceToken, Alarm alarm)
			throws Exception {
		HashMap call = this.buildAlarmEndMap(deviceToken, alarm);

		// The cache is cleared before the request, so it stays cleared even if the end request
		// then fails.
		clearCache();

		JSONObject response;
		if (getBaseUrl().contains("state.xml")
				|| getBaseUrl().contains("stateFull.xml")) {
			String url = this.getBaseUrl();
			if (url.endsWith("/")) {
				url = url.substring(0, url.length() - 1);
			}
			// Same raw GET as in sendAlarm, but it carries endParams.
			url = url + (url.endsWith("?") ? "" : "?") + endParams;
			this.setSendBlankLine(true);
			url = this.sendRawRequest("GET", url, false, null);
			response = new JSONObject();
			response.put("responseCode", 0);
			response.put("responseDescription", url);
		} else {
			response = this.callService(this.getActionName(), call);
		}

		boolean success;

		if (response.getInt("responseCode") == 0) {
			success = true;
		} else {
			throw new CodedException("E050",
					response.getString("responseDescription"));
		}

		return success;
	}

	/**
	 * Always calls "PutStatus", whatever the mode. Times use yyyy-MM-dd HH:mm:ss in the default
	 * zone, and flags are sent as "1" or "0". A failure is not stored with addCachedCall.
	 */
	public boolean sendStatus(StatusReport statusReport)
			throws UnsupportedEncodingException, JSONException, CodedException {
		DateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		HashMap call = new HashMap();
		addCredentials(call);

		call.put("deviceId", statusReport.getDeviceId());
		call.put("timestamp", dateFormat
				.format(new Date(statusReport.getTimestamp())));
		call.put("status", Integer.toString(statusReport.getStatus()));

		call.put("appVersion", statusReport.getAppVersion());
		call.put("configurationTimestamp", dateFormat
				.format(new Date(statusReport.getConfigurationTimestamp())));

		call.put("internalBatteryLevel", Integer
				.toString(statusReport.getInternalBatteryLevel()));
		call.put("internalBatteryCharging",
				statusReport.isInternalBatteryCharging() ? "1" : "0");

		call.put("GSM_strength", Integer.toString(statusReport.getGsmStrength()));

		call.put("GPS_available",
				statusReport.isGpsAvailable() ? "1" : "0");
		call.put("GPS_timestamp", dateFormat
				.format(new Date(statusReport.getGpsTimestamp())));
		call.put("GPS_accuracy", Integer.toString(statusReport.getGpsAccuracy()));

		call.put("WiFi_strength", Integer.toString(statusReport.getWifiStrength()));

		call.put("networkType", statusReport.getNetworkType());
		call.put("IPS_timestamp", dateFormat
				.format(new Date(statusReport.getIpsTimestamp())));

		call.put("externalSensor",
				statusReport.isExternalSensor() ? "1" : "0");
		call.put("externalBatteryLevel", Integer
				.toString(statusReport.getExternalBatteryLevel()));
		call.put("externalBatteryCharging", statusReport
				.isExternalBatteryCharging() ? "1" : "0");

		JSONObject response = this.callService("PutStatus", call);

		boolean success;

		if (response.getInt("responseCode") == 0) {
			success = true;
		} else {
			throw new CodedException("E050",
					response.getString("responseDescription"));
		}

		return success;
	}

	public boolean sendSmsViaSoap(String smsType, String destination,
			String text) throws UnsupportedEncodingException, CodedException {
		// Send the request data as POST body

		String xmlData = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:pos=\"poseidonService.xsd\"><soapenv:Header/><soapenv:Body>";
		xmlData += "<pos:QueueAdd><Queue>GsmOut</Queue><Gsm>";
		xmlData += "<Cmd>" + escapeXml(smsType) + "</Cmd><Nmr>" + escapeXml(destination) + "</Nmr>";
		// A Text element is included only when smsType is exactly "SMS", so other commands carry
		// just Cmd and Nmr.
		xmlData += smsType.equals("SMS") ? "<Text>" + escapeXml(text) + "</Text>" : "";
		xmlData += "</Gsm>";
		xmlData += "</pos:QueueAdd></soapenv:Body></soapenv:Envelope>";
		setSendHostHeader(true);

		String response = "";

		int maxTry = 3;
		setHttpVersion("1.0");
		// Makes up to three attempts. Success needs 200 as the second space-separated token and
		// "Rslt" in the reply. Any exception, including a non-numeric status token, is logged and
		// the attempt repeats. Each unsuccessful attempt, the last one included, waits 400 to 599
		// ms.
		for (int i = 0; i < maxTry; i++) {
			try {
				// Send the request data as POST body
				setSendBlankLine(false);
				response = sendRawRequest("POST", this.getBaseUrl()
						+ "service.xml", true, xmlData);
				log.info("HWG_SMS_GW3 attempt n." + i + " response : " + response);
				String[] responseLines = response.split(" "); // HTTP/1.1 200 OK
																// comes as 1st
																// line
				if (responseLines.length > 1
						&& Integer.parseInt(responseLines[1]) == 200
						&& response.contains("Rslt")) {
					// success
					String rslt = response.substring(
							response.indexOf("<Rslt>") + 6,
							response.indexOf("</Rslt>"));
					String cid = response.substring(
							response.indexOf("<ID>") + 4,
							response.indexOf("</ID>"));
					log.info("SMS Gateway Message Rslt :" + rslt + " ID:" + cid);

					return true;
				}
				Formats.sleepQuietly(400 + new Random().nextInt(200));
			} catch (Exception e) {
				log.warn("Ignored Exception for reattempt " + i, e);
			}
		}

		// This gives the stored entry and the exception a readable message when no reply text was
		// received.
		if (StringUtils.isBlank(response)) {
			response = "No Response";
		}
		// After all attempts fail, the raw SOAP body is stored with a null map, since this request
		// is not built from a map. The current transport flags are copied into the entry.
		CacheOptions cacheOptions = new CacheOptions ();
		cacheOptions.setSendHostHeader(this.isSendHostHeader());
		cacheOptions.setHttpVersion(this.getHttpVersion());
		cacheOptions.setSendBlankLine(this.isSendBlankLine());
		cacheOptions.setWaitForResponse(true);
		cacheOptions.setBody(xmlData);
		addCachedCallWithOptions(this.getBaseUrl() + "service.xml",
				getCredentials(), null,
				response, cacheOptions);

		throw new CodedException("E050", response);
	}

	// Escapes XML markup characters; null stays null
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// "&" must be replaced first, or the "&" inside "&lt;" and the others would become
		// "&amp;lt;". For example, "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

}
