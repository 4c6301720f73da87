/*
 * Covers PreferenceUtils and DeviceUtils on Robolectric. It imports a JSON config into the default
 * shared preferences with and without licence keys, and reads back numbers stored as strings. It
 * also checks the device id, the battery facts, the network state and a preference dump, all taken
 * from the device.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevicePreferencesTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void aConfigImportSkipsReservedKeysUnlessItIsALicenceImport() throws Exception {
        // Read before importing, so the assertions can show that the import leaves it as it was.
        String installed = prefs.getString("installationDate", null);
        String config = "{\"alarmChannel_sms_number\":\"+390001\",\"maxGrade\":\"30\",\"alarmChannel_sms\":true,"
                + "\"license\":\"L-1\",\"installationDate\":\"1\",\"acra.enable\":true}";
        // With false, plain keys are copied, while license, installationDate and acra.enable are
        // skipped.
        PreferenceUtils.importJson(app, config, false);
        assertEquals("+390001", prefs.getString("alarmChannel_sms_number", null));
        assertTrue(prefs.getBoolean("alarmChannel_sms", false));
        assertFalse(prefs.contains("license"));
        assertEquals(installed, prefs.getString("installationDate", null));
        assertFalse(prefs.contains("acra.enable"));
        // numbers are kept as strings, and read back as ints
        assertEquals(30, PreferenceUtils.readInt(app, "maxGrade", 0));
        assertEquals(5, PreferenceUtils.readInt(app, "missing", 5));

        // With true, license is imported too, yet installationDate still keeps its old value.
        PreferenceUtils.importJson(app, config, true);
        assertEquals("L-1", prefs.getString("license", null));
        assertEquals(installed, prefs.getString("installationDate", null));
    }

    @Test
    public void deviceFactsComeFromTheDevice() throws Exception {
        String id = DeviceIdentifier.getDeviceId2(app);
        // The id is D, then any run of A, W and B, a dash and 32 upper-case hex digits; a second
        // call gives the same id.
        assertTrue(id, id.matches("D[AWB]*-[0-9A-F]{32}"));
        assertEquals(id, DeviceIdentifier.getDeviceId2(app));

        // A sticky broadcast stays available after it is sent, so getBatteryInfo can read it.
        // Level 45 on a scale of 50 gives 45 * 100 / 50 = 90%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        JSONObject battery = DeviceUtils.getBatteryInfo(app);
        assertEquals("90%", battery.getString("battery.level"));
        assertEquals("Charging", battery.getString("battery.status"));
        assertTrue(battery.getBoolean("battery.charging.usb"));

        assertTrue(DeviceUtils.isNetworkConnected(app));

        // commit writes at once, so the dump below sees both keys. The password's value is printed
        // as *** and never in clear.
        prefs.edit().putString("mail.out.password", "secret").putString("mail.out.username", "me").commit();
        String dump = DeviceUtils.dumpSharedPreferences(app);
        assertTrue(dump, dump.contains("mail.out.password=***;"));
        assertTrue(dump.contains("mail.out.username=me;"));
        assertFalse(dump.contains("secret"));
    }
}
