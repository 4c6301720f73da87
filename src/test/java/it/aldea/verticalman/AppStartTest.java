/*
 * Tests VerticalManApp's start, its torch flashing and its crash reporting under Robolectric. The
 * first test reads the defaults and client settings that the start leaves behind. It then writes a
 * WiFi-area preference and a debug file, runs onCreate again, and checks that the install date is
 * kept and that areas are matched without regard to case. The flashing test registers a camera
 * with a flash, polls until the torch lights, then stops and checks that it stays dark. The crash
 * test hands an exception to ACRA and polls the Download folder for the report.
 */
package it.aldea.verticalman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import app.config.RestApiClient;
import app.util.FileUtils;

import java.io.File;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Robolectric creates the application and runs its onCreate before each test, so these
     * preferences already hold what the start wrote.
     */
    private final VerticalManApp app = (VerticalManApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void theStartLoadsDefaultsStoresLanguageAndInstallDateOnceAndConfiguresTheClient() throws Exception {
        assertEquals("45", prefs.getString("maxGrade", null));
        assertTrue(prefs.getBoolean("postureAlarm", false));
        assertEquals("25", prefs.getString("mail.out.serverport", null));
        assertEquals("en", prefs.getString("language", null));
        String installed = prefs.getString("installationDate", null);
        assertNotNull(installed);
        assertEquals(5000, RestApiClient.getReadTimeout());
        assertEquals("VerticalMan v.1.0 b1", RestApiClient.getApplicationName());

        // Records are split by ';' and fields by '#' (network, name, id), and the second record
        // gives only a network.
        prefs.edit().putString("WiFi_areas", "Office-AP#Office#7;Lab-AP").commit();
        // a debug file that names its environment alone
        String debug = Environment.getExternalStorageDirectory() + "/VerticalMan/debug.json";
        FileUtils.writeBytes(debug, "{\"exec.env\":\"t\u00e9st\"}".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The read-back checks that the accented character survives the UTF-8 round trip before
        // the app reads the file.
        assertEquals("{\"exec.env\":\"t\u00e9st\"}", new String(FileUtils.readTextFile(debug, "UTF8")));
        // installationDate must come through this second onCreate unchanged, which shows it is
        // written only once.
        app.onCreate(); // the next start
        new File(debug).delete();
        assertEquals(installed, prefs.getString("installationDate", null));
        // "OFFICE-AP" finds the area stored as "Office-AP".
        assertEquals("Office", app.getWifiArea("OFFICE-AP").getName());
        assertEquals("7", app.getWifiArea("office-ap").getId());
        // an area without a name is not one: the network stands for itself
        assertEquals("Lab-AP", app.getWifiArea("Lab-AP").getName());
    }

    @Test
    public void flashingSwitchesTheTorchUntilItIsStopped() throws Exception {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", camera);
        // These values make a flash come quickly enough to show up in the polling loop of about 2
        // s below.
        prefs.edit().putString("flash_min_delay", "0").putString("flash_frequency", "1").commit();

        app.startFlashing();
        boolean lit = false;
        for (int i = 0; i < 200 && !lit; i++) {
            lit = torch(cameras);
            Thread.sleep(10);
        }
        assertTrue("the torch flashes", lit);

        app.stopFlashing();
        Thread.sleep(600); // a flash under way ends
        // For about 1.5 s after the wait, every poll must find the torch off.
        for (int i = 0; i < 150; i++) {
            assertFalse("no flash after the stop", torch(cameras));
            Thread.sleep(10);
        }
    }

    /** Robolectric knows a torch's mode only once it has been switched. */
    private static boolean torch(CameraManager cameras) {
        try {
            return shadowOf(cameras).getTorchMode("0");
        } catch (NullPointerException never) {
            return false;
        }
    }

    @Test
    public void aCrashHandedToAcraEndsInTheCrashReportFile() throws Exception {
        // The report is written in the background, so the loop below polls for the file.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("sensor thread died"));
        File[] reports = null;
        // Polls up to 100 times at 50 ms intervals, about 5 s in all, and stops at the first
        // match.
        for (int i = 0; i < 100 && (reports == null || reports.length == 0); i++) {
            Thread.sleep(50);
            reports = new File(Environment.getExternalStorageDirectory(), "Download")
                    .listFiles((dir, name) -> name.startsWith("Crash_it.aldea.verticalman_"));
        }
        // Exactly one file must match the package's prefix.
        assertEquals(1, reports.length);
        assertTrue(new String(FileUtils.readFileBytes(reports[0].getPath())).contains("sensor thread died"));
    }
}
