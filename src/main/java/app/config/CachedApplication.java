package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import java.util.Date;
import java.util.HashMap;

/**
 * Base application that keeps a start timestamp and in-memory flags that last only as long as the
 * process.
 */
abstract public class CachedApplication extends MultiDexApplication {
    protected long startTime = 0L;
    protected HashMap<String, Boolean> flags = new HashMap<>();

    public CachedApplication() {
        Date date = new Date();
        this.startTime = date.getTime();
    }

    public void setFlag(String str) {
        this.flags.put(str, true);
    }

    protected String createTag(boolean z) {
        return AppLicenseManager.getVersionName(this, z);
    }

    //region Preferences
    public SharedPreferences getPrefs() {
        // Uses the default preferences file name, opened with MODE_MULTI_PROCESS so changes
        // written by other processes are seen.
        return getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    public String getString3(String str) {
        return getString2(str, "");
    }

    public String getString2(String str, String str2) {
        return getPrefs().getString(str, str2);
    }

    public boolean getBoolean3(String str) {
        return getBoolean2(str, false);
    }

    public boolean getBoolean2(String str, boolean z) {
        return getPrefs().getBoolean(str, z);
    }
    //endregion

    //region Flags
    public boolean getFlag(String str) {
        Boolean bool = this.flags.get(str);
        // A flag that was never set or was cleared reads as false.
        return bool == null ? false : bool;
    }
    //endregion

    //region Flags
    public void clearFlag(String str) {
        this.flags.remove(str);
    }
    //endregion

    @Override
    public void onCreate() {
        super.onCreate();
        // Overwrites the constructor's timestamp, so startTime ends up as the time onCreate ran.
        Date date = new Date();
        this.startTime = date.getTime();
    }
}
