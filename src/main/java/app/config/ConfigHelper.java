/*
 * Static helpers the app uses to read, check and change its own configuration and runtime status.
 * checkConfigDetailed reads SharedPreferences, device state and platform services, and gathers
 * every problem it finds into one ConfigCheckResult as errors, alert errors or warnings. The
 * action numbers it passes with alert errors (1 for location, 2 for Bluetooth, 3 for alarm
 * channels) match the cases that handleRequiredAction turns into screens or actions.
 * importConfigFile loads a JSON file from the app folder into preferences. The persistent-service
 * flag lives in row _id 1 of the verticalMan table through saveDbInt and readDbInt, while the
 * tracking flag and the last event time live on the application object. collectLogFiles gathers
 * log, diary, crash and ANR files, and openLogHelpDesk passes them to the help desk activity.
 */
package app.config;

import android.app.Activity;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.storage.DatabaseHolder;
import app.storage.CoreDatabase;
import app.device.DeviceUtils;
import app.device.PreferenceUtils;
import app.listener.FlicManager;
import app.monitor.BeaconTracker;
import app.monitor.Alarm;
import app.monitor.NetworkInfo2;
import check.ConfigCheckResult;
import app.util.DateUtils;
import app.util.DurationUtils;
import app.util.FileUtils;
import app.util.Formats;
import app.util.StringUtils;
import it.aldea.android.activity.LogToHelpDeskActivity;
import it.aldea.verticalman.R;
import it.aldea.verticalman.VerticalManApp;
import it.aldea.verticalman.activity.ConfigWizardActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigHelper extends AppLicenseManager {


    /**
     * Reads the last event time kept on the application object, which updateLastTimestamp sets.
     * Any Throwable, including a failed cast when the application is not the expected class, is
     * logged and turned into 0.
     */
    public static long getAppTimestamp(Context context) {
        long result = 0;
        try {
            result = ((VerticalManApp) context.getApplicationContext()).getLastEventTime();
        } catch (Throwable e) {
            logger.error(e);
        }
        return result;
    }

    /**
     * Picks a one-letter position source: "B" for beacons, "W" for Wi-Fi, "G" for the GPS fix or
     * "N". The checks run in a fixed order: a detected beacon area wins first, then a Wi-Fi scan
     * that is recent enough, then the newest timestamp.
     */
    public static String getPositionSource(VerticalManApp app, Location x) {

        BeaconTracker state = app.getState();
        NetworkInfo2 wifiScan = app.getRuntimeState();

        // A missing source gets timestamp 0, so it loses every "newer than" comparison below.
        long gpsTimestamp = (x != null) ? x.getTime() : 0;
        long beaconTimestamp = (state != null) ? state.getLastSeen() : 0;
        long WiFiTimestamp = (wifiScan != null) ? wifiScan.getTimestamp() : 0;

        // Used only for the debug lines; a 0 timestamp prints as the epoch in the local time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        if (logger.isDebugEnabled()) {
            logger.debug("gpsTime:" + formatter.format(new Date(gpsTimestamp)));
            logger.debug("ipsTime:" + formatter.format(new Date(beaconTimestamp)));
            logger.debug("WiFiTime:" + formatter.format(new Date(WiFiTimestamp)));
        }

        // precedenza ai beacon se l'area e' coperta da una IPS
        if (state != null && state.isDetected()) {
            logger.debug("IPS Area is under cover");
            return "B";
        }

        // A Wi-Fi scan less than 120 seconds old beats any GPS fix. For example, a scan 90 seconds
        // old gives "W" even when the GPS fix is newer.
        if (DurationUtils.secondsSince(WiFiTimestamp) < 2 * 60) {
            return "W";
        }

        // Reached only when no beacon area is detected and the Wi-Fi scan is older. If GPS is
        // newer than the beacon but not newer than Wi-Fi, neither inner branch returns and the
        // method ends with "W".
        if (gpsTimestamp > beaconTimestamp) {
            if (gpsTimestamp > WiFiTimestamp) {
                if (logger.isDebugEnabled() && state != null)
                    logger.debug("Beacon : " + state.findCurrentConfig());
                if (state != null && state.findCurrentConfig() != null) {
                    // A beacon config with priority type 1 and a numeric parameter keeps the
                    // beacon ahead of a newer GPS fix for that many minutes. For example, with
                    // parameter "5", a beacon last seen 3 minutes ago gives "B" and one seen 6
                    // minutes ago gives "G". A non-numeric parameter skips the rule, so
                    // Integer.parseInt never sees bad input.
                    if (state.findCurrentConfig().getPriorityType() == 1 && StringUtils.isNumeric(state.findCurrentConfig().getPriorityParam())) {
                        // il beacon resta prioritario sul GPS per i minuti configurati
                        if ((DateUtils.minutesSince(state.getLastSeen())) <= Integer.parseInt(state.findCurrentConfig().getPriorityParam())) {
                            if (logger.isDebugEnabled())
                                logger.debug("Mantenuta valida la posizione del beacon " + state.findCurrentConfig().getName() + " perché prioritario sul GPS per " + state.findCurrentConfig().getPriorityParam() + " e passati solamente : " + DateUtils.minutesSince(state.getLastSeen()) + "min.");
                            return "B";

                        }
                    }
                }
                return "G";
            }
        } else {

            // se ci sono beacon ed è più recente di quanto ottenuto dal gps
            if (beaconTimestamp > WiFiTimestamp) {
                return "B";
            } else if (WiFiTimestamp > 0)
                return "W";
            else
                return "N";
        }

        return "W";
    }


    /**
     * Counts the enabled alarm channels across eight boolean keys, reading each missing key as
     * off, so the result runs from 0 to 8. checkConfigDetailed raises an alert error at 0 and a
     * warning at 1.
     */
    public static int countAlarmChannels(SharedPreferences settings) {
        int count = settings.getBoolean("alarmChannel_web", false) ? 1 : 0;
        if (settings.getBoolean("alarmChannel_phoneCall", false)) {
            count++;
        }
        if (settings.getBoolean("alarmChannel_sms", false)) {
            count++;
        }
        if (settings.getBoolean("alarmChannel_email", false)) {
            count++;
        }
        if (settings.getBoolean("alarmChannel_voip", false)) {
            count++;
        }
        if (settings.getBoolean("alarmChannel_webSMS", false)) {
            count++;
        }
        if (settings.getBoolean("alarmChannel_gatewaySMS", false)) {
            count++;
        }
        return settings.getBoolean("alarmChannel_PTT", false) ? count + 1 : count;
    }


    /**
     * Maps transition 0 to "Enter" and 1 to "Exit"; every other value falls out of the switch to
     * "Unknown".
     */
    public static String getGeofenceEventName(int transition) {


        // Check which transition type has triggered this event
        switch (transition) {
            case 0:
                return "Enter";
            case 1:
                return "Exit";
            default:

        }
        return "Unknown";
    }


    /**
     * Only codes 0 to 3, 7 and 8 have labels. Codes 4, 5, 6 and any others give "Unknown".
     */
    public static String getActivityName(int n) {


        switch (n) {
            case 0:
                return "Vehicle";
            case 1:
                return "Biking";
            case 2:
                return "Foot";
            case 3:
                return "Still";
            case 7:
                return "Walking";
            case 8:
                return "Running";
            default:

        }
        return "Unknown";
    }

    /**
     * Imports the fixed file name from the app folder; a missing file is skipped quietly, as
     * importConfigFile describes.
     */
    public static void importConfig(Context context) throws Exception {
        importConfigFile(context, "VerticalManConfig.json");
    }

    /**
     * Reads <app folder>/<filename>. If the file is missing, nothing happens and
     * no error is raised.
     */
    public static void importConfigFile(Context context, String filename) throws Exception {

        // The path is the root of primary external storage, then the app name folder, then the
        // file name.
        String fileName = getAppFolder(context) + "/" + filename;
        if (new File(fileName).exists()) {
            byte[] fileData = FileUtils.readFileBytes(fileName);
            // The bytes are decoded with the platform default charset. Text that is not a JSON
            // object throws JSONException to the caller.
            JSONObject configRead = new JSONObject(new String(fileData));
            // senza SIM attive la SIM principale non si importa
            if (DeviceUtils.getActiveSimCount(context) == 0)
                configRead.remove("alarmChannel_sms_mainSIM");

            // The importPreferences check runs first. When it returns false the method throws, so
            // PreferenceUtils.importJsonObject and the Wi-Fi area reload never see a rejected
            // file.
            if (!importPreferences(context, configRead))
                throw new Exception("Import configuration has wrong keys type. It's not importable");

            PreferenceUtils.importJsonObject(context, configRead, false);
            // The area list is also handed to the application object, so loaded areas update next
            // to the stored preference.
            if (configRead.has("WiFi_areas")) {
                ((VerticalManApp) context.getApplicationContext()).loadWifiAreas(configRead.getString("WiFi_areas"));
            }
        }
    }

    /**
     * Compares the system.model value in getConfig() against a fixed prefix, ignoring case. A
     * missing key throws JSONException, which gives false.
     */
    public static boolean isExHandy() {
        try {
            return getConfig().getString("system.model").toLowerCase().startsWith("ex-handy");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Compares the system.brand value with a fixed name, ignoring case. A missing key gives false.
     */
    public static boolean isSonim() {
        try {
            return getConfig().getString("system.brand").equalsIgnoreCase("Sonim");
        } catch (JSONException e) {
            return false;
        }
    }


    /**
     * Runs every check in non-detailed mode; the flag is only stored on the result.
     */
    public static ConfigCheckResult checkConfig(Context context, SharedPreferences settings) {
        return checkConfigDetailed(context, settings, false);
    }

    /**
     * Collects errors, alert errors and warnings into one ConfigCheckResult. Error codes are not
     * unique: 12, 15 and 28 are each used by more than one check.
     */
    public static ConfigCheckResult checkConfigDetailed(Context context, SharedPreferences settings, boolean detailed) {


        // Each check below runs in turn and adds to this one result. Errors carry numeric codes,
        // alert errors also carry an action number, and warnings have only a message.
        ConfigCheckResult result = new ConfigCheckResult();
        result.setDetailed(detailed);
        try {

            // A blank or missing deviceId is error 2. The exact value "1" is accepted but gives a
            // warning.
            if (StringUtils.isBlank(settings.getString("deviceId", ""))) {
                result.addError(2, context.getResources().getString(R.string.deviceid_not_set));
            }

            if (settings.getString("deviceId", "").equals("1")) {
                result.addWarning(context.getResources().getString(R.string.deviceid_not_customized));
            }

            int nCh = countAlarmChannels(settings);

            // No channel at all is alert error 3 with action 3, which handleRequiredAction maps to
            // the configuration wizard. A single channel only gives a warning.
            if (nCh == 0) {
                result.addAlertError(3, context.getResources().getString(R.string.channel_not_set), 3);

            } else if (nCh == 1) {
                result.addWarning(context.getResources().getString(R.string.at_least_two_channels));
            }

            if (settings.getBoolean("alarmChannel_web", false) && StringUtils.isBlank(settings.getString("alarmChannel_web_url", ""))) {
                result.addError(4, context.getResources().getString(R.string.web_url_not_set) + " (" + context.getString(R.string.read_config_manual) + ")");
            }

            // With web protocol "2", both the start and the reset alarm parameters must be set; a
            // missing one is error 5.
            if (settings.getBoolean("alarmChannel_web", false) && settings.getString("alarmChannel_web_protocol", "").equals("2")) {
                if (StringUtils.isBlank(settings.getString("alarmChannel_web_start_alarm_param", "")) || StringUtils.isBlank(settings.getString("alarmChannel_web_reset_alarm_param", ""))) {
                    result.addError(5, context.getResources().getString(R.string.custom_web_without_params));
                }
            }

            if (settings.getBoolean("alarmChannel_phoneCall", false) && StringUtils.isBlank(settings.getString("alarmChannel_phoneCall_number", ""))) {
                result.addError(6, context.getResources().getString(R.string.phonecall_not_set));
            }


            if (settings.getBoolean("alarmChannel_sms", false) && StringUtils.isBlank(settings.getString("alarmChannel_sms_number", ""))) {
                result.addError(7, context.getResources().getString(R.string.sms_number_not_set));
            }

            // Warns when any of the five SMS recipient slots has both a number and a template, but
            // the template holds no '#'. Slot 1 uses the key with no numeric suffix. For example,
            // number2 set with smsTemplate2 "Help" warns, while a slot with a blank number is
            // never examined.
            if (settings.getBoolean("alarmChannel_sms", false) &&
                    ((!StringUtils.isBlank(settings.getString("alarmChannel_sms_number", ""))
                            && !StringUtils.isBlank(settings.getString("smsTemplate1", ""))
                            && !settings.getString("smsTemplate1", "").contains("#"))

                            || (!StringUtils.isBlank(settings.getString("alarmChannel_sms_number2", ""))
                            && !StringUtils.isBlank(settings.getString("smsTemplate2", ""))
                            && !settings.getString("smsTemplate2", "").contains("#"))

                            || (!StringUtils.isBlank(settings.getString("alarmChannel_sms_number3", ""))
                            && !StringUtils.isBlank(settings.getString("smsTemplate3", ""))
                            && !settings.getString("smsTemplate3", "").contains("#"))

                            || (!StringUtils.isBlank(settings.getString("alarmChannel_sms_number4", ""))
                            && !StringUtils.isBlank(settings.getString("smsTemplate4", ""))
                            && !settings.getString("smsTemplate4", "").contains("#"))

                            || (!StringUtils.isBlank(settings.getString("alarmChannel_sms_number5", ""))
                            && !StringUtils.isBlank(settings.getString("smsTemplate5", ""))
                            && !settings.getString("smsTemplate5", "").contains("#"))
                    )
            )
                    {
                result.addWarning( context.getResources().getString(R.string.sms_template_without_variable));
            }

            // SMS alarms with neither sendGPS nor IPS enabled only give a warning.
            if (settings.getBoolean("alarmChannel_sms", false) && !settings.getBoolean("sendGPS", false) && !settings.getBoolean("IPS", false)) {
                result.addWarning(context.getResources().getString(R.string.sms_without_gps));
            }

            if (settings.getBoolean("web_configuration", false) && StringUtils.isBlank(settings.getString("configuration_url", ""))) {
                result.addError(9, context.getResources().getString(R.string.configuration_url_not_set) + " (" + context.getString(R.string.read_config_manual) + ")");
            }

            // The external sensor checks share code 12 for a missing device and for Bluetooth
            // being off. The Bluetooth case is an alert error with action 2. Combining the sensor
            // with impactAlarm is error 28.
            if (settings.getBoolean("externalSensor", false) && StringUtils.isBlank(settings.getString("externalSensorDevice", ""))) {
                result.addError(12, context.getString(R.string.configuration_externalSensor_not_set));
            }

            if (settings.getBoolean("externalSensor", false) && !DeviceUtils.isBluetoothEnabled()) {
                result.addAlertError(12, context.getString(R.string.externalSensor_bt_not_enabled), 2);
            }

            if (settings.getBoolean("externalSensor", false) && settings.getBoolean("inactivity", false)) {
                result.addWarning(context.getString(R.string.external_sensor_with_inactivity_not_useful));
            }

            if (settings.getBoolean("externalSensor", false) && !settings.getBoolean("batteryAlarm", false)) {
                result.addWarning(context.getString(R.string.external_sensor_without_battery_check));
            }

            if (settings.getBoolean("externalSensor", false) && settings.getBoolean("impactAlarm", false)) {
                result.addError(28, context.getString(R.string.external_sensor_no_impact_alarm));
            }

            if (settings.getBoolean("panicButton", false)) {

                // new Handler() binds to the calling thread's Looper. On a thread without one the
                // constructor throws, the outer catch takes over, and the result becomes code 999.
                Handler fh = new Handler();
                FlicManager flicManager = FlicManager.getInstance(context.getApplicationContext(), fh);
                // A null manager skips the check. Only a manager that reports zero paired buttons
                // gives error 13.
                if (flicManager != null && flicManager.getButtons().size() == 0) {
                    result.addError(13, context.getString(R.string.panic_button_not_set));
                }
            }

            if (settings.getBoolean("IPS", false) && StringUtils.isBlank(settings.getString("IPS_areas", ""))) {
                result.addError(14, context.getString(R.string.IPS_areas_not_set));
            }

            // prova ad accendere il Bluetooth prima di segnalarlo spento
            if (settings.getBoolean("IPS", false) && !DeviceUtils.isBluetoothEnabled()) {
                // Tries to switch Bluetooth on and waits about 300 ms. Alert 15 is added only if
                // it is still off after that, so a quick enable raises nothing.
                DeviceUtils.enableBluetooth();
                Formats.sleepQuietly(300);
                if (!DeviceUtils.isBluetoothEnabled()) {
                    result.addAlertError(15, context.getString(R.string.IPS_bt_not_enabled), 2);
                }
            }

            // Unlike the IPS branch, this check does not try to enable Bluetooth; it raises alert
            // 15 at once.
            if (settings.getBoolean("socialDistancingAlarm", false) && !DeviceUtils.isBluetoothEnabled()) {
                result.addAlertError(15, context.getString(R.string.socialDistancing_bt_not_enabled), 2);
            }


            if (settings.getBoolean("passwordForExit", false) && StringUtils.isBlank(settings.getString("settingsPassword", ""))) {
                result.addError(16, context.getString(R.string.exitPasswordWithoutPassword));
            }

            if (settings.getBoolean("alarmChannel_email", false)) {

                // All six outgoing mail keys are required together; any blank one is error 17, and
                // the '#' check is skipped.
                if (StringUtils.isBlank(settings.getString("mail.out.recipient", ""))
                        || StringUtils.isBlank(settings.getString("mail.out.fromAddress", ""))
                        || StringUtils.isBlank(settings.getString("mail.out.server", ""))
                        || StringUtils.isBlank(settings.getString("mail.out.serverport", ""))
                        || StringUtils.isBlank(settings.getString("mail.out.subject", ""))
                        || StringUtils.isBlank(settings.getString("mail.out.message", ""))) {
                    result.addError(17, context.getString(R.string.mandatory_email_prefs));
                } else {


                    // At least one of subject or message must contain '#', otherwise it is error
                    // 18. When that passes but none of web, phone call, SMS or VoIP is enabled,
                    // only a warning follows; webSMS, gateway SMS and PTT do not count here.
                    if (!settings.getString("mail.out.subject", "").contains("#") && !settings.getString("mail.out.message", "").contains("#")) {
                        result.addError(18, context.getString(R.string.email_without_variable));
                    } else if (!settings.getBoolean("alarmChannel_web", false) && !settings.getBoolean("alarmChannel_phoneCall", false) && !settings.getBoolean("alarmChannel_sms", false) && !settings.getBoolean("alarmChannel_voip", false)) {
                        result.addWarning(context.getResources().getString(R.string.only_email_is_not_secure));
                    }
                }
            }

            if (settings.getBoolean("alarmChannel_voip", false)) {

                if (StringUtils.isBlank(settings.getString("alarmChannel_voip_number", ""))) {
                    result.addError(19, context.getResources().getString(R.string.voip_number_not_set));
                }
                // Providers "2" and "3" each need a particular app installed on the device; a
                // missing app is error 20 or 21.
                if (settings.getString("voip_provider", "").equals("2")) {
                    if (!DeviceUtils.isSkypeInstalled(context)) {
                        result.addError(20, context.getResources().getString(R.string.skype_not_installed));
                    }
                }
                if (settings.getString("voip_provider", "").equals("3")) {
                    if (!DeviceUtils.isWhatsAppInstalled(context)) {
                        result.addError(21, context.getResources().getString(R.string.whatsapp_not_installed));
                    }
                }
            }

            if (settings.getBoolean("alarmChannel_web", false) && settings.getBoolean("status_viaWeb", false)) {
                // The default here is "0", so an unset protocol also fails and gives error 22
                // whenever status_viaWeb is on.
                if (!settings.getString("alarmChannel_web_protocol", "0").equals("1")) {
                    result.addError(22, context.getResources().getString(R.string.status_viaWeb_only_smart_protocol));
                }
            }


            // Inactivity detection together with onlyAlarmInScreenOff is rejected as error 24.
            if (settings.getBoolean("inactivity", false) && settings.getBoolean("onlyAlarmInScreenOff", false)) {
                result.addError(24, context.getResources().getString(R.string.no_inactivity_andScreenOff));
            }

            // This warning applies when none of the three detection options is on, even if
            // everything else is valid.
            if ((!settings.getBoolean("externalSensor", false) && !settings.getBoolean("inactivity", false) && !settings.getBoolean("onlyAlarmInScreenOff", false))) {
                // VerticalMan è attivo e le configurazioni sono corrette ma non è abilitato nessun algoritmo quindi da un info.
                result.addWarning(context.getResources().getString(R.string.no_inactivity_enabled));
            }

            // The default volume is 20, so an unset value warns. For example, 20 warns and 21 does
            // not.
            if ((settings.getInt("alarmVolume", 20) <= 20)) {
                result.addWarning(context.getString(R.string.low_volume));
            }

            if (settings.getBoolean("notifyAccess_viaSMS", false) && StringUtils.isBlank(settings.getString("notifyAccess_viaSMS_phones", ""))) {
                result.addError(25, context.getString(R.string.no_phone_for_access));
            }

            // Location off while sendGPS is on is alert 26 with action 1, which
            // handleRequiredAction maps to the location settings screen.
            if (settings.getBoolean("sendGPS", false) && !DeviceUtils.isLocationEnabled(context)) {
                result.addAlertError(26, context.getString(R.string.GPS_disabled), 1);
            }

            if (settings.getBoolean("sendGPS", false) && settings.getBoolean("IPS", false) && settings.getString("gps_supplier", "").equals("G")) {
                result.addError(27, context.getString(R.string.Satellite_supplier_required));
            }

            if (settings.getBoolean("tapLikeSlide", false)) {
                result.addWarning(context.getString(R.string.attention_tap_like_slide));

            }


            if (settings.getBoolean("alarmChannel_webSMS", false) && (StringUtils.isBlank(settings.getString("alarmChannel_webSMS_recipients", ""))
                    || StringUtils.isBlank(settings.getString("alarmChannel_webSMS_user", ""))
                    || StringUtils.isBlank(settings.getString("alarmChannel_webSMS_password", "")))) {
                result.addError(28, context.getResources().getString(R.string.webSMS_without_parameters));
            }

            // Gateway SMS always needs a URL. Recipients and message are also required unless
            // gatewaySMS_sameGSM_SMS_recipients is true. For example, URL set, recipients blank
            // and the flag true gives no error.
            if (settings.getBoolean("alarmChannel_gatewaySMS", false) && (StringUtils.isBlank(settings.getString("alarmChannel_gatewaySMS_url", ""))
                    || ((StringUtils.isBlank(settings.getString("alarmChannel_gatewaySMS_recipients", ""))
                    || StringUtils.isBlank(settings.getString("alarmChannel_gatewaySMS_message", ""))) && (!settings.getBoolean("gatewaySMS_sameGSM_SMS_recipients", false))))) {
                result.addError(28, "Please set all essential SMS Gateway parameters");
            }

            // Stopping immobility alarms on movement while vibration is on is error 29, unless an
            // external sensor is in use.
            if (settings.getBoolean("immobilityAlarm", false) && settings.getBoolean("immobilityAlarmStopWithMovement", false) && settings.getBoolean("vibration", false)) {
                if (!settings.getBoolean("externalSensor", false)) {
                    result.addError(29, context.getString(R.string.immobilityAlarmStopWithMovementAndVibration));
                }
            }

            // da Android 10 le chiamate richiedono NanoPhone installato
            if (Build.VERSION.SDK_INT >= 29 && settings.getBoolean("alarmChannel_phoneCall", false)) {
                if (!DeviceUtils.isPackageInstalled(context, "it.aldea.nanophone")) {
                    result.addWarning(context.getString(R.string.attention_call_without_nanophone));
                }
            }


            if (settings.getBoolean("inactivity", false) && DeviceUtils.isScreenLockEnabled(context)) {
                result.addWarning(context.getString(R.string.disable_screen_lock));
            }

            // Build.BRAND is compared ignoring case. For that brand, keepSensorsOn off only gives
            // a warning.
            if (Build.BRAND.equalsIgnoreCase("Ruggear")) {
                if (!settings.getBoolean("keepSensorsOn", false)) {
                    result.addWarning(context.getString(R.string.ruggear_turn_off_sensor));
                }
            }
            if (settings.getBoolean("heartRateAlarm", false)) {
                if (StringUtils.isBlank(settings.getString("heart_device", ""))) {
                    result.addError(34, context.getString(R.string.heartRateWithoutDevice));
                }
            }

            if (settings.getBoolean("gasAlarm", false)) {
                if (StringUtils.isBlank(settings.getString("gas_device", ""))) {
                    result.addError(31, context.getString(R.string.gasDetectionWithoutDevice));
                }
            }


            // Gas or heart-rate alarms try to enable Bluetooth the same way as IPS. When both
            // alarms are on, the alert 32 text is the heart-rate message.
            if (settings.getBoolean("gasAlarm", false) || settings.getBoolean("heartRateAlarm", false)) {
                if (!DeviceUtils.isBluetoothEnabled()) {
                    DeviceUtils.enableBluetooth();
                    Formats.sleepQuietly(300);
                    if (!DeviceUtils.isBluetoothEnabled()) {
                        result.addAlertError(32, settings.getBoolean("heartRateAlarm", false) ? context.getString(R.string.HeartRate_bt_not_enabled) : context.getString(R.string.GAS_bt_not_enabled), 2);
                    }
                }
            }

            // From API 28, an app in the restricted standby bucket gets error 33. The bucket is
            // read a second time only for the log line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                int bucket = mUsageStatsManager.getAppStandbyBucket();
                if (bucket == UsageStatsManager.STANDBY_BUCKET_RESTRICTED) {
                    logger.info("Standby Bucket mode : " + DeviceUtils.describeStandbyBucket(mUsageStatsManager.getAppStandbyBucket()));
                    result.addError(33, context.getString(R.string.Bucket_Restricted));
                }
            }

            // From API 23, an app not exempt from battery optimizations only gets a warning. A
            // null PowerManager skips the check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null && (!pm.isIgnoringBatteryOptimizations(context.getPackageName()))) {
                    result.addWarning(context.getString(R.string.ignoringBatteryOptimizations));
                }
            }

            // Only an empty errors list resets the result to code 0 and type "O". The previous
            // non-zero code is logged before it is overwritten.
            if (result.getErrors().size() == 0) {
                if (result.getResultCode() != 0)
                    logger.warn("Last result Code : " + result.getResultCode() + " " + result.getResultType() + " " + result.getErrorMessage());
                // Azzero l'ultimo errore
                result.setResultCode(0);
                result.setResultType("O");
            }

        } catch (Exception e) {
            // Any exception stops the remaining checks. Findings added before it stay, but the
            // code becomes 999 and the type "E". The message can be null when the exception has
            // none.
            result.setResultCode(999);
            result.setResultType("E");
            result.setErrorMessage(e.getMessage());
            logger.error(e);

        }

        return result;
    }


    /**
     * Checks the permissions the package requests in its manifest by exact string match, not
     * whether they were granted. Any lookup failure is logged and gives false.
     */
    public static boolean hasPermission(Context context, String permission) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions != null) {
                for (String requestedPermission : requestedPermissions) {
                    if (requestedPermission.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return false;
    }


    /**
     * Joins the parts with dashes. For example, type "T", id 7 and status 2 give "T-7-2".
     */
    public static String formatTrackerId(String typeID, Alarm aliasInfo) {
        return typeID + "-" + aliasInfo.getId() + "-" + aliasInfo.getStatus();
    }


    /**
     * Returns the first active subscription whose id differs from the one given. For example,
     * active ids 1 and 2 with input 1 give 2. A single SIM, a null list or no other id gives -1.
     */
    public static int findOtherSubscriptionId(Context context, int subscriptionId) {

        List<SubscriptionInfo> subscriptonIdList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();

        // senza SIM attive la lista puo' essere nulla
        if (subscriptonIdList == null)
            return -1;
        for (SubscriptionInfo info : subscriptonIdList) {
            int currentSubscriptionId = info.getSubscriptionId();
            if (currentSubscriptionId != subscriptionId)
                return currentSubscriptionId;
        }
        return -1;
    }


    /**
     * Fixed app name used for the app folder, the diary CSV name and the logger name.
     */
    public static String getAppName2() {
        return "VerticalMan";
    }

    public static String getPackageName() {
        return "it.aldea.verticalman";
    }


    /**
     * Depends on primary external storage. importConfigFile and collectLogFiles both build their
     * paths from this folder.
     */
    public static String getAppFolder(Context context) {
        String mainSdCardPath = Environment.getExternalStorageDirectory().getPath();
        return mainSdCardPath + "/" + getAppName2();
    }

    /**
     * Works like an upsert on row _id 1: it updates first and inserts only when no row matched.
     * Errors are logged and swallowed, so callers cannot tell whether the write happened.
     */
    private static void saveDbInt(Context context, String field, int value) {
        try {
            DatabaseHolder db = new DatabaseHolder(context);
            SQLiteDatabase database = db.getHelper().getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(field, value);
            String where = " _id=1";

            int rowCount = database.update("verticalMan", values, where, null);
            if (rowCount == 0) {
                database.insert("verticalMan", null, values);
            }
            db.close();
        } catch (Throwable e) {
            logger.error(e);
        }
    }

    /**
     * Reads one column of row _id 1 as an int. It returns 0 when the row is absent or on any
     * Throwable. An unknown column name gives index -1, getInt then throws, and the catch returns
     * 0 as well.
     */
    private static int readDbInt(Context context, String field) {
        try {
            DatabaseHolder db = new DatabaseHolder(context);
            SQLiteDatabase reader = db.getHelper().getReadableDatabase();

            int alarmEnabled = 0;
            Cursor cursor = reader.rawQuery("SELECT * FROM verticalMan WHERE _id=1", null);
            if (cursor.moveToFirst()) {
                alarmEnabled = cursor.getInt(cursor.getColumnIndex(field));
            }
            if (!cursor.isClosed())
                cursor.close();
            db.close();
            return alarmEnabled;
        } catch (Throwable e) {
            logger.error(e);
        }
        return 0;
    }

    /**
     * isTrackingEnabled
     *
     * @param context Contest
     * @return boolean
     */
    public static boolean isTrackingEnabled(Context context) {

        // The tracking flag is read from the application object, not from the database.
        return ((VerticalManApp) context.getApplicationContext()).getAlarmEnabled();
    }

    public static boolean isPersistServiceRunning(Context context) {

        // Unlike the tracking flag, this flag is stored in the database row, so it does not depend
        // on the application object's memory.
        return readDbInt(context, "persistServiceRunning") == 1;
    }

    public static void setAppRunning(Context context, boolean running) {
        ((VerticalManApp) context.getApplicationContext()).setAlarmEnabled(running);
    }


    /**
     * Stored as 1 or 0, matching the == 1 test in isPersistServiceRunning.
     */
    public static void setPersistServiceRunning(Context context, boolean running) {
        saveDbInt(context, "persistServiceRunning", running ? 1 : 0);
    }

    /**
     * Builds the file list first; any IOException or JSONException from it stops the activity from
     * starting.
     */
    public static void openLogHelpDesk(Context context, AppLogger logger) throws IOException, JSONException {

        ArrayList<String> logFiles = collectLogFiles(context, logger);
        Bundle bundle = new Bundle();
        bundle.putString("configFilename", "VerticalMan.json");
        bundle.putStringArrayList("logFiles", logFiles);
        Intent intent = new Intent(context, LogToHelpDeskActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * The list order is: current log, rotated ".1" log, freshly exported diary CSV, newest crash
     * file in Download, then a copied ANR trace. The first two paths are added without checking
     * that they exist.
     */
    public static ArrayList<String> collectLogFiles(Context context, AppLogger logger) throws IOException, JSONException {

        ArrayList<String> logFiles = new ArrayList<>();
        logFiles.add(AppLogger.getLogFilePath());
        logFiles.add(AppLogger.getLogFilePath().concat(".1"));

        String csvPath = getAppFolder(context) + "/" + getAppName2() + "Diary.csv";

        long start = System.currentTimeMillis();
        // The export writes the CSV before its path is added; the time it takes is logged at debug
        // level.
        ErrorReporter.exportLog(csvPath);
        logger.debug("export CSV time :" + (System.currentTimeMillis() - start) + "ms");
        logFiles.add(csvPath);

        long lastModifiedFile = 0;
        String filePath = null;
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/");
        File[] listOfFiles = folder.listFiles();
        // listFiles returns null for a missing or unreadable folder; an empty array keeps the loop
        // safe in that case.
        if (listOfFiles == null) listOfFiles = new File[0];

        for (File file : listOfFiles) {
            if (file.isFile()) {
                // Only files named "Crash_<package name>_..." count. Strict > keeps the first file
                // found when two share the same modification time.
                if (file.getName().startsWith("Crash_" + context.getPackageName() + "_")) {
                    if (file.lastModified() > lastModifiedFile) {
                        // Most recent crash file
                        filePath = file.getAbsolutePath();
                        lastModifiedFile = file.lastModified();
                    }
                }
            }
        }

        if (!StringUtils.isBlank(filePath)) {
            logFiles.add(filePath);
        }
        // A readable trace is copied to the path.tmp folder as anr.txt, and the copy's path is
        // listed. A missing path.tmp key throws JSONException to the caller.
        String anrPath = "/data/anr/traces_" + context.getPackageName() + ".txt";

        if (FileUtils.fileExists(anrPath)) {
            String anrPathToSend = ConfigHelper.getConfig().getString("path.tmp") + "anr.txt";
            FileUtils.writeBytes(anrPathToSend, FileUtils.readFileBytes(anrPath));
            logFiles.add(anrPathToSend);
        }

        return logFiles;
    }

    /**
     * Stores the current epoch milliseconds on the application object, which getAppTimestamp reads
     * back. Failures are logged and ignored.
     */
    public static void updateLastTimestamp(Context context) {

        try {
            ((VerticalManApp) context.getApplicationContext()).setLastEventTime(new Date().getTime());

        } catch (Throwable e1) {
            logger.error(e1);
        }
    }


    /**
     * Sets up logging and storage rather than sending anything: app name, log prefix, 30-day
     * database retention, license manager start, then a DatabaseHolder created only for what its
     * constructor does.
     */
    public static void sendLogReport(Context context, int appId, boolean debug) throws IOException, JSONException {

        AppLogger.setAppName(getAppName2());
        AppLogger.setPrefixEnabled(true);
        CoreDatabase.setRetentionDays(30);

        AppLicenseManager.startInternal(context, getAppName2(), appId, debug);

        new DatabaseHolder(context);
    }

    /**
     * Handles the action numbers attached to alert errors: 1 opens location settings, 2 enables
     * Bluetooth and 3 starts the wizard. Any other number does nothing.
     */
    public static void handleRequiredAction(Activity context, int requiredAction) {

        if (logger.isDebugEnabled()) logger.debug("Action required : " + requiredAction);

        switch (requiredAction) {
            case 1: {
                // The location settings screen opens only when DeviceUtils' default-home check
                // returns false.
                if (!DeviceUtils.isSureLockDefaultHome(context)) {
                    Intent gpsOptionsIntent = new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(gpsOptionsIntent);
                }
                break;
            }

            case 2: {
                DeviceUtils.enableBluetooth();
                logger.info("Bluetooth Enabled from VerticalMan");
                break;
            }

            case 3: {
                startConfigWizard(context);
                break;
            }

            default:
        }
    }

    public static void startConfigWizard(Activity context) {

        if (logger.isDebugEnabled()) logger.debug("startConfigWizard");

        // The local broadcast reaches only receivers in this process registered for this action,
        // carrying disableAlarms true and fromPause false.
        Intent intent = new Intent("it.aldea.verticalman.INTENT_DISABLE_ALARMS");
        intent.putExtra("disableAlarms", true);
        intent.putExtra("fromPause", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        Intent aIntent = new Intent(context, ConfigWizardActivity.class);
        context.startActivity(aIntent);
    }


}
