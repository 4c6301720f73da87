package it.aldea.verticalman;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's package manager: Robolectric's, with the home screen app that every phone has.
 * robolectric.properties names it, so that it is there before the app starts.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected ResolveInfo resolveActivity(Intent intent, int flags) {
        ResolveInfo info = super.resolveActivity(intent, flags);
        if (info == null && intent.hasCategory(Intent.CATEGORY_HOME)) {
            info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.android.launcher";
            info.activityInfo.name = "com.android.launcher.Launcher";
        }
        return info;
    }
}
