/*
 * Sends the app's broadcast receivers the intents that the system, the SOS key, the SMS network,
 * other apps and activity recognition would send, then checks what each receiver does. The cases
 * are: delayed start at boot, the restart watchdog, exit notices at shutdown, SOS key timing, SMS
 * status enquiries, the keep-alive reply and vehicle-based tracking. Before each test the device
 * setup is completed, the device id is set to VM-7, and SMS left over from earlier tests are
 * drained. Work done off the main thread is awaited with waitFor, while timed behaviour is driven
 * by idling the main looper for a set virtual duration.
 */
package it.aldea.verticalman.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.config.AppLicenseManager;
import app.config.ConfigHelper;
import app.util.FileUtils;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import it.aldea.verticalman.DeviceSmsManager;
import it.aldea.verticalman.Devices;
import it.aldea.verticalman.VerticalManApp;
import it.aldea.verticalman.activity.VerticalManActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.AlarmServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void start() {
        Devices.completeSetup(app);
        prefs.edit().putString("deviceId", "VM-7").commit();
        // Empties the record of sent SMS so that a test sees only its own.
        DeviceSmsManager.takeSent();
    }

    /** A broadcast to the declared receiver, as the system or another app sends it. */
    private void send(Intent intent) {
        // The idle runs the receivers and whatever they post for now, but not work delayed into
        // the future.
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private Intent to(Class<?> receiver, String action) {
        return new Intent(action).setComponent(new ComponentName(app, receiver));
    }

    private String started() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * True when any broadcast so far had the action; the list is cleared so the next call sees
     * only newer broadcasts.
     */
    private boolean broadcast(String action) {
        boolean sent = shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    /**
     * Keeps every SMS taken so far, because takeSent empties the manager's record on each call.
     */
    private final List<String> sent = new java.util.ArrayList<>();

    /** The SMS sent so far. */
    private List<String> sms() {
        sent.addAll(DeviceSmsManager.takeSent());
        return sent;
    }

    /**
     * Polls for up to 20 seconds of wall time, idling the main looper and sleeping 20 ms between
     * checks so background threads can finish. On failure, the message lists the SMS sent so far.
     */
    private void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(what + " " + sms(), done.getAsBoolean());
    }

    @Test
    public void atBootTheAppStartsAfterItsDelayOnlyWhenAskedTo() throws Exception {
        // bootDelay 1 means one second: nothing starts during the broadcast, and the main screen
        // starts once the looper advances one second.
        prefs.edit().putBoolean("startAtBoot", true).putString("bootDelay", "1").commit();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull("the receiver does not wait", started());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(VerticalManActivity.class.getName(), started());

        prefs.edit().putBoolean("startAtBoot", false).commit();
        // With startAtBoot off, a boot file left behind is deleted and nothing starts.
        FileUtils.writeText(AppLicenseManager.getBootFilePath(), "{}");
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(started());
        assertFalse(new File(AppLicenseManager.getBootFilePath()).exists());
    }

    @Test
    public void theWatchdogScheduledByTheMainScreenRestartsTheAppOnlyWhenItsServiceIsGone() {
        VerticalManActivity main = Robolectric.buildActivity(VerticalManActivity.class).setup().get();
        // The main screen schedules an alarm whose pending intent targets RestartAlarmReceiver;
        // activities it started itself are cleared afterwards so started() sees only the
        // receiver's.
        assertEquals(new ComponentName(app, RestartAlarmReceiver.class), shadowOf(shadowOf(main.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent());
        shadowOf(app).clearNextStartedActivities();

        // While the persistent service is marked running, the watchdog starts nothing; once it is
        // marked stopped, the watchdog restarts the main screen.
        ConfigHelper.setPersistServiceRunning(app, true);
        send(to(RestartAlarmReceiver.class, null));
        assertNull(started());
        ConfigHelper.setPersistServiceRunning(app, false);
        send(to(RestartAlarmReceiver.class, null));
        assertEquals(VerticalManActivity.class.getName(), started());
    }

    @Test
    public void atShutdownTheExitNoticesReachTheWebAndTheSmsPhones() throws Exception {
        AlarmServer server = new AlarmServer();
        int port = server.startHttp(0);
        try {
            // Web alarms use protocol 1 against the local server and SMS notices go to +39888,
            // with both channels and both access notices switched on.
            prefs.edit().putBoolean("alarmChannel_web", true).putString("alarmChannel_web_url", "http://127.0.0.1:" + port + "/")
                    .putString("alarmChannel_web_protocol", "1").putBoolean("notifyAccess_viaWeb", true)
                    .putBoolean("alarmChannel_sms", true).putBoolean("notifyAccess_viaSMS", true)
                    .putString("notifyAccess_viaSMS_phones", "+39888").commit();
            Robolectric.buildActivity(VerticalManActivity.class).setup();
            send(new Intent(Intent.ACTION_SHUTDOWN));
            // The server must record access 0 for the exit, and the SMS must start with the
            // number, the device id and the closing text.
            waitFor("the exit on the web", () -> "0".equals(server.state("access")));
            waitFor("the exit SMS", () -> sms().stream().anyMatch(s -> s.startsWith("+39888: VM-7: VerticalMan closed")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theSosKeyRaisesTheSosWhenLongPressedOrHeldTwoSeconds() {
        shadowOf(app).clearBroadcastIntents();
        // A long-press broadcast raises the SOS at once.
        send(new Intent("it.aldea.verticalman.action.sos.longpressed"));
        assertTrue(broadcast("it.aldea.verticalman.INTENT_USER_SOS"));

        // Key down, then up after 1.5 s of the 2 s hold: there is no SOS at 1.5 s, and none even 2
        // s after release, so releasing cancels the pending SOS.
        send(to(SOSReceiver.class, "com.phone.key.SOS.DOWN"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(broadcast("it.aldea.verticalman.INTENT_USER_SOS"));
        send(to(SOSReceiver.class, "com.phone.key.SOS.UP"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse("released in time", broadcast("it.aldea.verticalman.INTENT_USER_SOS"));

        // Held for the full 2 s without release, the key raises the SOS.
        send(to(SOSReceiver.class, "com.phone.key.SOS.DOWN"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("held", broadcast("it.aldea.verticalman.INTENT_USER_SOS"));
    }

    /** An SMS as the network delivers it: a GSM SMS-DELIVER PDU with 7-bit text. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // no SMSC
        out.write(0x04); // SMS-DELIVER
        // The address is the digit count, then type 0x91 for an international number, then the
        // digits in nibble-swapped pairs padded with F when odd; +393331234 pads to 393331234F,
        // and its first pair 39 is written as 0x93.
        String digits = from.replace("+", "");
        out.write(digits.length());
        out.write(0x91);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2)
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        out.write(0); // PID
        out.write(0); // 7-bit
        // Seven fixed bytes fill the service-centre timestamp field.
        out.write(new byte[] {0x62, 0x21, 0x61, 0x21, 0x10, 0x00, 0x00}, 0, 7);
        // For 7-bit text, the user data length counts characters, not bytes.
        out.write(text.length());
        // Packs each 7-bit code low bits first, writing a byte whenever eight bits are ready; the
        // masked ASCII code matches the GSM default alphabet for the letters, digits and
        // semicolons used here. VMS;TECH has 8 characters, or 56 bits, so exactly 7 bytes come out
        // and no tail byte is needed.
        int bits = 0, value = 0;
        for (char c : text.toCharArray()) {
            value |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(value & 0xff);
                value >>= 8;
                bits -= 8;
            }
        }
        // A partial last byte holds the leftover bits; for example, 9 characters give 63 bits,
        // which is 7 full bytes plus one byte carrying 7 bits.
        if (bits > 0)
            out.write(value & 0xff);
        return out.toByteArray();
    }

    private void smsFrom(String number, String text) {
        // BROADCAST_SMS is granted before the SMS_RECEIVED broadcast goes out with one 3GPP PDU in
        // pdus.
        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS");
        send(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu(number, text)})
                .putExtra("format", "3gpp"));
    }

    @Test
    public void anSmsStatusEnquiryIsAnsweredOnlyToAnAuthorisedNumber() throws Exception {
        // The stored number 3331234 must match the sender +393331234, and the answer goes back to
        // that sender starting SS;VM-7;.
        prefs.edit().putBoolean("allow_system_status_enquiry", true).putString("system_status_phone_authorized", "3331234").commit();
        Robolectric.buildActivity(VerticalManActivity.class).setup();
        smsFrom("+393331234", "VMS;TECH");
        waitFor("the answer", () -> sms().stream().anyMatch(s -> s.startsWith("+393331234: SS;VM-7;")));

        smsFrom("+393339999", "VMS;TECH");
        prefs.edit().putBoolean("allow_system_status_enquiry", false).commit();
        smsFrom("+393331234", "VMS;TECH");
        // A short wait and an idle give any background reply time to appear; no SMS may go to the
        // unknown number, nor to anyone once enquiries are switched off.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.emptyList(), DeviceSmsManager.takeSent());
    }

    @Test
    public void keepAliveAnswersWhoeverAsks() {
        // The receiver answers with the action named in responseIntent, health OK and a positive
        // timestamp, and that answer is the last broadcast sent.
        send(to(KeepaliveReceiver.class, null).putExtra("responseIntent", "org.example.HEALTH"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("org.example.HEALTH", answer.getAction());
        assertEquals("OK", answer.getStringExtra("health"));
        assertTrue(answer.getLongExtra("timestamp", 0) > 0);
    }

    /**
     * Wraps a single IN_VEHICLE transition of the given type in the extra that
     * ActivityTransitionResult reads, addressed to the transition receiver.
     */
    private void transition(int type) {
        Intent intent = to(ActivityTransitionBroadcastReceiver.class, "it.aldea.verticalman.activityrecognition.INTENT_ACTIVITIES");
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Collections.singletonList(
                new ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, type, 0))), intent,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        send(intent);
    }

    @Test
    public void gettingInAVehicleTurnsTrackingOnAndOutOff() {
        VerticalManApp vm = (VerticalManApp) app;
        // Entering a vehicle turns tracking on in the application object, and leaving turns it
        // off.
        transition(ActivityTransition.ACTIVITY_TRANSITION_ENTER);
        assertTrue(vm.getTrackingEnabled());
        transition(ActivityTransition.ACTIVITY_TRANSITION_EXIT);
        assertFalse(vm.getTrackingEnabled());
    }
}
