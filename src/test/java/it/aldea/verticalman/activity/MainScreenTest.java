/*
 * Tests how the main screen starts depending on setup and on the trial or licence state, and
 * checks the About and Summary screens. There is no @Before, so each test starts from
 * Robolectric's fresh application and empty preferences unless it writes its own. openMainScreen()
 * builds and resumes VerticalManActivity, then runs posted work so start-up decisions such as
 * opening the wizard or finishing are visible. noLicenseSent() looks through every broadcast
 * recorded so far for the NO_LICENSE action.
 */
package it.aldea.verticalman.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TableLayout;
import android.widget.TextView;

import app.config.ErrorReporter;
import app.error.AppException;
import app.util.FileUtils;
import app.util.StringUtils;
import it.aldea.verticalman.Devices;
import it.aldea.verticalman.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private VerticalManActivity openMainScreen() {
        VerticalManActivity main = Robolectric.buildActivity(VerticalManActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Returns true if any broadcast recorded in this test carries the NO_LICENSE action; it reads
     * the whole history, not just the last one.
     */
    private boolean noLicenseSent() {
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().equals("it.aldea.android.NO_LICENSE"))
                return true;
        return false;
    }

    @Test
    public void aFreshInstallOpensTheMainScreenInTrialAndAnIncompleteSetupOpensTheWizard() {
        VerticalManActivity main = openMainScreen();
        assertFalse(main.isFinishing());
        assertFalse(noLicenseSent());
        assertEquals("No alarm", ((TextView) main.findViewById(R.id.tvAlarmState)).getText().toString());
        // With no setup done, the screen stays open in trial, shows no alarm and starts the
        // wizard.
        assertEquals(ConfigWizardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCompleteSetupStaysOnTheMainScreen() {
        Devices.completeSetup(app);
        VerticalManActivity main = openMainScreen();
        assertFalse(main.isFinishing());
        // A complete setup starts nothing on its own; the summary menu item then opens
        // SummaryActivity.
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(main).clickMenuItem(R.id.action_summary);
        assertEquals(SummaryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onceTheTrialHasRunOutNoLicenseIsSentAndTheAppCloses() throws Exception {
        // the first start keeps its install time in a file of its own: it is set back nine days
        File storage = Environment.getExternalStorageDirectory();
        // Lists the storage directory before the first start so the file created by that start can
        // be picked out.
        List<String> before = Arrays.asList(storage.list());
        openMainScreen();
        File kept = Arrays.stream(storage.listFiles()).filter(f -> f.isFile() && !before.contains(f.getName())).findFirst().get();
        // The kept file holds the version and a time in milliseconds joined by "-".
        String[] versionAndTime = new String(FileUtils.readFileBytes(kept.getPath())).split("-");
        // Nine days are 9 × 24 × 3600 × 1000 = 777,600,000 ms, taken off the stored time and
        // written back with the version.
        FileUtils.writeText(kept.getPath(), versionAndTime[0] + "-" + (Long.parseLong(versionAndTime[1]) - 9 * 24 * 3600 * 1000L));
        // Clears what the first start launched, so the assertions below see only what the second
        // start does.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();

        VerticalManActivity main = openMainScreen();
        assertTrue(noLicenseSent());
        assertTrue(main.isFinishing());
        assertNull("no wizard without a licence", shadowOf(app).getNextStartedActivity());
        assertNull("no service without a licence", shadowOf(app).getNextStartedService());
    }

    @Test
    public void aboutShowsTheAppAndItsLastErrorsAndTheVersionOpensTheReleaseNotes() {
        // Registers one error so the About table has a row under its header.
        ErrorReporter.register(app, new AppException("E004", null, "The server did not answer", "guard"));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("VerticalMan", ((TextView) about.findViewById(R.id.app_name_text)).getText().toString());
        TextView version = about.findViewById(R.id.app_version_text);
        assertEquals(" v.1.0 b1", version.getText().toString());
        TableLayout errors = about.findViewById(R.id.error_table);
        assertTrue(errors.getChildCount() >= 2); // the header and the error
        // No licence is installed, so the licence number field is blank.
        assertTrue(StringUtils.isBlank(((TextView) about.findViewById(R.id.license_number_text)).getText()));

        // Clicking the version opens a dialog with the release notes.
        version.performClick();
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Release notes", shadowOf(notes).getTitle().toString());
        assertTrue(shadowOf(notes).getMessage().toString().startsWith("VerticalMan 1.0"));
    }

    @Test
    public void summaryListsTheEnabledAlarmsAndChannelsWithTheirNumbers() {
        // Impact is switched off and must not appear. SMS slot 5 holds two numbers separated by
        // ";", and the phone call numbers sit in slots 1 and 4.
        prefs.edit().putBoolean("postureAlarm", true).putBoolean("batteryAlarm", true).putBoolean("impactAlarm", false)
                .putBoolean("alarmChannel_sms", true).putString("alarmChannel_sms_number", "+39111")
                .putString("alarmChannel_sms_number2", "+39222").putString("alarmChannel_sms_number5", "+39555;+39556")
                .putBoolean("alarmChannel_phoneCall", true).putString("alarmChannel_phoneCall_number", "+39333")
                .putString("alarmChannel_phoneCall_number4", "+39444").commit();
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class).setup().get();
        String alarms = ((TextView) summary.findViewById(R.id.tvAlarms)).getText().toString();
        assertEquals("*Man down (posture)\n*Low battery\n", alarms);
        String channels = ((TextView) summary.findViewById(R.id.tvNotification)).getText().toString();
        // Each number joined by ";" gets a line of its own, and a gap between slots 1 and 4 still
        // lists both; phone call comes before SMS.
        assertEquals("*Phone call\n +39333\n +39444\n*SMS\n +39111\n +39222\n +39555\n +39556\n", channels);
    }
}
