/*
 * Drives the app's remote features against a local AlarmServer: publishing, fetching, backing up
 * and restoring the configuration, sending logs to the help desk, handling push messages and
 * tokens, and passing watch events to the main screen. Before each test the server starts on a
 * free port, the device setup is completed, and the configuration URL is pointed at that server.
 * As a result, each request the app makes lands in the server's record, and tests poll that record
 * with waitFor through server.received() or server.state(). Preference clicks and dialog buttons
 * run synchronously, and the main looper is then idled so dialogs and posted work exist before any
 * check. HTTPS on port 443 is started only inside the tests that need it.
 */
package it.aldea.verticalman.activity;

import static it.aldea.verticalman.Devices.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.firebase.messaging.RemoteMessage;
import it.aldea.android.activity.LogToHelpDeskActivity;
import it.aldea.verticalman.Devices;
import it.aldea.verticalman.R;
import it.aldea.verticalman.service.EFirebaseMessagingService;
import it.aldea.verticalman.service.WatchMessageService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.AlarmServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AlarmServer server = new AlarmServer();
    private int port;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server choose a free port, which is returned here and built into
        // configuration_url, so runs never clash on a fixed HTTP port.
        port = server.startHttp(0);
        Devices.completeSetup(app);
        // Written after completeSetup, so nothing that setup stores can replace these three
        // values; the device id VM-9 later appears in the server-side file name
        // VerticalMan.json.VM-9.
        prefs.edit().putString("deviceId", "VM-9").putString("configuration_url", "http://127.0.0.1:" + port + "/")
                .putBoolean("ecoroFCM", true).commit();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Gives the latest dialog's message, or an empty string when no dialog has been shown, so
     * polling predicates can compare text without a null check.
     */
    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Calls the preference's click listener directly, as a tap would, then idles the main looper
     * so dialogs and posted work are in place before the caller looks. A preference without a
     * click listener throws NullPointerException here.
     */
    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aPublishedConfigurationComesBackFromTheServerWhenAskedFor() throws Exception {
        // Publishes while maxGrade is 60; the server must then record a PutConfig request whose
        // configFilename joins VerticalMan.json and the device id.
        prefs.edit().putString("maxGrade", "60").commit();
        click(Robolectric.buildActivity(SettingsActivity.class).setup().get().findPreference("prefPublishConfig"));
        waitFor("the configuration on the server", () -> server.received().stream()
                .anyMatch(r -> r.path.endsWith("PutConfig") && "VerticalMan.json.VM-9".equals(r.params.get("configFilename"))));

        // Lowering the local value to 30 means the final 60 can only come from the server's copy
        // through the import.
        prefs.edit().putString("maxGrade", "30").commit();
        VerticalManActivity main = Robolectric.buildActivity(VerticalManActivity.class).setup().get();
        TextView message = main.findViewById(R.id.tvMessage);
        // Sent after the main screen is built, because the result is read from that screen's
        // message view.
        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_CHECK_CONFIG_UPDATE"));
        waitFor("the import", () -> app.getString(R.string.config_updated_from_server).equals(message.getText().toString()));
        assertEquals("60", prefs.getString("maxGrade", ""));
        assertEquals("VM-9", prefs.getString("deviceId", ""));
    }

    @Test
    public void aBackupFromSettingsIsRestoredByItsIdAndAnUnknownIdIsRefused() throws Exception {
        // Backups go over HTTPS on 443; the server answers the first backup with id 1001, which
        // the confirmation dialog must show.
        server.startHttps(443, "stubs/server/stand-in.p12");
        prefs.edit().putString("maxGrade", "70").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.findPreference("prefBackupConfigButton"));
        waitFor("the backup id", () -> dialogText().equals(app.getString(R.string.backupConfigConfirmed, "1001")));

        // maxGrade becomes 20 after the backup, so only a restore of backup 1001 can bring back
        // 70.
        prefs.edit().putString("maxGrade", "20").commit();
        restore(settings, "1001");
        waitFor("the restore", () -> "70".equals(prefs.getString("maxGrade", "")));

        // A fresh settings screen asks for an id the server never issued, and the refusal text
        // must appear in a dialog.
        restore(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "4242");
        waitFor("the refusal", () -> dialogText().contains("unknown backup 4242"));
    }

    /**
     * Opens the restore prompt, types the id into its inputText field and confirms it; callers
     * then poll for the effect rather than checking at once.
     */
    private static void restore(SettingsActivity settings, String backupId) {
        click(settings.findPreference("prefRestoreConfigButton"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.inputText)).setText(backupId);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes one log line to VerticalMan.log in the app's files dir, then opens the help-desk form
     * with that file and the configuration name as intent extras.
     */
    private LogToHelpDeskActivity helpDesk() throws Exception {
        File log = new File(app.getFilesDir(), "VerticalMan.log");
        Files.write(log.toPath(), "12:00 started".getBytes());
        Intent open = new Intent(app, LogToHelpDeskActivity.class).putExtra("configFilename", "VerticalMan.json")
                .putStringArrayListExtra("logFiles", new ArrayList<>(Collections.singletonList(log.getPath())));
        return Robolectric.buildActivity(LogToHelpDeskActivity.class, open).setup().get();
    }

    @Test
    public void theHelpDeskGetsTheConfigurationAndTheLogsAndAFailureUnlocksTheForm() throws Exception {
        LogToHelpDeskActivity form = helpDesk();
        ((EditText) form.findViewById(R.id.log_email_input)).setText("not an address");
        // An address that fails the check is refused synchronously: the dialog text is compared
        // right after the click, with no waiting.
        form.findViewById(R.id.log_send_button).performClick();
        assertEquals("Email incorrect", dialogText());

        ((EditText) form.findViewById(R.id.log_email_input)).setText("guard@site.example");
        // No HTTPS server runs yet, so this send must end in an error, and the send button must be
        // enabled again so the user can retry.
        form.findViewById(R.id.log_send_button).performClick();
        waitFor("the failure", () -> dialogText().startsWith("Error backup configuration"));
        assertTrue(form.findViewById(R.id.log_send_button).isEnabled());

        // With HTTPS up, the same form succeeds, and the server keeps the log content under the
        // backup id as 1001/VerticalMan.log.
        server.startHttps(443, "stubs/server/stand-in.p12");
        form.findViewById(R.id.log_send_button).performClick();
        waitFor("the backup id", () -> dialogText().equals(app.getString(R.string.log_backup_sent, "1001")));
        assertEquals("12:00 started", server.state("1001/VerticalMan.log"));
    }

    /**
     * Builds and creates a new messaging service instance on each call.
     */
    private EFirebaseMessagingService push() {
        return Robolectric.buildService(EFirebaseMessagingService.class).create().get();
    }

    @Test
    public void pushMessagesCheckTheConfigurationShowANotificationSendTheLogsAndANewTokenRegisters() throws Exception {
        // A data message with action checkConfigUpdate must both broadcast the config check and
        // start an activity carrying the wakeup extra.
        push().onMessageReceived(new RemoteMessage.Builder("server@fcm").addData("action", "checkConfigUpdate").build());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "it.aldea.verticalman.INTENT_CHECK_CONFIG_UPDATE".equals(i.getAction())));
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("wakeup", false));

        // A notification payload given as the gcm.n.* keys that RemoteMessage reads for its title
        // and body.
        Bundle notification = new Bundle();
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.title", "Control room");
        notification.putString("gcm.n.body", "Call us back");
        push().onMessageReceived(new RemoteMessage(notification));
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Call us back", shadowOf(shown).getContentText().toString());
        // The notification must name a channel that actually exists, which Android 8 and later
        // require before a notification is shown.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()));

        server.startHttps(443, "stubs/server/stand-in.p12");
        // logToHelpdesk sends a backup on its own, and the server records the fixed message text
        // with the putBackupConfig request.
        push().onMessageReceived(new RemoteMessage.Builder("server@fcm").addData("action", "logToHelpdesk").build());
        waitFor("the backup for the help desk", () -> server.received().stream()
                .anyMatch(r -> r.path.endsWith("putBackupConfig") && "Requested from Command Cloud Message".equals(r.params.get("message"))));

        // A new token is sent to the server, which stores it as msgDeviceToken.
        push().onNewToken("token-77");
        waitFor("the device registered", () -> "token-77".equals(server.state("msgDeviceToken")));
    }

    @Test
    public void aNewPushTokenGoesWithTheConfigurationRequest() throws Exception {
        // The token is stored before the main screen starts, and it must travel as the
        // msgDeviceToken parameter of the next GetConfig request.
        push().onNewToken("token-5");
        Robolectric.buildActivity(VerticalManActivity.class).setup();
        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_CHECK_CONFIG_UPDATE"));
        waitFor("the token with GetConfig", () -> server.received().stream()
                .anyMatch(r -> r.path.endsWith("GetConfig") && "token-5".equals(r.params.get("msgDeviceToken"))));
    }

    @Test
    public void watchMessagesAndItsConnectionReachTheMainScreen() {
        // Each watch event is followed by an idle of the main looper before the message view text
        // is checked.
        VerticalManActivity main = Robolectric.buildActivity(VerticalManActivity.class).setup().get();
        TextView message = main.findViewById(R.id.tvMessage);
        WatchMessageService watch = Robolectric.buildService(WatchMessageService.class).create().get();

        // One node in the capability shows as connected, and the empty node set at the end shows
        // as disconnected; neither closes the main screen.
        watch.onCapabilityChanged(capability(Collections.singleton(node())));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.watch_connected), message.getText().toString());

        // Data on the /verticalmanWatchData path is shown exactly as sent, here 11;3.
        watch.onMessageReceived(message("/verticalmanWatchData", "11;3"));
        ShadowLooper.idleMainLooper();
        assertEquals("11;3", message.getText().toString());

        watch.onCapabilityChanged(capability(Collections.emptySet()));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.watch_disconnected), message.getText().toString());
        assertFalse(main.isFinishing());
    }

    /**
     * A minimal nearby Node whose id matches the source node id used by message().
     */
    private static Node node() {
        return new Node() {
            public String getId() { return "watch-1"; }
            public String getDisplayName() { return "Watch"; }
            public boolean isNearby() { return true; }
        };
    }

    /**
     * A capability named verticalman_watch that reports exactly the given node set.
     */
    private static CapabilityInfo capability(Set<Node> nodes) {
        return new CapabilityInfo() {
            public String getName() { return "verticalman_watch"; }
            public Set<Node> getNodes() { return nodes; }
        };
    }

    /**
     * The text's bytes in the default charset become the payload; the request id and source node
     * are fixed.
     */
    private static MessageEvent message(String path, String data) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return data.getBytes(); }
            public String getSourceNodeId() { return "watch-1"; }
        };
    }
}
