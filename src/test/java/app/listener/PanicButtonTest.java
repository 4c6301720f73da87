/*
 * Drives the panic-button code against a TestButton that plays the device over Robolectric's
 * Bluetooth. Each test pairs the button through the manager, often clears the static manager to
 * act as a new process, and reconnects the stored button. The button then sends presses, battery
 * readings and name packets. Listener calls are recorded as short strings in heard, and the app's
 * broadcasts or on-screen alarm text show what a press triggered.
 */
package app.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import it.aldea.verticalman.Devices;
import it.aldea.verticalman.R;
import it.aldea.verticalman.activity.SettingsActivity;
import it.aldea.verticalman.activity.VerticalManActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PanicButtonTest {
    private Application app;
    private TestButton button;
    /**
     * Filled by the listener below in call order; restart() clears it so only the events under
     * test remain.
     */
    private final List<String> heard = new ArrayList<>();

    /** Records what the app's listeners are told. */
    private final FlicButtonListener listener = new FlicButtonListener() {
        @Override public void onPairingResult(int result, int errorCode, Device device) {
            heard.add("pairing " + result + "/" + errorCode + " " + device);
        }

        @Override public void onButtonEvent(Device device, boolean wasQueued, boolean wasClicked, long clickAge, boolean wasDoubleClicked, boolean wasHold) {
            // Hold wins over double and double over click; the age printed is the clickAge the
            // manager reports.
            heard.add((wasHold ? "hold" : wasDoubleClicked ? "double" : wasClicked ? "click" : "?") + " at " + clickAge
                    + (wasQueued ? " queued" : ""));
        }

        @Override public void onBatteryReading(Device device, BatteryReading reading) {
            heard.add("battery " + reading.voltage);
        }

        @Override public void onNameUpdated(Device device, String name) {
            heard.add("name " + name);
        }

        @Override public void onConnectionFailed(Device device, int error, int extra) {
            heard.add("failed " + error + "/" + extra);
        }
    };

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        newProcess();
        button = new TestButton();
        // Pairing checks the button's signature against this key, so here it is this button's own
        // public key.
        Codec.trustedKey = button.trustedKey;
    }

    private void pair() {
        // The listener is set before the looper runs, so the pairing result from the scan and
        // connect done in idleMainLooper reaches heard. accept then plays the button's side of the
        // session.
        FlicManager.init(app, new Handler(Looper.getMainLooper()));
        button.advertise();
        FlicManager.getInstance().setListener(listener);
        ShadowLooper.idleMainLooper();
        button.accept();
    }

    /** A new process: no manager yet. */
    private static void newProcess() throws Exception {
        // Clears the private static instance by reflection, so the next getInstance builds a fresh
        // manager that must load the stored buttons, as after a restart.
        Field instance = FlicManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The app after a restart: the stored button connects again and gets a listener. */
    private Device restart() throws Exception {
        newProcess();
        Device device = FlicManager.getInstance(app, new Handler(Looper.getMainLooper())).getButtons().get(0);
        device.connect();
        device.addListener(listener);
        ShadowLooper.idleMainLooper();
        // The reconnect opens a new GATT connection, and accept serves the newest one. heard is
        // cleared so the reconnect's own messages do not count.
        button.accept();
        heard.clear();
        return device;
    }

    @Test
    public void aButtonInPairingModeIsVerifiedAndPaired() throws Exception {
        pair();
        Device paired = FlicManager.getInstance().getButtons().get(0);
        assertEquals(TestButton.ADDRESS, paired.getDeviceId());
        assertEquals("pairing 0/0 " + TestButton.ADDRESS, heard.get(0));
        // the session went on to ask for the name and to set the button up
        assertTrue(button.requests.toString(), button.requests.contains(9) && button.requests.contains(4));
    }

    @Test
    public void aPairedButtonReconnectsWithItsKeysAndTellsPressesApart() throws Exception {
        pair();
        Device device = restart();
        // The button reports its clock, 100000, in reply to the status request, and the device
        // takes that as its counter.
        assertEquals(button.clock, device.getCounter());

        button.press(3, false, button.clock + 10);
        button.press(2, false, button.clock + 20);
        button.press(11, false, button.clock + 30);
        button.press(3, true, button.clock - 20000);
        // The age shown is the time sent with each press: clock + 10 = 100010, and the queued hold
        // sent at clock - 20000 shows 80000.
        assertEquals("[hold at 100010, click at 100020, double at 100030, hold at 80000 queued]", heard.toString());

        heard.clear();
        button.forge();
        // forge sends five zero bytes where the MAC belongs, and the listener hears failure 14
        // instead of a press.
        assertEquals("[failed 14/0]", heard.toString());
    }

    @Test
    public void batteryAndNameReachTheListener() throws Exception {
        pair();
        Device device = restart();
        // battery only queues its packet, so pump delivers it, while rename pumps by itself. A raw
        // value of 1024 is heard as 3.6.
        button.battery(1024);
        button.pump();
        button.rename("Gate");
        assertEquals("[battery 3.6, name Gate]", heard.toString());
    }

    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        // Keeps only the app's own actions, strips their 21-character prefix, and appends
        // cmdId/param when present. The list is cleared afterwards, so the next call sees only
        // newer broadcasts.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().startsWith("it.aldea.verticalman."))
                sent.add(intent.getAction().substring(21) + (intent.hasExtra("cmdId")
                        ? " " + intent.getIntExtra("cmdId", 0) + "/" + intent.getStringExtra("param") : ""));
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void atTheAppsStartAPairedButtonsHoldRaisesTheAlarm() throws Exception {
        pair();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("panicButton", true).commit();
        newProcess();
        // With panicButton on, the fresh manager created by app.onCreate reconnects the stored
        // button, and accept serves that connection. Broadcasts sent at startup are then cleared.
        app.onCreate();
        ShadowLooper.idleMainLooper();
        button.accept();
        shadowOf(app).clearBroadcastIntents();

        button.press(3, false, button.clock + 10);
        // With no panicAlarm set, a hold sends command 11 with param 10; with panicAlarm "2" it
        // raises the user SOS intent instead.
        assertEquals("[INTENT_SEND_COMMAND 11/10]", broadcasts().toString());

        prefs.edit().putString("panicAlarm", "2").commit();
        button.press(3, false, button.clock + 20);
        assertEquals("[INTENT_USER_SOS]", broadcasts().toString());

        // a hold queued on the button more than 15 s ago is dropped; a click raises nothing
        button.press(3, true, button.clock - 16000);
        button.press(2, false, button.clock + 30);
        assertEquals("[]", broadcasts().toString());
    }

    @Test
    public void aButtonPairedInSettingsRaisesTheAlarmWithoutARestart() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("panicButton", true).commit();
        Devices.completeSetup(app);
        // The main activity is built first so its alarm text can show a press that arrives after
        // the settings screen is gone.
        VerticalManActivity main = Robolectric.buildActivity(VerticalManActivity.class).setup().get();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        Preference pair = settings.get().findPreference("select_panic_button");
        button.advertise();
        pair.getOnPreferenceClickListener().onPreferenceClick(pair);
        ShadowLooper.idleMainLooper();
        button.accept();
        // Settings is torn down before the press, so the text below shows that the button still
        // raises the alarm once the screen that paired it is destroyed.
        settings.pause().stop().destroy();
        ShadowLooper.idleMainLooper();

        button.press(3, false, button.clock + 10);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.alarm_shown, app.getString(R.string.alarm_description_panicButton)),
                ((TextView) main.findViewById(R.id.tvAlarmState)).getText().toString());
    }

    @Test
    public void aButtonTheMakerDidNotSignIsNotPaired() {
        // A key from another TestButton does not match this button's signature, so pairing ends
        // with result 12 and error 1, and no button is stored.
        Codec.trustedKey = new TestButton().trustedKey; // a button the maker did not sign
        pair();
        assertEquals("[pairing 12/1 " + TestButton.ADDRESS + "]", heard.toString());
        assertTrue(FlicManager.getInstance().getButtons().isEmpty());
    }
}
