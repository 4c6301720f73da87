package it.aldea.verticalman.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import app.config.AppLogger;
import app.config.RestApiClient;
import app.data.StatusReport;
import app.data.UserSession;
import app.device.DeviceUtils;
import app.device.PreferenceUtils;
import app.gateway.HwgGateway;
import app.mail.MailSender;
import app.monitor.Alarm;
import app.sms.ArubaSmsClient;
import app.util.StringUtils;

import it.aldea.verticalman.VerticalManApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Sends an alarm, its end, the app's status and its access notices on every channel that the
 * settings enable. A channel that fails, or whose settings are missing, is logged and skipped; the
 * others still send. Runs off the main thread, as its calls wait for the network.
 */
class AlarmChannels {
	private final Context context;
	private final SharedPreferences prefs;
	private final AppLogger logger;

	AlarmChannels(Context context, AppLogger logger) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.logger = logger;
	}

	private boolean on(String key) {
		return prefs.getBoolean(key, false);
	}

	private String get(String key) {
		return prefs.getString(key, "");
	}

	private VerticalManApp app() {
		return (VerticalManApp) context.getApplicationContext();
	}

	/** The alarm on every enabled channel. */
	void sendAlarm(Alarm alarm) {
		Location location = on("sendGPS") ? DeviceUtils.getLastBestLocation(context) : null;
		String text = describe(alarm, location);
		if (on("alarmChannel_web"))
			sendWeb(alarm, location, true);
		if (on("alarmChannel_sms")) {
			List<String> templates = new ArrayList<>();
			sendSms(smsNumbers(templates), text, templates);
		}
		if (on("alarmChannel_email"))
			sendMail(alarm, location);
		if (on("alarmChannel_webSMS"))
			sendWebSms(text);
		if (on("alarmChannel_gatewaySMS"))
			sendGatewaySms(text);
		if (on("alarmChannel_PTT"))
			sendPtt();
	}

	/** The end of the alarm, to the channels that can say so. */
	void sendAlarmEnd(Alarm alarm) {
		if (on("alarmChannel_web"))
			sendWeb(alarm, null, false);
	}

	private HwgGateway gateway(String url, String user, String password) {
		HwgGateway gateway = new HwgGateway(url);
		if (!StringUtils.isBlank(user)) {
			UserSession credentials = new UserSession();
			credentials.setUsername(user);
			credentials.setPassword(password);
			gateway.setCredentials(credentials);
		}
		return gateway;
	}

	private HwgGateway webGateway() {
		HwgGateway.setMode(PreferenceUtils.readInt(context, "alarmChannel_web_protocol", 0));
		HwgGateway.setStartParams(get("alarmChannel_web_start_alarm_param"));
		HwgGateway.setEndParams(get("alarmChannel_web_reset_alarm_param"));
		return gateway(get("alarmChannel_web_url"), get("alarmChannel_web_user"), get("alarmChannel_web_password"));
	}

	private void sendWeb(Alarm alarm, Location location, boolean start) {
		if (StringUtils.isBlank(get("alarmChannel_web_url"))) {
			logger.error("E004", "Web alarm skipped: no alarmChannel_web_url");
			return;
		}
		try {
			HwgGateway gateway = webGateway();
			if (start)
				gateway.sendAlarm(get("deviceId"), alarm, location,
						on("notifyWiFiInfo_viaWeb") ? DeviceUtils.getWifiInfo(context) : null,
						app().getState(), app().getRuntimeState());
			else
				gateway.sendAlarmEnd(get("deviceId"), alarm);
			logger.info("Alarm " + alarm.getName() + (start ? " sent" : " end sent") + " via web");
			flushCache();
		} catch (Throwable e) {
			logger.error("E004", "Alarm " + alarm.getName() + " not sent via web", e);
		}
	}

	/** A call that failed earlier, kept in the client's cache, goes again once a call succeeds. */
	private static void flushCache() {
		if (!RestApiClient.isCacheEmpty())
			RestApiClient.flushCache();
	}

	/**
	 * alarmChannel_sms_number, then _number2 to _number4, then the ';' list in _number5; templates,
	 * if given, gets each number's smsTemplate of its own slot.
	 */
	List<String> smsNumbers(List<String> templates) {
		List<String> numbers = new ArrayList<>();
		for (int i = 1; i <= 5; i++)
			for (String number : get("alarmChannel_sms_number" + (i > 1 ? i : "")).split(";"))
				if (!StringUtils.isBlank(number)) {
					numbers.add(number.trim());
					if (templates != null)
						templates.add(get("smsTemplate" + i));
				}
		return numbers;
	}

	private void sendSms(List<String> numbers, String text, List<String> templates) {
		if (numbers.isEmpty())
			logger.error("E004", "SMS skipped: no number set");
		SmsManager sms = SmsManager.getDefault();
		for (int i = 0; i < numbers.size(); i++) {
			try {
				String template = templates != null ? templates.get(i) : "";
				String message = StringUtils.isBlank(template) ? text : fill(template, text);
				sms.sendMultipartTextMessage(numbers.get(i), null, sms.divideMessage(message), null, null);
				logger.info("SMS sent to " + numbers.get(i));
			} catch (Throwable e) {
				logger.error("E004", "SMS to " + numbers.get(i) + " not sent", e);
			}
		}
	}

	private void sendMail(Alarm alarm, Location location) {
		try {
			MailSender mail = new MailSender(get("mail.out.username"), get("mail.out.password"));
			mail.setHost(get("mail.out.server"));
			mail.setPort(get("mail.out.serverport"));
			mail.setSslPort(get("mail.out.serverport"));
			mail.setSslEnabled(on("mail.out.ssl"));
			mail.setStartTls(on("mail.out.tls"));
			mail.setFrom(get("mail.out.fromAddress"), get("mail.out.fromName"));
			mail.setTo(get("mail.out.recipient").split(";"));
			mail.setCc(new String[0]);
			String text = describe(alarm, location);
			mail.setSubject(fill(get("mail.out.subject"), text));
			mail.setHtmlBody(fill(get("mail.out.message"), text));
			if (!mail.send())
				logger.error("E004", "E-mail skipped: its settings are incomplete");
			else
				logger.info("Alarm " + alarm.getName() + " sent via e-mail");
		} catch (Throwable e) {
			logger.error("E004", "Alarm " + alarm.getName() + " not sent via e-mail", e);
		}
	}

	private void sendWebSms(String text) {
		try {
			ArubaSmsClient client = new ArubaSmsClient();
			client.requestToken(get("alarmChannel_webSMS_user"), get("alarmChannel_webSMS_password"));
			PreferenceUtils.putValue(context, prefs, "_arubaUserKey", client.getUserKey());
			PreferenceUtils.putValue(context, prefs, "_arubaToken", client.getAccessToken());
			JSONObject response = client.sendSms(get("deviceId"), get("alarmChannel_webSMS_recipients").split(";"), text);
			if (response.optInt("responseCode", 2) == 0)
				logger.info("Alarm sent via web SMS");
			else
				logger.error("E004", "Alarm not sent via web SMS: " + response.optString("responseDescription"));
		} catch (Throwable e) {
			logger.error("E004", "Alarm not sent via web SMS", e);
		}
	}

	/**
	 * Through the SMS gateway: its SOAP service when the address is the gateway itself (nothing
	 * after the host), its JSON API otherwise.
	 */
	private void sendGatewaySms(String text) {
		boolean same = on("gatewaySMS_sameGSM_SMS_recipients");
		List<String> recipients = new ArrayList<>();
		if (same)
			recipients.addAll(smsNumbers(null));
		else
			for (String number : get("alarmChannel_gatewaySMS_recipients").split(";"))
				if (!StringUtils.isBlank(number))
					recipients.add(number.trim());
		String message = same || StringUtils.isBlank(get("alarmChannel_gatewaySMS_message")) ? text
				: fill(get("alarmChannel_gatewaySMS_message"), text);
		Uri url = Uri.parse(get("alarmChannel_gatewaySMS_url"));
		// the gateway's account, if any, is in the address: http://user:password@host/...
		String[] account = (url.getUserInfo() != null ? url.getUserInfo() : ":").split(":", 2);
		HwgGateway gateway = new HwgGateway(url.toString());
		UserSession credentials = new UserSession();
		credentials.setUsername(account[0]);
		credentials.setPassword(account.length > 1 ? account[1] : "");
		gateway.setCredentials(credentials);
		boolean soap = url.getPath() == null || url.getPath().replace("/", "").isEmpty();
		for (String to : recipients) {
			try {
				if (soap)
					gateway.sendSmsViaSoap("SMS", to, message);
				else
					gateway.sendSms(get("deviceId"), to, message);
				logger.info("SMS gateway sent to " + to);
				flushCache();
			} catch (Throwable e) {
				logger.error("E004", "SMS gateway to " + to + " not sent", e);
			}
		}
	}

	/** The push-to-talk app raises its SOS, as SOSReceiver asks it to. */
	private void sendPtt() {
		Intent sos = new Intent("android.intent.action.SOS.up");
		sos.putExtra("force", true);
		context.sendBroadcast(sos, "com.tassta.flex.BROADCASTS.TO_FLEX");
		logger.info("Alarm sent to push-to-talk");
	}

	/** The app's status, by SMS to the number that asked, and to the web server with status_viaWeb. */
	void sendStatus(StatusReport report, String smsNumber, String format) {
		List<String> to = new ArrayList<>();
		if (!StringUtils.isBlank(smsNumber))
			to.add(smsNumber);
		sendSms(to, "Tech".equals(format) ? report.toSerialString() : report.buildReport(context), null);
		if (on("alarmChannel_web") && on("status_viaWeb")) {
			try {
				webGateway().sendStatus(report);
				logger.info("Status sent via web");
			} catch (Throwable e) {
				logger.error("E004", "Status not sent via web", e);
			}
		}
	}

	/** Tells the web server (command 13) or the notifyAccess_viaSMS phones (14) that the app closed ("0") or opened. */
	void sendAccess(int command, String param) {
		boolean opened = !"0".equals(param);
		if (command == 13 && on("alarmChannel_web")) {
			try {
				webGateway().sendVariable(get("deviceId"), opened ? 1 : 0, null);
				logger.info("Access " + (opened ? "opened" : "closed") + " sent via web");
			} catch (Throwable e) {
				logger.error("E004", "Access not sent via web", e);
			}
		} else if (command == 14) {
			List<String> phones = new ArrayList<>();
			for (String phone : get("notifyAccess_viaSMS_phones").split(";"))
				if (!StringUtils.isBlank(phone))
					phones.add(phone.trim());
			sendSms(phones, get("deviceId") + ": VerticalMan " + (opened ? "opened" : "closed")
					+ " " + new SimpleDateFormat("dd/MM HH:mm").format(new Date()), null);
		}
	}

	/** The calls: the phone numbers in order, then the VoIP number through its provider's app. */
	List<Intent> calls() {
		List<Intent> calls = new ArrayList<>();
		if (on("alarmChannel_phoneCall"))
			for (int i = 1; i <= 5; i++)
				for (String number : get("alarmChannel_phoneCall_number" + (i > 1 ? i : "")).split(";"))
					if (!StringUtils.isBlank(number))
						calls.add(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.trim())));
		if (on("alarmChannel_voip") && !StringUtils.isBlank(get("alarmChannel_voip_number"))) {
			String number = get("alarmChannel_voip_number").trim();
			String provider = get("voip_provider");
			calls.add("2".equals(provider) ? new Intent(Intent.ACTION_VIEW, Uri.parse("skype:" + number + "?call"))
					: "3".equals(provider) ? new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + number.replace("+", "")))
					: new Intent(Intent.ACTION_CALL, Uri.parse("sip:" + number)));
		}
		for (Intent call : calls)
			call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return calls;
	}

	/** "<alarm> <time> <position>", the text a template's '#' stands for. */
	private String describe(Alarm alarm, Location location) {
		int id = context.getResources().getIdentifier(alarm.getDescription(), "string", context.getPackageName());
		return (id != 0 ? context.getString(id) : alarm.getName()) + " "
				+ new SimpleDateFormat("dd/MM HH:mm").format(new Date(alarm.getStartCondition() > 0 ? alarm.getStartCondition() : System.currentTimeMillis()))
				+ (location != null ? " " + location.getLatitude() + "," + location.getLongitude() : "")
				+ (StringUtils.isBlank(alarm.getDetails()) ? "" : " " + alarm.getDetails());
	}

	/** The template with its '#' variable filled in. */
	private static String fill(String template, String text) {
		return template.replace("#", text);
	}
}
