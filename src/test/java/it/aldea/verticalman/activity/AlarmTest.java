/*
 * Tests alarm sending end to end under Robolectric, against real local servers. Each test writes
 * channel settings into the default shared preferences and opens the main activity. It then raises
 * alarms through broadcasts or command intents and polls until output arrives: the AlarmServer
 * HTTP listener, the GreenMail SMTP server, or the SMS list drained from DeviceSmsManager. start()
 * runs before every test, so each test begins with both servers up, setup completed, device id
 * VM-7 and no earlier SMS counted. Tests that raise a second alarm first end the active one with
 * command(10, "3"), which the assertions show returns the screen to "No alarm".
 */
package it.aldea.verticalman.activity;

import static it.aldea.verticalman.Devices.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model.ErrorEntity;
import app.storage.ErrorStore;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import it.aldea.android.service.LogWork;
import it.aldea.verticalman.DeviceSmsManager;
import it.aldea.verticalman.Devices;
import it.aldea.verticalman.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.AlarmServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * One HTTP server per test instance; tests read what it received through received(), state()
     * and each request's path, params and body.
     */
    private final AlarmServer server = new AlarmServer();
    /**
     * A dynamic port lets several runs coexist; mail() reads the bound port back through
     * smtp.getSmtp().getPort().
     */
    private final GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    /**
     * Kept so the web and gateway URLs can point at the server, and so a test that stopped it can
     * restart it on the same port.
     */
    private int port;
    /**
     * Held in a field so a test can drive the lifecycle later, as the call test does with
     * pause().resume().
     */
    private ActivityController<VerticalManActivity> screen;

    @Before
    public void start() throws Exception {
        // The returned port is what the URLs use, so the argument 0 is never used as a port here.
        port = server.startHttp(0);
        smtp.start();
        // Creates the mailbox and login that mail() configures as the outgoing account.
        smtp.setUser("guard@site.example", "guard", "pw");
        Devices.completeSetup(app);
        prefs.edit().putString("deviceId", "VM-7").commit();
        // Discards SMS recorded before this test, so the counts from smsSent() start at zero.
        DeviceSmsManager.takeSent();
    }

    @After
    public void stop() {
        server.stop();
        smtp.stop();
    }

    private VerticalManActivity openMainScreen() {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs the work those steps posted.
        screen = Robolectric.buildActivity(VerticalManActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    /**
     * Accumulates every SMS taken so far, so indexes in assertions follow send order across the
     * whole test, not across one poll.
     */
    private final List<String> sms = new ArrayList<>();

    /**
     * Returns the running total, not the number of new messages: if a first poll collects 2 and a
     * later one collects 1 more, the second call returns 3.
     */
    private int smsSent() {
        sms.addAll(DeviceSmsManager.takeSent());
        return sms.size();
    }

    /**
     * Idling the main looper after the broadcast lets the receiver act before the caller asserts
     * on the screen.
     */
    private void command(int cmdId, String param) {
        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_SEND_COMMAND").putExtra("cmdId", cmdId).putExtra("param", param));
        ShadowLooper.idleMainLooper();
    }

    private void web(String protocol) {
        // Points the web channel at the local server root; the protocol string is stored as given,
        // and the tests use "1".
        prefs.edit().putBoolean("alarmChannel_web", true).putString("alarmChannel_web_url", "http://127.0.0.1:" + port + "/")
                .putString("alarmChannel_web_protocol", protocol).commit();
    }

    private void smsTo(String... numbers) {
        // Only the first number has an unsuffixed key; later slots get their position plus one.
        // For example, smsTo("+39111", "", "+39333") writes number, number2 (empty) and number3.
        SharedPreferences.Editor edit = prefs.edit().putBoolean("alarmChannel_sms", true);
        for (int i = 0; i < numbers.length; i++)
            edit.putString("alarmChannel_sms_number" + (i > 0 ? Integer.toString(i + 1) : ""), numbers[i]);
        edit.commit();
    }

    private void mail() {
        // The mail channel logs into GreenMail as the user created in start(); the test with SOS
        // checks the subject against "Alarm SOS ", which shows the # in the subject being filled
        // with the alarm name.
        prefs.edit().putBoolean("alarmChannel_email", true).putString("mail.out.server", "127.0.0.1")
                .putString("mail.out.serverport", Integer.toString(smtp.getSmtp().getPort()))
                .putString("mail.out.username", "guard").putString("mail.out.password", "pw")
                .putString("mail.out.fromAddress", "guard@site.example").putString("mail.out.recipient", "help@site.example")
                .putString("mail.out.subject", "Alarm #").putString("mail.out.message", "<b>#</b>").commit();
    }

    @Test
    public void anSosGoesOutOnEveryChannelAndItsResetEndsItOnTheWeb() throws Exception {
        // Every channel is configured before the screen opens; slot 1 gets the template "HELP: #",
        // and slot 2 is left without one.
        web("1");
        smsTo("+39111", "+39222");
        // The reset parameter string is expected back on the request that ends the alarm, which
        // the final assertion checks as site=7.
        prefs.edit().putString("smsTemplate1", "HELP: #").putString("alarmChannel_web_reset_alarm_param", "site=7&note").commit();
        mail();
        VerticalManActivity main = openMainScreen();

        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_USER_SOS"));
        ShadowLooper.idleMainLooper();
        assertEquals("ALARM SOS", ((TextView) main.findViewById(R.id.tvAlarmState)).getText().toString());
        // The label is set at once, but the web, mail and SMS sends finish in the background, so
        // each one is polled.
        waitFor("the web alarm", () -> "1".equals(server.state("SOS")));
        waitFor("the mail", () -> smtp.getReceivedMessages().length == 1);
        assertTrue(smtp.getReceivedMessages()[0].getSubject().startsWith("Alarm SOS "));
        waitFor("two SMS", () -> smsSent() == 2);
        // The first number uses its slot template, so # becomes SOS; the second has no template
        // and gets the bare text starting "SOS ".
        assertTrue(sms.get(0), sms.get(0).startsWith("+39111: HELP: SOS "));
        assertTrue(sms.get(1), sms.get(1).startsWith("+39222: SOS "));
        AlarmServer.Received alarm = server.received().get(0);
        assertEquals("/listener", alarm.path);
        // The alarm instance id starts with the device id VM-7 written in start().
        assertEquals("VM-7-3-2", alarm.params.get("alarmInstanceId"));

        command(10, "3");
        // Ending the alarm clears the label at once, while the web end is polled just below.
        assertEquals("No alarm", ((TextView) main.findViewById(R.id.tvAlarmState)).getText().toString());
        waitFor("the end on the web", () -> "0".equals(server.state("SOS")));
        // Finds the request with alarm_status 0 and checks that it carries the site=7 pair from
        // the reset parameter.
        assertEquals("7", server.received().stream().filter(r -> "0".equals(r.params.get("alarm_status"))).findFirst().get().params.get("site"));
    }

    @Test
    public void eachSmsNumberGetsTheTemplateOfItsOwnSlot() throws Exception {
        // Slot 2 is empty, so only two SMS go out. The third number must use smsTemplate3 even
        // though it is the second number actually sent, which shows templates follow the slot
        // rather than the send order.
        smsTo("+39111", "", "+39333");
        prefs.edit().putString("smsTemplate2", "TWO: #").putString("smsTemplate3", "THREE: #").commit();
        openMainScreen();
        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_USER_SOS"));
        waitFor("two SMS", () -> smsSent() == 2);
        assertTrue(sms.get(1), sms.get(1).startsWith("+39333: THREE: SOS "));
    }

    /**
     * Builds a beacon whose id1 and id2 match the leading part of the IPS_areas keys below; only
     * the minor varies, choosing between the entries ending -1-2 and -1-3.
     */
    private static Beacon beacon(String minor, int rssi) {
        return new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3(minor)
                .setBeaconTypeCode(0xbeac).setRssi(rssi).build();
    }

    /** The area that the web server got with the n-th alarm. */
    private String webAlarmArea(int n) throws Exception {
        // Polls until n requests with alarm_status 1 have arrived, then returns IPS_areaName of
        // the n-th. The result is null when that request has no such parameter.
        waitFor("web alarm " + n, () -> server.received().stream().filter(r -> "1".equals(r.params.get("alarm_status"))).count() == n);
        return server.received().stream().filter(r -> "1".equals(r.params.get("alarm_status"))).skip(n - 1).findFirst().get()
                .params.get("IPS_areaName");
    }

    @Test
    public void aWebAlarmCarriesTheIndoorAreaOfItsBeaconInRangeOnly() throws Exception {
        web("1");
        // Areas are separated by ";" and fields by "#". The Office entry carries 70 in its fourth
        // field and the Warehouse entry 0, which the assertions treat as a minimum signal strength
        // and as none.
        prefs.edit().putBoolean("IPS", true).putString("IPS_areas", "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6-1-2#Warehouse#W#0#;"
                + "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6-1-3#Office#O#70#").commit();
        openMainScreen();
        // Takes the ranging notifier that the activity registered and calls it directly, which
        // stands in for the Bluetooth scan.
        RangeNotifier ranging = BeaconManager.getInstanceForApplication(app).getRangingNotifiers().iterator().next();

        ranging.didRangeBeaconsInRegion(Collections.singleton(beacon("3", -80)), null);
        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_USER_SOS"));
        // A reading of -80 for the Office beacon is weaker than its -70 limit, so the alarm goes
        // out with no area.
        assertNull("weaker than -70", webAlarmArea(1));
        command(10, "3");

        ranging.didRangeBeaconsInRegion(Collections.singleton(beacon("3", -60)), null);
        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_USER_SOS"));
        // At -60 the same beacon passes the limit, so this second alarm carries "Office".
        assertEquals("Office", webAlarmArea(2));
        command(10, "3");

        ranging.didRangeBeaconsInRegion(Collections.singleton(beacon("2", -90)), null);
        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_USER_SOS"));
        // The Warehouse entry has 0 as its limit, so even -90 is accepted.
        assertEquals("no minimum", "Warehouse", webAlarmArea(3));
    }

    @Test
    public void aPreAlarmCountsDownAndSendsOnlyIfNotStopped() throws Exception {
        smsTo("+39111");
        // A 3-second pre-alarm delay; command 11 with param 0 raises the posture alarm, whose
        // label the next assertion checks.
        prefs.edit().putString("preAlarmTimer", "3").commit();
        VerticalManActivity main = openMainScreen();
        TextView state = main.findViewById(R.id.tvAlarmState);

        command(11, "0");
        assertEquals("PRE-ALARM Man down (posture): 3 s to stop it", state.getText().toString());
        main.findViewById(R.id.btnStopAlarm).performClick();
        // Idling past the full 3-second countdown would fire the alarm had the stop button not
        // cancelled it; the sleep gives any background send time to appear before the count is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(300);
        assertEquals(0, smsSent());

        command(11, "0");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After 1 of the 3 seconds the countdown shows 2 left.
        assertTrue(state.getText().toString(), state.getText().toString().endsWith(": 2 s to stop it"));
        // Three more seconds pass the end of the countdown, so the pre-alarm turns into the full
        // alarm and the SMS follows.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("ALARM Man down (posture)", state.getText().toString());
        waitFor("the SMS", () -> smsSent() == 1);
    }

    @Test
    public void panicButtonAndBatteryAlarmsAreSentUnlessAlarmsAreHeldBack() throws Exception {
        smsTo("+39111");
        openMainScreen();
        // Command 11 with param 10 raises the panic button alarm, as the SMS text checked below
        // shows.
        command(11, "10");
        waitFor("the panic button SMS", () -> smsSent() == 1);
        assertTrue(sms.get(0), sms.get(0).startsWith("+39111: Panic button "));

        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_BATTERY_LOW_ALARM"));
        waitFor("the battery SMS", () -> smsSent() == 2);
        assertTrue(sms.get(1), sms.get(1).startsWith("+39111: Low battery "));

        // Alarms are held back through the local broadcast manager, not the application broadcast
        // used for alarms.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("it.aldea.verticalman.INTENT_DISABLE_ALARMS").putExtra("disableAlarms", true));
        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_USER_SOS"));
        ShadowLooper.idleMainLooper();
        // The sleep gives a background send time to happen; the total must still be 2, so the SOS
        // sent nothing.
        Thread.sleep(300);
        assertEquals("held back", 2, smsSent());

        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("it.aldea.verticalman.INTENT_DISABLE_ALARMS").putExtra("disableAlarms", false));
        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_USER_SOS"));
        waitFor("the SOS SMS", () -> smsSent() == 3);
    }

    @Test
    public void callsWebSmsGatewayAndPushToTalkReachTheirFarEnds() throws Exception {
        // HTTPS must bind to 443 itself, which the next assertion checks; the URLs here name no
        // port for it.
        int https = server.startHttps(443, "stubs/server/stand-in.p12");
        assertEquals(443, https);
        prefs.edit().putBoolean("alarmChannel_phoneCall", true).putString("alarmChannel_phoneCall_number", "+39333")
                .putString("alarmChannel_phoneCall_number2", "+39444")
                .putBoolean("alarmChannel_voip", true).putString("voip_provider", "2").putString("alarmChannel_voip_number", "guard.7")
                .putBoolean("alarmChannel_webSMS", true).putString("alarmChannel_webSMS_user", "acme").putString("alarmChannel_webSMS_password", "pw")
                .putString("alarmChannel_webSMS_recipients", "+39555;+39556")
                .putBoolean("alarmChannel_gatewaySMS", true).putString("alarmChannel_gatewaySMS_url", "http://127.0.0.1:" + port + "/sms/send")
                .putString("alarmChannel_gatewaySMS_recipients", "+39666").putString("alarmChannel_gatewaySMS_message", "GW #")
                .putBoolean("alarmChannel_PTT", true).commit();
        VerticalManActivity main = openMainScreen();
        // Clears broadcasts recorded while the screen opened, so the push-to-talk search below
        // sees only those from the SOS.
        shadowOf(app).clearBroadcastIntents();

        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_USER_SOS"));
        ShadowLooper.idleMainLooper();
        assertEquals("tel:+39333", shadowOf(main).getNextStartedActivity().getDataString());
        // Pausing and resuming the activity marks the first call as finished, which makes the next
        // number get dialled; VoIP comes after both phone numbers.
        screen.pause().resume(); // the call ended
        assertEquals("tel:+39444", shadowOf(main).getNextStartedActivity().getDataString());
        screen.pause().resume();
        // voip_provider "2" turns the VoIP number into a skype call URI.
        assertEquals("skype:guard.7?call", shadowOf(main).getNextStartedActivity().getDataString());

        waitFor("the web SMS", () -> server.received().stream().anyMatch(r -> r.path.endsWith("/REST/sms")));
        // The REST web SMS body lists the recipients split on ";", so the second one, +39556, must
        // appear quoted.
        assertTrue(server.received().stream().filter(r -> r.path.endsWith("/REST/sms")).findFirst().get().body.contains("\"+39556\""));
        waitFor("the gateway SMS", () -> server.received().stream().anyMatch(r -> "+39666".equals(r.params.get("destination"))));
        // The gateway text comes from the template "GW #" with # filled by the alarm name.
        assertTrue(server.received().stream().filter(r -> "+39666".equals(r.params.get("destination"))).findFirst().get()
                .params.get("text").startsWith("GW SOS "));
        waitFor("the push-to-talk SOS", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "android.intent.action.SOS.up".equals(i.getAction())));
    }

    @Test
    public void aGatewaySmsThatFailedIsResentWhenTheNextCallSucceeds() throws Exception {
        // The server is stopped before the alarm, so every gateway request fails; the port from
        // start() is kept for the restart below.
        server.stop();
        prefs.edit().putBoolean("alarmChannel_gatewaySMS", true).putString("alarmChannel_gatewaySMS_url", "http://127.0.0.1:" + port + "/")
                .putString("alarmChannel_gatewaySMS_recipients", "+39666;+39667").commit();
        openMainScreen();
        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_USER_SOS"));
        ShadowLooper.idleMainLooper();
        Thread.sleep(2500); // the gateway is down: three tries fail
        command(10, "3");

        // Restarts on the same port as the configured URL.
        server.startHttp(port);
        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_USER_SOS"));
        // Four requests: two for the new alarm's recipients plus two for the ones that failed
        // before and were kept.
        waitFor("the new SMS and the ones kept", () -> server.received().stream().filter(r -> r.path.endsWith("service.xml")).count() == 4);
        command(10, "3");

        // the gateway over https
        server.startHttps(443, "stubs/server/stand-in.p12");
        prefs.edit().putString("alarmChannel_gatewaySMS_url", "https://localhost/").commit();
        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_USER_SOS"));
        // Six in total: the two new ones over HTTPS on top of the earlier four, showing nothing
        // was left kept from the last round.
        waitFor("the SMS over https", () -> server.received().stream().filter(r -> r.path.endsWith("service.xml")).count() == 6);
    }

    @Test
    public void aStatusEnquiryIsAnsweredBySmsInBothFormatsAndByWeb() throws Exception {
        web("1");
        prefs.edit().putBoolean("status_viaWeb", true).commit();
        openMainScreen();
        // The request names the answering number and the format; "Human" gives labelled lines
        // beginning with the device name.
        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_SYSTEM_STATUS_REQUEST").putExtra("sms_number", "+39777").putExtra("format", "Human"));
        waitFor("the human answer", () -> smsSent() == 1);
        assertTrue(sms.get(0), sms.get(0).startsWith("+39777: Name:VM-7\nLevel:Low("));
        // status_viaWeb also sends the status to the web server, as a PutStatus request carrying
        // the device id.
        waitFor("the status on the web", () -> server.received().stream().anyMatch(r -> r.path.endsWith("PutStatus")
                && "VM-7".equals(r.params.get("deviceId"))));

        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_SYSTEM_STATUS_REQUEST").putExtra("sms_number", "+39777").putExtra("format", "Tech"));
        waitFor("the technical answer", () -> smsSent() == 2);
        // The "Tech" format answers with ";"-separated fields starting SS and the device id.
        assertTrue(sms.get(1), sms.get(1).startsWith("+39777: SS;VM-7;"));
    }

    @Test
    public void aChannelLeftUnsetIsSkippedAndLoggedAndTheOthersStillSend() throws Exception {
        // Web and SMS are switched on with no URL and no number, so both must be skipped while
        // mail still sends.
        prefs.edit().putBoolean("alarmChannel_web", true).putBoolean("alarmChannel_sms", true).commit();
        mail();
        openMainScreen();
        // Resetting the log work first keeps errors from opening the screen apart from those of
        // this alarm.
        LogWork.reset();
        app.sendBroadcast(new Intent("it.aldea.verticalman.INTENT_USER_SOS"));
        waitFor("the mail", () -> smtp.getReceivedMessages().length == 1);
        // The mail arrives before the skipped channels may have logged, so the short sleep and
        // runAll() come before the error store is read.
        Thread.sleep(200);
        LogWork.runAll();
        List<String> errors = new ArrayList<>();
        for (ErrorEntity error : new ErrorStore(app).getRecentErrors(10))
            errors.add(error.getDescriptionTech());
        assertTrue(errors.toString(), errors.stream().anyMatch(e -> e.endsWith("Web alarm skipped: no alarmChannel_web_url")));
        assertTrue(errors.toString(), errors.stream().anyMatch(e -> e.endsWith("SMS skipped: no number set")));
        // The SMS channel had no number, so nothing was sent.
        assertEquals(0, smsSent());
    }
}
