package it.aldea.verticalman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;

import org.robolectric.shadows.ShadowEnvironment;

/** What every phone has and Robolectric's empty device lacks. */
public final class Devices {
    private Devices() {
    }

    /**
     * A home screen app, as a phone always has one, and the app's own package under its uid, with
     * the all-files access that the user grants it in the settings.
     */
    public static void prepare(Context context) {
        shadowOf(context.getPackageManager()).setPackagesForUid(Process.myUid(), context.getPackageName());
        shadowOf((Application) context.getApplicationContext())
                .grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        ShadowEnvironment.addExternalDir("storage");
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher";
        home.activityInfo.name = "com.android.launcher.Launcher";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }
}
