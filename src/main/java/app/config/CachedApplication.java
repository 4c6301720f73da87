/*
 * Application base that records when the process started, keeps named boolean flags in memory, and
 * reads string and boolean values from the app's shared preferences file. Flag state lives only in
 * this object, so it is lost when the process ends, while preference reads always go through
 * getPrefs.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import java.util.Date;
import java.util.HashMap;

abstract public class CachedApplication extends MultiDexApplication {
    /**
     * Milliseconds since the epoch; set in the constructor, then overwritten in onCreate.
     */
    protected long startTime = 0L;
    /**
     * A name absent from this map counts as false, so clearing and never setting a flag read the
     * same.
     */
    protected HashMap<String, Boolean> flags = new HashMap<>();

    public CachedApplication() {
        this.startTime = new Date().getTime();
    }

    public void setFlag(String name) {
        this.flags.put(name, true);
    }

    protected String createTag(boolean fullName) {
        return AppLicenseManager.getVersionName(this, fullName);
    }

    //region Preferences
    public SharedPreferences getPrefs() {
        // Opens the file named after the package plus "_preferences" in multi-process mode; each
        // preference getter calls this afresh.
        return getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    public String getPrefString(String key) {
        return getPrefString(key, "");
    }

    public String getPrefString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public boolean getPrefBoolean(String key) {
        return getPrefBoolean(key, false);
    }

    public boolean getPrefBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }
    //endregion

    //region Flags
    public boolean getFlag(String name) {
        // A null lookup means the flag was never set or was cleared, and yields false.
        Boolean flag = this.flags.get(name);
        return flag == null ? false : flag;
    }
    //endregion

    //region Flags
    public void clearFlag(String name) {
        this.flags.remove(name);
    }
    //endregion

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the constructor's timestamp so startTime reflects when onCreate ran.
        this.startTime = new Date().getTime();
    }
}
