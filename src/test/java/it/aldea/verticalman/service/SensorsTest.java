package it.aldea.verticalman.service;

import static org.junit.Assert.assertArrayEquals;
import static it.aldea.verticalman.Devices.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.ConfigHelper;
import app.gateway.HwgGateway;
import app.monitor.Alarm;
import app.monitor.CommandBuilder;
import com.daldedor.metawear.data.Acceleration;
import it.aldea.verticalman.Devices;
import it.aldea.verticalman.R;
import it.aldea.verticalman.VerticalManApp;
import it.aldea.verticalman.activity.SettingsActivity;
import it.aldea.verticalman.activity.VerticalManActivity;

import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.AlarmServer;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    private static final String GAS = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AlarmServer server = new AlarmServer();
    private VerticalManActivity main;

    @Before
    public void start() {
        Devices.completeSetup(app);
        for (Alarm alarm : VerticalManActivity.alarmTypes)
            alarm.reset();
        prefs.edit().putString("deviceId", "VM-8").putString("preAlarmTimer", "0").commit();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void openMainScreen() {
        main = Robolectric.buildActivity(VerticalManActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** The service the main screen started, run as Android runs it. */
    private <T extends android.app.Service> ServiceController<T> run(Class<T> service) {
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService())
            if (started.getComponent().getClassName().equals(service.getName()))
                return Robolectric.buildService(service, started).create().startCommand(0, 1);
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    private String alarmState() {
        ShadowLooper.idleMainLooper();
        return ((TextView) main.findViewById(R.id.tvAlarmState)).getText().toString();
    }

    private String shown(int description) {
        return app.getString(R.string.alarm_shown, app.getString(description));
    }

    private void battery(int level, boolean charging) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_USB : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    private void minutePasses() {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aLowBatteryRaisesTheBatteryAlarmOnTheMainScreen() {
        prefs.edit().putBoolean("batteryAlarm", true).putString("batteryAlarm_limit", "20").commit();
        openMainScreen();
        ServiceController<CheckBatteryLevel> check = run(CheckBatteryLevel.class);
        minutePasses();
        assertEquals(app.getString(R.string.no_alarm), alarmState());

        battery(15, false);
        minutePasses();
        assertEquals(shown(R.string.alarm_description_battery), alarmState());

        check.destroy();
        main.findViewById(R.id.btnStopAlarm).performClick();
        minutePasses();
        assertEquals("no check once stopped", app.getString(R.string.no_alarm), alarmState());
    }

    @Test
    public void withTheAppClosedTheBatteryAlarmGoesToTheWebAndChargingEndsIt() throws Exception {
        int port = server.startHttp(0);
        prefs.edit().putBoolean("batteryAlarm", true).putString("batteryAlarm_limit", "20").putBoolean("alarmChannel_web", true)
                .putString("alarmChannel_web_url", "http://127.0.0.1:" + port + "/").commit();
        battery(10, false);
        HwgGateway.setMode(0); // the web protocol 0, as the app's last web alarm left it
        Robolectric.buildService(CheckBatteryLevel.class, new Intent("it.aldea.verticalman.serviceCheckBatteryLevel.Start"))
                .create().startCommand(0, 1);
        minutePasses();
        waitFor("the web battery alarm", () -> "1".equals(server.state("VM_Alarm_battery_VM-8")));

        battery(10, true);
        waitFor("the end of the battery alarm", () -> {
            minutePasses();
            return "0".equals(server.state("VM_Alarm_battery_VM-8"));
        });
    }

    private PersistService externalSensor() {
        prefs.edit().putBoolean("externalSensor", true).putString("externalSensorDevice", "MetaWear\nC4:7C:8D:6A:11:22")
                .putString("maxGrade", "45").putString("warningTimer", "0").commit();
        openMainScreen();
        return run(PersistService.class).get();
    }

    private static void tilt(PersistService sensor, float x) {
        sensor.accelerometer.acceleration().send(new Acceleration(x, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theBoardsPostureMovesTheProgressAndLyingDownRaisesTheManDownAlarm() {
        PersistService sensor = externalSensor();
        assertTrue(((VerticalManApp) app).isExternalSensorActive());
        assertTrue(ConfigHelper.isPersistServiceRunning(app));

        tilt(sensor, 1.0f);
        assertEquals("89°", ((TextView) main.findViewById(R.id.tvPosture)).getText().toString());
        assertEquals(app.getString(R.string.no_alarm), alarmState());

        tilt(sensor, 0.1f);
        assertEquals(shown(R.string.alarm_description_posture), alarmState());

        tilt(sensor, 0.95f);
        assertEquals("standing up resets it", app.getString(R.string.no_alarm), alarmState());

        sensor.onDestroy();
        assertFalse(ConfigHelper.isPersistServiceRunning(app));
    }

    @Test
    public void noMotionRaisesTheImmobilityAlarmAndMovementStopsIt() {
        prefs.edit().putBoolean("immobilityAlarm", true).putBoolean("immobilityAlarmStopWithMovement", true).commit();
        PersistService sensor = externalSensor();
        tilt(sensor, 1.0f);

        sensor.accelerometer.noMotion().send(null);
        assertEquals(shown(R.string.alarm_description_motion), alarmState());

        tilt(sensor, 0.9f);
        assertEquals(app.getString(R.string.no_alarm), alarmState());
    }

    @Test
    public void theBoardsLowBatteryRaisesItsAlarmAndChargingResetsIt() {
        prefs.edit().putString("extBatteryAlarm_limit", "20").commit();
        PersistService sensor = externalSensor();
        sensor.metaWearBoard.batteryLevel = 15;
        sensor.lastMinuteJob = "a minute ago";
        tilt(sensor, 1.0f);
        assertEquals(shown(R.string.alarm_description_extBattery), alarmState());

        sensor.metaWearBoard.chargeStatus().send((byte) 1);
        assertEquals(app.getString(R.string.no_alarm), alarmState());
    }

    @Test
    public void alarmsHeldBackBySettingsRaiseNothing() {
        PersistService sensor = externalSensor();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("it.aldea.verticalman.INTENT_DISABLE_ALARMS").putExtra("disableAlarms", true));
        ShadowLooper.idleMainLooper();
        tilt(sensor, 0.1f);
        assertEquals(app.getString(R.string.no_alarm), alarmState());
    }

    @Test
    public void theChosenGasDetectorConnectsAndItsGasAlarmIsRaisedWithItsDetails() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        GasBleService detector = Robolectric.buildService(GasBleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GasBleService.class),
                new ComponentName(app, GasBleService.class), detector.onBind(null));
        PersistService sensor = externalSensor();

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("deviceAddress", GAS));
        settings.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(GAS, prefs.getString("gas_device", ""));
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(GAS)).getBluetoothGatts().get(0);

        BluetoothGattService service = new BluetoothGattService(UUID.fromString("5699d362-0c53-11e7-93ae-92361f002671"), 0);
        BluetoothGattCharacteristic commands = new BluetoothGattCharacteristic(UUID.fromString("5699d773-0c53-11e7-93ae-92361f002671"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(commands);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.device_connected), ((TextView) main.findViewById(R.id.tvMessage)).getText().toString());
        assertTrue(detector.isConnected());

        app.sendBroadcast(new Intent("it.aldea.verticalman.service.ACTION_COMMAND").putExtra("cmdId", 1));
        ShadowLooper.idleMainLooper();
        assertArrayEquals((byte[]) new CommandBuilder(app).createDataCheck("GJ", "R", null, true).get(0), shadowOf(gatt).getLatestWrittenBytes());

        commands.setValue("0000,1,0010000000,3.7,80,0.0,12.5,0.0,0.0,0.0\u0004");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, commands);
        assertEquals(shown(R.string.alarm_description_gas), alarmState());
        assertTrue(VerticalManActivity.alarmTypes[7].getDetails().contains("12.5"));
    }

    @Test
    public void aHeartRateOutsideItsRangeRaisesTheHeartRateAlarm() {
        prefs.edit().putBoolean("heartRateAlarm", true).commit();
        PersistService sensor = externalSensor();
        HeartBleService heart = Robolectric.buildService(HeartBleService.class).create().get();

        heart.broadcastCommand(20, "72");
        assertEquals(app.getString(R.string.no_alarm), alarmState());
        // a measurement read from the sensor: flags 0 say 72 bpm is one byte, whatever the properties
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(BaseBleService.HEART_RATE_UUID,
                BluetoothGattCharacteristic.PROPERTY_BROADCAST | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        measurement.setValue(new byte[] {0, 72, 1});
        heart.gattCallback.onCharacteristicRead(null, measurement, BluetoothGatt.GATT_SUCCESS);
        assertEquals(app.getString(R.string.no_alarm), alarmState());
        heart.broadcastCommand(20, "195");
        assertEquals(shown(R.string.alarm_description_heartRate), alarmState());
    }

    @Test
    public void noTouchForTheConfiguredTimeRaisesTheImmobilityAlarm() {
        prefs.edit().putBoolean("inactivity", true).putString("inactivityTime", "1").commit();
        openMainScreen();
        ServiceController<InactivityService> inactivity = run(InactivityService.class);
        ShadowWindowManagerImpl windows = Shadow.extract(inactivity.get().getSystemService(WindowManager.class));
        View overlay = windows.getViews().get(windows.getViews().size() - 1);

        ((VerticalManApp) app).setLastEventTime(System.currentTimeMillis() - 120000);
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue("a touch is recorded", System.currentTimeMillis() - ConfigHelper.getAppTimestamp(app) < 5000);
        minutePasses();
        assertEquals(app.getString(R.string.no_alarm), alarmState());

        ((VerticalManApp) app).setLastEventTime(System.currentTimeMillis() - 61000);
        minutePasses();
        assertEquals(shown(R.string.alarm_description_motion), alarmState());

        inactivity.destroy();
        assertFalse("the overlay goes with the service", windows.getViews().contains(overlay));
    }
}
