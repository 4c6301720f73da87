/*
 * Receives Firebase Cloud Messaging events: onMessageReceived logs each message and acts on it
 * only when the shared preference ecoroFCM is true, and onNewToken saves every new token and,
 * under the same preference, registers it with the configured cloud gateway. A data message's
 * action key can wake the launcher activity, send a config-update broadcast, or upload logs and
 * configuration with a callback that logs the result. A notification payload with both title and
 * body becomes a local notification, built by showNotification, that opens VerticalManActivity
 * when tapped. Both entry points catch and log every exception.
 */
package it.aldea.verticalman.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.util.StringUtils;
import app.util.DateUtils;
import app.util.Formats;

import app.gateway.HwgGateway;

import app.device.BundleTask;

import it.aldea.verticalman.R;
import it.aldea.verticalman.activity.VerticalManActivity;

import java.util.ArrayList;

import app.config.ConfigHelper;
import app.config.AppLicenseManager;
import app.config.AppLogger;
import app.config.RestApiClient;

import org.json.JSONObject;

import app.data.UserSession;

public class EFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Created in onCreate, which Android calls before any message or token callback; the upload
     * callback below also logs through it.
     */
    private AppLogger log;

    /**
     * Posts a notification on the channel registered under the service's class-qualified name;
     * action and, when not blank, wallId are put as extras on the intent that opens
     * VerticalManActivity.
     */
    private void showNotification(String messageTitle, String messageBody, String action,String wallId) {

        Intent intent = new Intent(this, VerticalManActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing VerticalManActivity in
        // its task before the intent is delivered, instead of stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("action", action);
        if (!StringUtils.isBlank(wallId)) intent.putExtra("wallId", wallId);

        // Newer Android releases require a mutability flag on a PendingIntent, hence
        // FLAG_IMMUTABLE; FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Runs on every notification; the channel id passed here must match the one given to the
        // builder below, or the notification has no channel to post on.
        AppLicenseManager.createNotificationChannel(this, "it.aldea.verticalman.service.EFirebaseMessagingService", "VerticalMan Messages");
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "it.aldea.verticalman.service.EFirebaseMessagingService")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                ;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the notification ID is always 0, each new notification replaces the previous one
        // instead of adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.log = new AppLogger(this, "EFirebaseMessagingService", 1);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {

            // The log line is assembled before the enable check, so every message is logged even
            // when handling is turned off.
            String logMessage = "FCM From: " + remoteMessage.getFrom() + " ";
            if (remoteMessage.getData().size() > 0)
                logMessage += "data:" + remoteMessage.getData().toString();
            logMessage += " ";

            String messageTitle;
            String messageBody;

            if (remoteMessage.getNotification() != null) {
                messageTitle = remoteMessage.getNotification().getTitle();
                messageBody = remoteMessage.getNotification().getBody();

                // Title and body are added to the log only when both are non-blank.
                if (!(StringUtils.isBlank(messageTitle) || StringUtils.isBlank(messageBody)))
                    logMessage += "message : " + messageTitle + " " + messageBody;
            }

            log.info(logMessage);

            String action = "";


            // Same preferences file as onNewToken; packageName plus "_preferences" is the name
            // Android's PreferenceManager uses for the default shared preferences.
            SharedPreferences sp = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
            // Defaults to false, so no message is acted on until the preference is set.
            boolean ecoroFCM = sp.getBoolean("ecoroFCM", false);
            if (ecoroFCM) {

                if (remoteMessage.getData().size() > 0) {

                    if (log.isDebugEnabled()) log.debug("FCM Message data payload: " + remoteMessage.getData());

                    // Data messages without an action key are logged above but otherwise ignored.
                    if (remoteMessage.getData().containsKey("action")) {
                        action = remoteMessage.getData().get("action");

                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

                        //Activities message category
                        if (action.equals("checkConfigUpdate") || action.equals("newSignal") || action.equals("logToHelpdesk")) {
                            // These three actions first start the launcher activity with a wakeup
                            // extra, then pause 500 ms before the switch sends its broadcast or
                            // starts the upload. newSignal only gets this wakeup: in the switch it
                            // reaches the default branch and is logged as unknown.
                            Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(ConfigHelper.getPackageName());
                            Bundle b = new Bundle();
                            b.putBoolean("wakeup", true);
                            startActivity(launchIntent.putExtras(b));
                            Formats.sleepQuietly(500);
                        }

                        switch (action) {
                            case "checkConfigUpdate":
                                // Sends a broadcast for whatever receiver listens for this action;
                                // the service itself does not check for updates.
                                sendBroadcast(new Intent("it.aldea.verticalman.INTENT_CHECK_CONFIG_UPDATE"));
                                break;
                            case "logToHelpdesk":

                                ArrayList logFiles = ConfigHelper.collectLogFiles(this, log);
                                // A null or empty list of log files is passed on as null rather
                                // than as an empty array.
                                String[] logFilesPaths = logFiles != null && logFiles.size() > 0 ? (String[]) logFiles.toArray(new String[logFiles.size()]) : null;

                                // Taken before the upload so the callback can log the elapsed
                                // seconds; final so the anonymous task can read it.
                                final long startTime = System.currentTimeMillis();
                                // Uploads VerticalMan.json together with the collected log files;
                                // the outcome is read in the BundleTask's run method, not from a
                                // return value.
                                AppLicenseManager.backupConfigToCloud(getBaseContext(), "VerticalMan.json",
                                        logFilesPaths, "", "Requested from Command Cloud Message", new BundleTask() {
                                            @Override
                                            public void run() {
                                                super.run();
                                                try {
                                                    // A missing bundle or jResponse key is turned into
                                                    // an exception so it is logged the same way as a
                                                    // JSON parse failure.
                                                    Bundle bundle = getBundle();
                                                    if (bundle == null || !bundle.containsKey("jResponse"))
                                                        throw new Exception("Cloud Backup did not return a response");

                                                    JSONObject jResponse = new JSONObject(bundle.getString("jResponse"));
                                                    log.debug("Time to send Log to Cloud:" + DateUtils.secondsSince(startTime) + "sec");
                                                    // responseCode 0 means success and carries a
                                                    // backupId; any other code is logged with its
                                                    // responseDescription. JSONObject.getInt and
                                                    // getString throw on a missing key, and the catch
                                                    // logs that.
                                                    int rc = jResponse.getInt("responseCode");
                                                    String backupId;
                                                    if (rc == 0) {
                                                        backupId = jResponse.getString("backupId");
                                                        log.info("Log to Helpdesk : backupId:" + backupId);
                                                    } else {
                                                        log.error(jResponse.getString("responseDescription"));
                                                    }
                                                } catch (Exception e) {
                                                    log.error(e);
                                                }
                                            }
                                        }
                                );
                                break;
                            default:
                                log.error("action " + action + " unknow");
                                break;
                        }
                    }
                }

                // Runs after any data action, so a message carrying both a wake action and a
                // notification starts the launcher activity twice.
                if (remoteMessage.getNotification() != null) {
                    if (log.isDebugEnabled())
                        log.debug("FCM Message Notification Body: " + remoteMessage.getNotification().getBody());

                    messageTitle = remoteMessage.getNotification().getTitle();
                    messageBody = remoteMessage.getNotification().getBody();
                    // The local notification is shown only when title and body are both non-blank,
                    // with an empty action and wallId "0"; the launcher activity is started with
                    // wakeup either way.
                    if (!(StringUtils.isBlank(messageTitle) || StringUtils.isBlank(messageBody)))
                        showNotification(remoteMessage.getNotification().getTitle(),
                                remoteMessage.getNotification().getBody(), "", "0");

                    Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(ConfigHelper.getPackageName());
                    Bundle b = new Bundle();
                    b.putBoolean("wakeup", true);
                    startActivity(launchIntent.putExtras(b));
                }
            } else
                log.warn("FCM Message ignored because disable in configuration");
        } catch (Exception e) {
            log.error(e);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            SharedPreferences sp = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
            // commit writes synchronously, so the token is stored before the network call below,
            // and it is kept even when registration is disabled or fails.
            sp.edit().putString("cloudFcmToken", token).commit();
            if (sp.getBoolean("ecoroFCM", false)) {

                // Builds the gateway client from the saved configuration URL and credentials;
                // unset preferences become empty strings, not null.
                RestApiClient hwg = new HwgGateway(sp.getString("configuration_url", ""));
                UserSession uSession = new UserSession();
                uSession.setUsername(sp.getString("configuration_user", ""));
                uSession.setPassword(sp.getString("configuration_password", ""));
                hwg.setCredentials(uSession);


                // Registers the saved deviceId with the new token. responseCode is compared as a
                // string, so only a value other than "0" logs the connectivity error, and a
                // missing key throws into the catch.
                JSONObject res = hwg.registerDevice(sp.getString("deviceId", ""), token);
                if (!res.getString("responseCode").equals("0")) {
                    log.error("Error registering Device on Cloud.Please check Internet connectivity");
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }
}
