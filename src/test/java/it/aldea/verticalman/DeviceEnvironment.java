package it.aldea.verticalman;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's storage: Robolectric's, where all-files access is asked of the external storage
 * directory as on a phone (Robolectric lists no external directory to ask it of), and which holds
 * a Download folder as a phone's does. robolectric.properties names it, so that it is there
 * before the app starts.
 */
@Implements(Environment.class)
public class DeviceEnvironment extends ShadowEnvironment {
    @Implementation
    protected static boolean isExternalStorageManager() {
        return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
    }

    @Implementation
    protected static File getExternalStorageDirectory() {
        File storage = ShadowEnvironment.getExternalStorageDirectory();
        new File(storage, "Download").mkdirs();
        return storage;
    }
}
