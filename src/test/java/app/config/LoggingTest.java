/*
 * Follows log lines from AppLogger to the places they end up. Info and error lines land in the
 * app's log file, and error and alert codes land in the error table, which is read back newest
 * first. An error also shows a toast, and exportLog writes the table as a semicolon-separated CSV.
 * Logging work is run by hand with LogWork.runAll, so each assertion reads what that run wrote.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import app.error.AppException;
import app.model.ErrorEntity;
import app.storage.ErrorStore;
import app.util.FileUtils;
import it.aldea.android.service.LogWork;
import it.aldea.verticalman.Devices;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private Application app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Devices.prepare(app);
        LogWork.reset();
        AppLogger.setAppName("VerticalMan");
        AppLicenseManager.startInternal(app, "VerticalMan", 2, true);
    }

    @Test
    public void linesGoThroughLogServiceIntoTheLogFileAndErrorsIntoTheTable() throws Exception {
        AppLogger logger = new AppLogger(app, "LoggingTest");
        logger.info("hello file");
        logger.error("E004", "call failed", new java.io.IOException("refused"));
        LogWork.runAll();
        // Without the pause the error and the alert could share one second, and the newest-first
        // order asserted below would not be decided.
        Thread.sleep(1100); // the table keeps whole seconds
        logger.alert("A000", "app started");
        LogWork.runAll();

        File log = new File(Environment.getExternalStorageDirectory(), "VerticalMan/log/Acme VerticalMan.log");
        assertEquals(AppLogger.getLogFilePath(), log.getPath());
        String text = new String(FileUtils.readFileBytes(log.getPath()));
        // (?s) lets .* cross line breaks, so each pattern finds its line anywhere in the whole
        // file. The run of spaces before the level allows a padded column.
        assertTrue(text, text.matches("(?s).*LoggingTest +Info .*hello file.*"));
        assertTrue(text.matches("(?s).*LoggingTest +ERROR .*call failed.*"));

        ArrayList<ErrorEntity> recent = new ErrorStore(app).getRecentErrors(10);
        assertTrue(recent.size() >= 2);
        // newest first: the alert was logged after the error
        assertEquals("A000", recent.get(0).getErrorCode());
        assertTrue(recent.get(0).getDescriptionTech().endsWith(" app started"));
        assertEquals("E004", recent.get(1).getErrorCode());
        // The stored technical text is the message followed by the exception's own message, joined
        // by a space.
        assertTrue(recent.get(1).getDescriptionTech().endsWith(" call failed refused"));

        // The toast is posted to the main looper, so it exists only after the looper is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith(" call failed"));

        String csv = new File(Environment.getExternalStorageDirectory(), "VerticalManDiary.csv").getPath();
        ErrorReporter.exportLog(csv);
        String[] rows = new String(FileUtils.readFileBytes(csv)).split("\n");
        assertEquals("Date;Description", rows[0]);
        // Unlike getRecentErrors, the export puts the newest row last, after the header.
        assertTrue(rows[rows.length - 1].endsWith(" app started"));
    }

    @Test
    public void aCodedErrorWithoutMessageStoresItsDefaultDescription() {
        // register stores the row at once: no LogWork.runAll is needed before reading it back.
        ErrorReporter.register(app, new AppException("E002", null, null, "user"));
        ErrorEntity stored = new ErrorStore(app).getRecentErrors(1).get(0);
        assertEquals("E002", stored.getErrorCode());
        assertEquals("Generic Error, without description", stored.getDescriptionTech());
    }
}
