/*
 * Tests the storage layer under Robolectric, with a CoreDatabase made on the application before
 * each test. One test checks that the configuration row already holds the device id and the app
 * path under external storage, and that a later save is what the next load returns. The other test
 * stores a current error and an old one with a fixed timestamp, sets a seven-day retention, and
 * checks that deleteOldErrors removes only the old error.
 */
package app.storage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.os.Environment;

import app.data.Configuration2;
import app.device.DeviceIdentifier;
import app.model.ErrorEntity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private Application app;
    private CoreDatabase db;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        db = new CoreDatabase(app);
    }

    @Test
    public void theAppStartStoresTheConfigurationRow() throws Exception {
        // Nothing is saved before this load, so the row comes from the application's start.
        Configuration2 stored = new ConfigurationStore(app).loadConfiguration();
        assertEquals(DeviceIdentifier.getDeviceId2(app), stored.getDeviceId());
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/VerticalMan/",
                stored.getParameters().getString("path.app"));

        // a configuration saved again is the one loaded
        new ConfigurationStore(app).saveConfiguration(app, "VM-2", "{\"path.app\":\"/new/\"}");
        assertEquals("VM-2", new ConfigurationStore(app).loadConfiguration().getDeviceId());
    }

    @Test
    public void retentionRemovesOnlyErrorsOlderThanItsDays() {
        ErrorStore errors = new ErrorStore(app);
        java.util.Locale locale = java.util.Locale.getDefault();
        // The default locale is restored straight after this insert, so only the first error is
        // written under it; the test needs its timestamp to still count as recent.
        java.util.Locale.setDefault(new java.util.Locale("ar", "EG")); // a locale with its own digits
        errors.insertErrorMessage("E001", "today");
        java.util.Locale.setDefault(locale);
        // Together with the count of 2 below, this shows that a blank description stores no row.
        assertEquals(0, errors.insertErrorMessage("E001", " "));
        ContentValues old = new ContentValues();
        old.put("timestamp", "2020-01-01 10:00:00");
        old.put("errorCode", "E002");
        old.put("descriptionError_user", "long ago");
        old.put("descriptionError_tech", "long ago");
        old.put("user", "");
        old.put("stacktrace", "");
        // The row is written directly through the helper, because insertErrorMessage takes no
        // timestamp.
        CoreDatabase.getHelper().getWritableDatabase().insert("error", null, old);
        assertEquals(2, errors.getErrors().size());

        // Seven days back from now falls after the 2020 row and before today's row.
        CoreDatabase.setRetentionDays(7);
        // deleteOldErrors runs between open and close.
        db.open();
        db.deleteOldErrors();
        db.close();

        ArrayList<ErrorEntity> left = errors.getErrors();
        assertEquals(1, left.size());
        // The second argument of insertErrorMessage is what getDescriptionTech returns.
        assertEquals("today", left.get(0).getDescriptionTech());
    }
}
