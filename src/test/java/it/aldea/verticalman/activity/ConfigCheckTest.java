/*
 * Tests the configuration check screen and the configuration wizard. Each test seeds the default
 * shared preferences, builds CheckConfigResultActivity or ConfigWizardActivity, and reads back the
 * status text, the result rows, started activities, dialogs, toasts or stored preferences.
 * listed() turns the check screen's RecyclerView into strings by binding every row and classifying
 * its left icon as error or warning. The check is also run against the local AlarmServer and a
 * GreenMail server, so the web configuration fetch, the web alarm and the test mail really happen.
 * The wizard tests fill its fields, call onSave() and then read the preferences it wrote.
 */
package it.aldea.verticalman.activity;

import static it.aldea.verticalman.Devices.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ConfigHelper;
import app.util.FileUtils;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import it.aldea.android.widget.SpinnerWithTag;
import it.aldea.verticalman.Devices;
import it.aldea.verticalman.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.AlarmServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Started in start() on a free port; the test that fetches web configuration reaches it
     * through the returned port.
     */
    private final AlarmServer server = new AlarmServer();
    private int port;

    @Before
    public void start() throws Exception {
        // Setup is completed first, yet the first test still reports an unset device id, so
        // completeSetup leaves the device id for the tests to set.
        Devices.completeSetup(app);
        port = server.startHttp(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Each listed line, "E: text" for one with the error icon and "W: text" for a warning. */
    private static List<String> listed(CheckConfigResultActivity check) {
        // Rows are not laid out by Robolectric here, so each position is bound by hand into a
        // freshly created holder of view type 0.
        RecyclerView list = check.findViewById(R.id.lvConfigResult);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> lines = new ArrayList<>();
        // A missing adapter yields an empty list rather than an error.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            TextView text = (TextView) row.itemView;
            // Index 0 of the compound drawables is the left icon; its source resource decides the
            // prefix, and any other icon gives "?: ".
            int icon = shadowOf(text.getCompoundDrawables()[0]).getCreatedFromResId();
            lines.add((icon == R.drawable.no_connection ? "E: " : icon == R.drawable.info32 ? "W: " : "?: ") + text.getText());
        }
        return lines;
    }

    private CheckConfigResultActivity check() {
        return Robolectric.buildActivity(CheckConfigResultActivity.class).setup().get();
    }

    private String status(CheckConfigResultActivity check) {
        return ((TextView) check.findViewById(R.id.tvConfigResult)).getText().toString();
    }

    @Test
    public void errorsAreListedFirstWithTheErrorIconAndOkOpensTheWizard() {
        // With ignoreWarn set, the list shows errors first, the device id before the alarm
        // channel, and the warnings after them, which is why the last row starts with W.
        CheckConfigResultActivity check = Robolectric.buildActivity(CheckConfigResultActivity.class,
                new Intent(app, CheckConfigResultActivity.class).putExtra("ignoreWarn", true)).setup().get();
        assertEquals("The configuration has errors", status(check));
        List<String> lines = listed(check);
        assertEquals("E: The device id is not set.", lines.get(0));
        assertEquals("E: No alarm channel is set.", lines.get(1));
        assertTrue(lines.toString(), lines.get(lines.size() - 1).startsWith("W: "));

        // OK on a failed check opens the wizard, read here as the next started activity.
        check.onOK(null);
        assertEquals(ConfigWizardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withOnlyWarningsItSaysSo() {
        // A device id plus SMS and phone call channels clears every error. Without ignoreWarn the
        // status names warnings but no row is listed.
        prefs.edit().putString("deviceId", "VM_7").putBoolean("alarmChannel_sms", true).putString("alarmChannel_sms_number", "+39111")
                .putBoolean("alarmChannel_phoneCall", true).putString("alarmChannel_phoneCall_number", "+39222").commit();
        CheckConfigResultActivity check = check();
        assertEquals("The configuration works, with warnings", status(check));
        assertTrue(listed(check).isEmpty());
    }

    @Test
    public void withoutErrorsTheServerTheWebAlarmAndTheMailAreTried() throws Exception {
        // A local server for this test only, stopped in the finally block because no @After
        // handles it.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        smtp.setUser("guard@site.example", "guard", "pw");
        try {
            // Both the configuration URL and the web alarm point at the local server, and the mail
            // at GreenMail, so all three checks can succeed.
            prefs.edit().putString("deviceId", "VM_7").putBoolean("web_configuration", true)
                    .putString("configuration_url", "http://127.0.0.1:" + port + "/")
                    .putBoolean("alarmChannel_web", true).putString("alarmChannel_web_url", "http://127.0.0.1:" + port + "/")
                    .putString("alarmChannel_web_protocol", "1")
                    .putBoolean("alarmChannel_email", true).putString("mail.out.server", "127.0.0.1")
                    .putString("mail.out.serverport", Integer.toString(smtp.getSmtp().getPort()))
                    .putString("mail.out.username", "guard").putString("mail.out.password", "pw")
                    .putString("mail.out.fromAddress", "guard@site.example").putString("mail.out.recipient", "help@site.example")
                    .putString("mail.out.subject", "Alarm #").putString("mail.out.message", "#").commit();
            CheckConfigResultActivity check = check();
            waitFor("the test mail", () -> smtp.getReceivedMessages().length > 0);
            // The check sends its own test mail with a fixed subject, not the configured "Alarm
            // #".
            assertEquals("Checking notification via Email", smtp.getReceivedMessages()[0].getSubject());
            // The first request is the configuration fetch with timestamp "000"; the second is the
            // web alarm sent to /listener.
            assertEquals("000", server.received().get(0).params.get("setConfigTimestamp"));
            assertEquals("/listener", server.received().get(1).path);
            waitFor("the result", () -> status(check).startsWith("The configuration works"));

            // Stopping the server makes the next check fail on the configuration fetch, and that
            // error is listed first.
            server.stop(); // a server that does not answer
            CheckConfigResultActivity again = check();
            waitFor("the error", () -> status(again).equals("The configuration has errors"));
            assertTrue(listed(again).toString(), listed(again).get(0).startsWith("E: Error getting web Configuration http://127.0.0.1:"));
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void theRequiredActionsTurnBluetoothOnAndOpenTheLocationSettings() {
        // Bluetooth starts off so that action 2 has to turn it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConfigHelper.handleRequiredAction(check(), 2);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Clears the activities started so far, so the next read sees the settings screen that
        // action 1 opens.
        shadowOf(app).clearNextStartedActivities();
        ConfigHelper.handleRequiredAction(check(), 1);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    private ConfigWizardActivity wizard() {
        return Robolectric.buildActivity(ConfigWizardActivity.class).setup().get();
    }

    /**
     * Ticks a channel box and fills its field, the pair that onSave() reads for that channel.
     */
    private static void tick(ConfigWizardActivity wizard, int box, int field, String value) {
        ((CheckBox) wizard.findViewById(box)).setChecked(true);
        ((EditText) wizard.findViewById(field)).setText(value);
    }

    @Test
    public void theWizardStoresTheChosenChannels() {
        ConfigWizardActivity wizard = wizard();
        tick(wizard, R.id.cbNotifySMS, R.id.etSMSRecipient, "+39111");
        tick(wizard, R.id.cbNotifyCall, R.id.etCallRecipient, "+39222");
        tick(wizard, R.id.cbNotifyWeb, R.id.etWebUrl, "http://alarms.site.example/");
        tick(wizard, R.id.cbNotifyEmail, R.id.etEmailRecipient, "help@site.example");
        ((EditText) wizard.findViewById(R.id.etEmailSMTPServer)).setText("smtp.site.example");
        ((EditText) wizard.findViewById(R.id.etEmailSMTPServerPort)).setText("587");
        tick(wizard, R.id.cbNotifyVoIP, R.id.etVoIPRecipient, "guard.7");
        ((SpinnerWithTag) wizard.findViewById(R.id.sVoIPProvider)).setSelectedItemFromTag("2");
        ((EditText) wizard.findViewById(R.id.etDeviceId)).setText("VM_7");
        // Saving writes each ticked channel's value and flag to the preferences and finishes the
        // wizard.
        wizard.onSave(null);

        assertTrue(wizard.isFinishing());
        assertEquals("+39111", prefs.getString("alarmChannel_sms_number", null));
        assertEquals("+39222", prefs.getString("alarmChannel_phoneCall_number", null));
        assertEquals("http://alarms.site.example/", prefs.getString("alarmChannel_web_url", null));
        assertEquals("587", prefs.getString("mail.out.serverport", null));
        assertEquals("2", prefs.getString("voip_provider", null));
        assertEquals("VM_7", prefs.getString("deviceId", null));
        assertTrue(prefs.getBoolean("alarmChannel_sms", false) && prefs.getBoolean("alarmChannel_voip", false));

        // a channel left unchecked on a later save is turned off
        wizard = wizard();
        tick(wizard, R.id.cbNotifyWeb, R.id.etWebUrl, "http://alarms.site.example/");
        wizard.onSave(null);
        assertFalse(prefs.getBoolean("alarmChannel_sms", true) || prefs.getBoolean("alarmChannel_voip", true));
        assertTrue(prefs.getBoolean("alarmChannel_web", false));
    }

    @Test
    public void theWizardRefusesAnEmptyRequiredFieldAndShowsTheLicenceRefusal() throws Exception {
        ConfigWizardActivity wizard = wizard();
        tick(wizard, R.id.cbNotifySMS, R.id.etSMSRecipient, "");
        // An empty required field stops the save with a dialog naming it, and the wizard stays
        // open.
        wizard.onSave(null);
        assertEquals("The SMS number is not set.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(wizard.isFinishing());

        ((EditText) wizard.findViewById(R.id.etActivationCode)).setText("ACT-123");
        tick(wizard, R.id.cbNotifySMS, R.id.etSMSRecipient, "+39111");
        // With an activation code set, saving tries to activate a licence; the refusal comes back
        // as a toast after the attempt, so it is polled, and no jsonLicense is kept.
        wizard.onSave(null);
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Error activating license : "));
        assertFalse(prefs.contains("jsonLicense"));
    }

    @Test
    public void theWizardAppliesTheLanguageAndImportsTheConfigurationFile() throws Exception {
        ConfigWizardActivity wizard = wizard();
        ((SpinnerWithTag) wizard.findViewById(R.id.sLanguage)).setSelectedItemFromTag("it");
        // The language choice reaches the preferences only after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("it", prefs.getString("language", null));

        // The import reads VerticalManConfig.json from the app folder and copies its keys, string
        // or boolean, into the preferences before the wizard finishes.
        FileUtils.writeText(ConfigHelper.getAppFolder(app) + "/VerticalManConfig.json", "{\"maxGrade\":\"55\",\"alarmChannel_sms\":true}");
        wizard = wizard();
        wizard.findViewById(R.id.btnImport).performClick();
        assertEquals("55", prefs.getString("maxGrade", null));
        assertTrue(prefs.getBoolean("alarmChannel_sms", false));
        assertTrue(wizard.isFinishing());
    }
}
