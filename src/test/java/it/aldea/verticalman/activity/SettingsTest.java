/*
 * Exercises the settings side of the app on Robolectric: the password gate, and the settings
 * screen's validation, menus, language change and publish prompt. It also covers the diary and its
 * CSV export, configuration export and import by file and by QR code, Bluetooth device selection,
 * area lists kept in preferences, and two custom widgets. Before each test the device setup is
 * completed, and a local-broadcast receiver records the disableAlarms flag of every
 * INTENT_DISABLE_ALARMS message in alarmsHeld. That record lets tests check that settings hold
 * alarms while open and release them on leaving. Started activities are read one at a time through
 * started(), and dialogs through ShadowAlertDialog.
 */
package it.aldea.verticalman.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.ConfigHelper;
import app.config.ErrorReporter;
import app.data.NamedValue;
import app.error.AppException;
import app.util.FileUtils;
import app.util.Gzip;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import it.aldea.android.activity.AlertActivity;
import it.aldea.android.activity.DeviceBleListActivity;
import it.aldea.android.activity.QRCodeGetConfActivity;
import it.aldea.android.activity.QRCodeShowConfActivity;
import it.aldea.android.preference.SoundPreference;
import it.aldea.android.widget.SpinnerWithTag;
import it.aldea.verticalman.DeviceCamera;
import it.aldea.verticalman.Devices;
import it.aldea.verticalman.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * One entry per INTENT_DISABLE_ALARMS broadcast, in arrival order: true while alarms are held
     * back, false when they are released; a broadcast without the extra counts as false.
     */
    private final List<Boolean> alarmsHeld = new ArrayList<>();

    @Before
    public void start() {
        Devices.completeSetup(app);
        // LocalBroadcastManager delivers on the main looper, which is why tests idle it before
        // reading alarmsHeld.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alarmsHeld.add(intent.getBooleanExtra("disableAlarms", false));
            }
        }, new IntentFilter("it.aldea.verticalman.INTENT_DISABLE_ALARMS"));
    }

    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Pops the next started activity and gives its class name, or null when none was started; each
     * call consumes one entry.
     */
    private String started() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theSettingsPasswordOpensSettingsAndBackLetsAlarmsThrough() {
        prefs.edit().putString("settingsPassword", "s3cret").commit();
        SettingsAccessActivity access = Robolectric.buildActivity(SettingsAccessActivity.class).setup().get();
        EditText password = access.findViewById(R.id.etPassword);
        TextView message = access.findViewById(R.id.tv_as_Message);

        password.setText("guess");
        access.findViewById(R.id.btnAccess).performClick();
        assertEquals("Wrong password", message.getText().toString());
        // A password built from the current day of the month, for example MASTER_PASSWORD05 on the
        // 5th, does not open settings either. The null below covers both failed tries, since
        // started() would return an activity launched by either one.
        password.setText("MASTER_PASSWORD" + new java.text.SimpleDateFormat("dd").format(new java.util.Date()));
        access.findViewById(R.id.btnAccess).performClick();
        assertNull(started());

        password.setText("s3cret");
        access.findViewById(R.id.btnAccess).performClick();
        // Only the stored password s3cret starts SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), started());

        // the main screen's messages reach it within the app
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("it.aldea.verticalman.INTENT_SEND_COMMAND")
                .putExtra("cmdId", 6).putExtra("param", "Configuration updated"));
        // The local broadcast arrives only when the main looper runs; command 6 puts its param
        // text into the access screen's message view.
        ShadowLooper.idleMainLooper();
        assertEquals("Configuration updated", message.getText().toString());

        // Back releases alarms once and finishes the screen; the list holding only false shows the
        // access screen never sent a hold.
        access.findViewById(R.id.btnBack).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(false), alarmsHeld);
        assertTrue(access.isFinishing());
    }

    @Test
    public void settingsHoldAlarmsBackValidateTheDeviceIdAndCloseThroughItsMenu() {
        // Opening settings sends one hold (true) once the looper runs; the release (false) is
        // checked only after destroy and another idle.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(true), alarmsHeld);
        EditTextPreference deviceId = (EditTextPreference) settings.findPreference("deviceId");
        // The listener refuses VM-01 and accepts VM_01, so a hyphen is rejected in the id while an
        // underscore passes.
        assertFalse(deviceId.getOnPreferenceChangeListener().onPreferenceChange(deviceId, "VM-01"));
        assertTrue(deviceId.getOnPreferenceChangeListener().onPreferenceChange(deviceId, "VM_01"));
        // the heart-rate device is kept out of sight, like the gas one
        assertNull(settings.findPreference("heart_device"));
        assertNull(settings.findPreference("gas_device"));

        // The test-config menu item opens CheckConfigResultActivity, and the back item finishes
        // the settings screen.
        shadowOf(settings).clickMenuItem(R.id.action_test_config);
        assertEquals(CheckConfigResultActivity.class.getName(), started());
        shadowOf(settings).clickMenuItem(R.id.action_back);
        assertTrue(settings.isFinishing());
        controller.destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(true, false), alarmsHeld);
    }

    @Test
    public void aNewLanguageIsStoredAndTheScreenRebuilt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference language = settings.findPreference("language");
        // The listener accepts the change; the looper is idled before the stored language is read.
        assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "it"));
        ShadowLooper.idleMainLooper();
        assertEquals("it", prefs.getString("language", null));
    }

    @Test
    public void leavingWithUnpublishedChangesAsksToPublishFirst() {
        // Web configuration is on, and the configuration date is one day after the published date,
        // so settings count as changed but unpublished.
        prefs.edit().putBoolean("web_configuration", true).putString("webPublishedDate", "01 Jan 2026 10:00:00")
                .putString("configurationDate", "02 Jan 2026 10:00:00").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Back shows a publish prompt instead of closing the screen.
        settings.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The configuration changed and is not published on the server.", shadowOf(ask).getMessage().toString());
        assertEquals("Publish", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void theDiaryListsTheErrorsAndItsExportWritesTheCsv() throws Exception {
        // The error text registered here must reappear in the CSV export after a semicolon, in the
        // Description column.
        ErrorReporter.register(app, new AppException("E004", null, "The server did not answer", "guard"));
        AlertActivity diary = Robolectric.buildActivity(AlertActivity.class).setup().get();
        TableLayout table = diary.findViewById(R.id.alert_table);
        assertTrue(table.getChildCount() >= 2);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.findPreference("prefExportDiary"));
        // The diary CSV is written to the app folder and starts with a Date;Description header
        // line.
        String csv = new String(FileUtils.readFileBytes(ConfigHelper.getAppFolder(app) + "/VerticalManDiary.csv"));
        assertTrue(csv, csv.startsWith("Date;Description\n") && csv.contains(";The server did not answer"));
    }

    @Test
    public void theHelpDeskFormOpensWithoutAReadableDownloadFolder() throws Exception {
        // A plain file named Download takes the folder's place, so the folder cannot be read, yet
        // the help-desk form must still open.
        File download = new File(android.os.Environment.getExternalStorageDirectory(), "Download");
        download.delete();
        download.createNewFile();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.findPreference("prefLogToCloud"));
        assertEquals(it.aldea.android.activity.LogToHelpDeskActivity.class.getName(), started());
        download.delete();
    }

    @Test
    public void anExportedConfigurationIsImportedBackAndAWrongOneRefused() throws Exception {
        Devices.prepare(app);
        // configuration_password pw-77 must appear in neither the CSV nor the JSON export, while
        // maxGrade does appear in the CSV.
        prefs.edit().putString("alarmChannel_sms_number", "+39111").putString("maxGrade", "50")
                .putString("configuration_password", "pw-77").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.findPreference("prefExportButton"));
        File exported = new File(ConfigHelper.getAppFolder(app), "VerticalManConfig.json");
        String csv = new String(FileUtils.readFileBytes(ConfigHelper.getAppFolder(app) + "/VerticalManConfig.csv"));
        assertTrue(csv, csv.contains("maxGrade;") && !csv.contains("pw-77"));
        assertFalse(new String(FileUtils.readFileBytes(exported.getPath())).contains("pw-77"));
        // the export offers to send the file by mail
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The started intent wraps the mail intent in EXTRA_INTENT, which must be
        // ACTION_SEND_MULTIPLE with stream URIs under the app's provider authority.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("it.aldea.verticalman.provider",
                ((android.net.Uri) mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getAuthority());

        // Both values are changed after the export, so the import must bring back +39111 and 50
        // from the file.
        prefs.edit().putString("alarmChannel_sms_number", "+39999").putString("maxGrade", "10").commit();
        click(settings.findPreference("prefImportButton"));
        assertEquals("+39111", prefs.getString("alarmChannel_sms_number", null));
        assertEquals("50", prefs.getString("maxGrade", null));

        // A hand-written file with maxGrade 20 and postureAlarm yes; after importing it, maxGrade
        // keeps 50 while postureAlarm reads as true.
        FileUtils.writeText(exported.getPath(), "{\"maxGrade\":\"20\",\"postureAlarm\":\"yes\"}");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.findPreference("prefImportButton"));
        assertEquals("50", prefs.getString("maxGrade", null));
        assertTrue(prefs.getBoolean("postureAlarm", false));
    }

    @Test
    public void theConfigurationIsShownAsAQrCodeUnlessItIsTooBig() {
        QRCodeShowConfActivity qr = Robolectric.buildActivity(QRCodeShowConfActivity.class).setup().get();
        BitmapDrawable code = (BitmapDrawable) ((ImageView) qr.findViewById(R.id.QR_CODE_IMAGE)).getDrawable();
        // With the default configuration, the QR image is a real bitmap wider than 20 pixels.
        assertTrue(code.getBitmap().getWidth() > 20);

        // 3000 letters drawn from a Random seeded with 1 give the same text on every run and
        // compress poorly, so the configuration grows past what the screen will encode and an
        // error dialog is shown.
        StringBuilder big = new StringBuilder();
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < 3000; i++)
            big.append((char) ('a' + random.nextInt(26)));
        prefs.edit().putString("smsTemplate1", big.toString()).commit();
        qr = Robolectric.buildActivity(QRCodeShowConfActivity.class).setup().get();
        assertEquals("Configuration too big for QR Code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The scanner and frame classes are shadowed and the vision package instrumented so those
     * shadows apply; detections are then fed to the activity through DeviceCamera.processor().
     */
    @Test
    @Config(shadows = {DeviceCamera.Scanner.class, DeviceCamera.Frames.class},
            instrumentedPackages = "com.google.android.gms.vision")
    public void aScannedConfigurationIsImportedAfterAskingWithoutTheDeviceIdAndLicence() throws Exception {
        prefs.edit().putString("deviceId", "VM-7").commit();
        // The scanned configuration carries a different device id and a licence, and both must be
        // left out of the import.
        JSONObject scanned = new JSONObject().put("deviceId", "VM-9").put("maxGrade", "60").put("jsonLicense", "{}")
                .put("alarmChannel_sms_number", "+39444");
        Robolectric.buildActivity(QRCodeGetConfActivity.class).setup();
        // a code that holds no configuration leaves the camera scanning
        SparseArray<Barcode> other = new SparseArray<>();
        Barcode text = new Barcode();
        text.displayValue = "not a configuration";
        other.put(0, text);
        DeviceCamera.<Barcode>processor().receiveDetections(new Detector.Detections<>(other, new Frame.Metadata(), true));
        ShadowLooper.idleMainLooper();
        SparseArray<Barcode> codes = new SparseArray<>();
        Barcode code = new Barcode();
        // The configuration code is the JSON, gzip-compressed and Base64-encoded without line
        // breaks.
        code.displayValue = android.util.Base64.encodeToString(Gzip.compress(scanned.toString()), android.util.Base64.NO_WRAP);
        codes.put(0, code);
        DeviceCamera.<Barcode>processor().receiveDetections(new Detector.Detections<>(codes, new Frame.Metadata(), true));
        ShadowLooper.idleMainLooper();
        // Until the dialog is confirmed, maxGrade must not be 60 yet.
        assertFalse("asked first", "60".equals(prefs.getString("maxGrade", "")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("60", prefs.getString("maxGrade", null));
        assertEquals("+39444", prefs.getString("alarmChannel_sms_number", null));
        assertEquals("VM-7", prefs.getString("deviceId", null));
        assertFalse(prefs.contains("jsonLicense"));
    }

    @Test
    public void aScannedDeviceIsChosenAndStoredForItsSetting() {
        // BLE is reported as supported and the adapter as enabled; the single scan callback the
        // list registered is then fed one device at RSSI -60 with an empty scan record.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceBleListActivity list = Robolectric.buildActivity(DeviceBleListActivity.class).setup().get();
        BluetoothDevice sensor = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7C:8D:6A:11:22");
        shadowOf(sensor).setName("MetaWear");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(sensor, -60, new byte[0]);
        ShadowLooper.idleMainLooper();
        ListView found = list.findViewById(R.id.ble_device_list);
        shadowOf(found).populateItems();
        // Each row shows the name and the address on two lines, and a click returns the address as
        // deviceAddress with RESULT_OK.
        assertEquals("MetaWear\nC4:7C:8D:6A:11:22", found.getAdapter().getItem(0));
        shadowOf(found).performItemClick(0);
        Intent chosen = shadowOf(list).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("C4:7C:8D:6A:11:22", chosen.getStringExtra("deviceAddress"));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Request codes 4, 5 and 6 fill externalSensorDevice, gas_device and heart_device; the
        // first keeps the name and address, the other two only the address.
        settings.onActivityResult(4, Activity.RESULT_OK, chosen);
        settings.onActivityResult(5, Activity.RESULT_OK, chosen);
        settings.onActivityResult(6, Activity.RESULT_OK, chosen);
        assertEquals("MetaWear\nC4:7C:8D:6A:11:22", prefs.getString("externalSensorDevice", null));
        assertEquals("C4:7C:8D:6A:11:22", prefs.getString("gas_device", null));
        assertEquals("C4:7C:8D:6A:11:22", prefs.getString("heart_device", null));

        // a phone without Bluetooth closes the list
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Without Bluetooth support, the list has finished itself by the time it is paused.
        assertTrue(Robolectric.buildActivity(DeviceBleListActivity.class).setup().pause().get().isFinishing());
    }

    /**
     * Opens the area list for the given preference key and fills its ListView so rows can be read
     * and clicked.
     */
    private ListView areas(String preference) {
        ListIPSAreasActivity list = Robolectric.buildActivity(ListIPSAreasActivity.class,
                new Intent(app, ListIPSAreasActivity.class).putExtra("ipsPreferences", preference)).setup().get();
        ListView view = list.findViewById(R.id.lvAreas);
        shadowOf(view).populateItems();
        return view;
    }

    /**
     * Builds the area screen from the intent the last click started, so it gets the same extras as
     * a real launch.
     */
    private IPSAreaActivity areaScreen() {
        Intent open = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(IPSAreaActivity.class, open).setup().get();
    }

    /**
     * Fills beacon id, name and id, then saves, which writes the area back into the list's
     * preference.
     */
    private static void fill(IPSAreaActivity area, String beaconId, String name, String id) {
        ((EditText) area.findViewById(R.id.etBeaconId)).setText(beaconId);
        ((EditText) area.findViewById(R.id.etName)).setText(name);
        ((EditText) area.findViewById(R.id.etId)).setText(id);
        area.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void areasAreAddedEditedAndDeleted() {
        ListView list = areas("IPS_areas");
        list.getRootView().findViewById(R.id.btnAdd).performClick();
        fill(areaScreen(), "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6-1-2", "Hall", "7");
        // An area is stored as beacon#name#id#minimum#, and a new area gets 0 as its minimum, so
        // Hall with id 7 becomes ...#Hall#7#0#.
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6-1-2#Hall#7#0#", prefs.getString("IPS_areas", null));

        list = areas("IPS_areas");
        // Rows show the name followed by the beacon id in brackets.
        assertEquals("Hall (2f234454-cf6d-4a0f-adf2-f4911ba9ffa6-1-2)", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // Saving with an empty id leaves an empty field between two separators, as in ##0#.
        fill(areaScreen(), "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6-1-2", "Lobby", "");
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6-1-2#Lobby##0#", prefs.getString("IPS_areas", null));

        // an area whose minimum came in negative is saved again as it is
        prefs.edit().putString("IPS_areas", "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6-1-2#Lobby##-70#").commit();
        shadowOf(areas("IPS_areas")).performItemClick(0);
        fill(areaScreen(), "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6-1-2", "Hall", "");
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6-1-2#Hall##-70#", prefs.getString("IPS_areas", null));

        // WiFi areas use the same screens with a MAC address as key; deleting the only one after
        // confirming leaves an empty string and an empty list.
        areas("WiFi_areas").getRootView().findViewById(R.id.btnAdd).performClick();
        fill(areaScreen(), "aa:bb:cc:dd:ee:ff", "Office", "3");
        ListView wifi = areas("WiFi_areas");
        shadowOf(wifi).performItemClick(0);
        IPSAreaActivity office = areaScreen();
        office.findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", prefs.getString("WiFi_areas", null));
        assertEquals(0, areas("WiFi_areas").getAdapter().getCount());
    }

    @Test
    public void aSpinnerKeepsItsItemsTagAndASoundPreferenceItsValue() {
        SpinnerWithTag spinner = new SpinnerWithTag(app, null);
        // The second argument selects the item tagged it, so it is the selected tag before the
        // switch to en.
        spinner.populate(Arrays.asList(new NamedValue("English", "en"), new NamedValue("Italiano", "it")), "it", R.layout.spinner_item);
        assertEquals("it", spinner.getSelectedItemTag());
        spinner.setSelectedItemFromTag("en");
        assertEquals("English", spinner.getSelectedItem().toString());

        // An empty list with a null tag gives no selection and a null tag, without an error.
        spinner.populate(new ArrayList<>(), null, R.layout.spinner_item);
        assertNull(spinner.getSelectedItem());
        assertNull(spinner.getSelectedItemTag());

        SoundPreference sound = new SoundPreference(app);
        sound.setValue("siren");
        assertEquals("siren", sound.getValue());
    }
}
