package it.aldea.verticalman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

/** What a test sets on the device as its user would. */
public final class Devices {
    private Devices() {
    }

    /** The all-files access that the user grants the app in the settings. */
    public static void prepare(Context context) {
        shadowOf((Application) context.getApplicationContext())
                .grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
    }
}
