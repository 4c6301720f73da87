/*
 * Builds and holds the app's start-up state in static fields (configuration, logger, context,
 * trace flag) and offers helpers for dialogs, license activation and cloud backup or restore of
 * the default SharedPreferences. startInternal is the entry point: it gets fresh parameters from
 * buildConfig, loads or creates the stored configuration, sets trace and log level, and prunes old
 * errors. When storage access is granted, it also writes a boot file and may pass a license file
 * to activateLicense. activateLicense, backupConfigToCloud and the restore dialog run their
 * network calls on new threads and report back through BundleTask callbacks or broadcast intents.
 * Methods that log without a null check need the logger from initLogger, which startInternal and
 * buildConfig set up.
 */
package app.config;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.Configuration2;
import app.device.AsyncBundleTask;
import app.device.BundleTask;
import app.device.DeviceIdentifier;
import app.device.DeviceUtils;
import app.device.PreferenceUtils;
import app.storage.ConfigurationStore;
import app.storage.CoreDatabase;
import app.util.DateUtils;
import app.util.FileUtils;
import app.util.Formats;
import app.util.JsonUtils;
import app.util.StringUtils;
import it.aldea.verticalman.R;

/**
 * Application-wide helpers: start-up configuration, license activation, standard
 * dialogs and configuration backup on the cloud.
 */
public abstract class AppLicenseManager {

    /**
     * Holds the last thread started by activateLicense; each call overwrites it.
     */
    private static Thread licenseThread;
    /**
     * Assigned by startInternal and read by getConfig, loadConfig and getDeviceUniqueId; getConfig
     * puts an empty placeholder here if it is still null.
     */
    private static Configuration2 config;
    /**
     * Replaced on every initLogger call; the dialog helpers, putPreference and the background
     * tasks call it without a null check.
     */
    public static AppLogger logger;
    /**
     * Set by initLogger and returned by getContext.
     */
    private static Context appContext;
    /**
     * Stays true until buildConfig first logs the collected parameters, so that dump happens once
     * per process.
     */
    private static boolean firstStart = true;
    /**
     * Set by startInternal from the restapi.trace parameter and read through isTraceEnabled.
     */
    private static boolean traceEnabled;

    /**
     * A blank language changes nothing; otherwise the JVM default locale and the base context's
     * resources both switch to the new Locale, so later getString calls resolve resources for that
     * language.
     */
    public static void setLocale(Activity context, String language) {
        if (!StringUtils.isBlank(language)) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            android.content.res.Configuration config = new android.content.res.Configuration();
            config.locale = locale;
            context.getBaseContext().getResources().updateConfiguration(config,
                    context.getBaseContext().getResources().getDisplayMetrics());
        }

    }

    /**
     * Uses the pattern day, abbreviated month, year and 24-hour time with Locale.UK, so month
     * abbreviations stay English whatever the device locale is.
     */
    public static void stampConfigurationDate(Context context) {
        PreferenceUtils.writeString(context, "configurationDate",
                new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.UK).format(new Date()));
    }

    /**
     * Called again from buildConfig, so each start replaces both the logger (tagged with the app
     * name plus "_Common") and the stored context.
     */
    public static void initLogger(Context context) {
        logger = new AppLogger(context, getAppName() + "_Common");
        logger.setContext(context);
        AppLicenseManager.appContext = context;
    }

    private static void setTraceEnabled(boolean on) {
        AppLicenseManager.traceEnabled = on;
    }

    /**
     * Same format as stampConfigurationDate, stored under webPublishedDate.
     */
    public static void stampWebPublishedDate(Context context) {
        PreferenceUtils.writeString(context, "webPublishedDate",
                new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.UK).format(new Date()));
    }

    /**
     * Standard Dialog for YES<->NO answers
     * 
     * @param activity:
     *            the activity from which the dialog is called
     * @param message:
     *            the message to show
     * @param yesFn:
     *            the request if answer is yes
     * @param noFn:
     *            the request if answer is no; without it no NO button is shown
     */
    public static void showDialog(final Activity activity, final String message, final BundleTask yesFn,
            final BundleTask noFn) {
        // Passes localized yes and no labels; whether the no button appears still depends on noFn
        // being non-null.
        showDialogWithLabels(activity, message, yesFn, noFn, activity.getString(R.string.LBUTTON_YES),
                activity.getString(R.string.LBUTTON_NO));

    }

    /**
     * The positive button is always shown, and the negative one only when noFn is non-null. The
     * dialog keeps the default cancelable setting, so back dismisses it without running either
     * task. Any exception while building or showing it is logged and swallowed, so the caller gets
     * no signal.
     */
    public static void showDialogWithLabels(final Activity activity, final String message, final BundleTask yesFn,
            final BundleTask noFn, String yesLabel, String noLabel) {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setMessage(message);

            builder.setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // With a null yesFn the button still appears and only closes the dialog.
                    if (yesFn != null)
                        yesFn.run();
                }
            });
            if (noFn != null)
                builder.setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        noFn.run();
                    }
                });

            builder.create().show();
        } catch (Exception fo) {
            logger.warn("Error ignored", fo);
        }
    }

    /**
     * Standard Dialog for YES<->NO answers
     * 
     * @param activity:
     *            the activity from which the dialog is called
     * @param message:
     *            the message to show
     * @param yesLabel:
     *            the label for yes/OK
     * @param yesFn:
     *            the request if answer is yes
     * @param noLabel:
     *            the label for no/cancel
     * @param noFn:
     *            the request if answer is no
     * @param title:
     *            the dialog title, if not blank
     */
    public static void showDialogWithTitle(final Activity activity, final String message, final String yesLabel,
            final BundleTask yesFn, final String noLabel, final BundleTask noFn, String title) {

        // Unlike showDialogWithLabels, this dialog is not cancelable, so the user must press a
        // button, and it shows a title only when one is given.
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setCancelable(false);
            builder.setMessage(message);
            if (!StringUtils.isBlank(title)) {
                builder.setTitle(title);
            }

            // A null label falls back to the localized yes or no text; an empty string is used as
            // given.
            builder.setPositiveButton(
                    (yesLabel == null ? activity.getString(R.string.LBUTTON_YES) : yesLabel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (yesFn != null)
                                yesFn.run();
                        }
                    });
            if (noFn != null)
                builder.setNegativeButton((noLabel == null ? activity.getString(R.string.LBUTTON_NO) : noLabel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                noFn.run();
                            }
                        });

            builder.create().show();
        } catch (Exception fo) {
            logger.warn("Error ignored", fo);
        }
    }

    /**
     * Not cancelable: OK stores the typed text and runs yesFn, while Cancel only closes. yesFn
     * must be non-null because OK calls it without a check. messageId and hintId are string
     * resource ids.
     */
    public static void showInputDialog(final Activity activity, final int messageId, final int hintId,
            final int inputType, final BundleTask yesFn) {
        LayoutInflater li = LayoutInflater.from(activity);
        View promptsView = li.inflate(R.layout.blindsenddialog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setView(promptsView);
        ((TextView) promptsView.findViewById(R.id.promptmessage)).setText(messageId);
        final EditText input = (EditText) promptsView.findViewById(R.id.inputtext);
        input.setHint(hintId);
        input.setInputType(inputType);
        alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // The text goes into the task's bundle under "inputText" before run, so run can
                // read it from there.
                yesFn.putString2("inputText", input.getText().toString());
                yesFn.run();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog inputDialog = alertDialogBuilder.create();
        inputDialog.show();

    }

    /**
     * starts a new activity
     * 
     * @param context
     *            from which the activity is started
     * @param c
     *            the activity class
     */
    public static void startActivity(Context context, Class<?> c) {
        // REORDER_TO_FRONT brings an existing instance of the activity forward instead of stacking
        // a new one.
        Intent intent = new Intent(context, c);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs NEW_TASK on
            // Android, for example from a service or the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Same as startInternal with the start-up summary logged.
     */
    public static void start2(Context context, String applicationName, int ownerCode)
            throws IOException, JSONException {
        startInternal(context, applicationName, ownerCode, true);
    }

    public static void startInternal(Context context, String applicationName, int ownerCode, boolean logInfo)
            throws IOException, JSONException {

        // Built with the context before initLogger and before the no-argument CoreDatabase opened
        // further down.
        new CoreDatabase(context);
        initLogger(context);

        // With no stored configuration, one is saved with the device id and freshly built
        // parameters; otherwise the stored one gets the fresh buildConfig result as its
        // parameters.
        config = new ConfigurationStore(context).loadConfiguration();
        if (config == null) {

            config = new ConfigurationStore(context).saveConfigurationJson(context,
                    DeviceIdentifier.getDeviceId2(context), buildConfig(context, applicationName));
        } else {
            config.setParameters(buildConfig(context, applicationName));
        }
        // Trace is on only when the key exists and reads as true; a value JSONObject cannot read
        // as a boolean throws JSONException out of startInternal.
        if (config.getParameters().has("restapi.trace") && config.getParameters().getBoolean("restapi.trace"))
            setTraceEnabled(true);
        else
            setTraceEnabled(false);

        // A log.level of "D" in any case gives level 1, otherwise ownerCode is used. Because
        // buildConfig sets "D" whenever debug.json exists, that file alone switches this on.
        AppLogger.initWithLevel(context, config.getParameters().has("log.level")
                && config.getParameters().getString("log.level").equalsIgnoreCase("D") ? 1 : ownerCode);

        // Boot time is now minus elapsedRealtime: for example, now at 10,000,000 ms with 3,600,000
        // ms of uptime gives a boot instant of 6,400,000, one hour earlier.
        if (logInfo) {
            logger.info(applicationName + " start DeviceUniqueId : " + config.getDeviceId() + " Display density :"
                    + DeviceUtils.getDensityBucket(context) + " res pixel :" + DeviceUtils.getScreenSizePx(context)
                    + " dp :" + DeviceUtils.getScreenSizeDp(context) + "."
                    + "Device boot at "
                    + DateUtils.formatDate(
                            (new Date()).getTime() - SystemClock.elapsedRealtime())
                    + " Free memory :"
                    + Formats.formatFileSize(Runtime.getRuntime().freeMemory())
                    + " Default Launcher: " + DeviceUtils.getHomePackage(context));
            // exec.env, log.level and restapi.trace can come from debug.json, whose keys
            // buildConfig copies into the parameters.
            if (config.getParameters().has("exec.env")) {
                logger.info("DEBUG PROPERTIES");
                logger.info("exec.env:" + config.getParameters().getString("exec.env"));
                logger.info("log.level:" + config.getParameters().optString("log.level"));
                logger.info("restapi.trace:" + config.getParameters().optBoolean("restapi.trace"));
            }
        }
        // A separate handle is opened only to prune old error records and is closed straight
        // after.
        CoreDatabase coreDatabase = new CoreDatabase();
        coreDatabase.open();
        coreDatabase.deleteOldErrors();
        coreDatabase.close();

        // Runs after the logger and configuration are ready.
        ErrorReporter.init(context);
        // Up to SDK 30 the check is WRITE_EXTERNAL_STORAGE; above 30 it is all-files access.
        // Without it, both the boot file and the license file steps are skipped.
        if (((Build.VERSION.SDK_INT <= 30 && ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                ||
                (Build.VERSION.SDK_INT > 30 && Environment.isExternalStorageManager()))) {
            // license byFile
            createStartupFile();
            // Built from the storage root and the application name: for "SampleApp" it is the root
            // followed by "/SampleApp.license.json".
            final String licenseFileName = Environment.getExternalStorageDirectory().getPath() + "/" + applicationName
                    + ".license.json";
            if (FileUtils.fileExists(licenseFileName)) {
                // The file must hold "action" and "activationCode". Only the first character of
                // action matters, and "a" selects online activation. An empty action string makes
                // substring throw.
                JSONObject licCode = new JSONObject(new String(FileUtils.readFileBytes(licenseFileName)));
                JSONObject license = getLicense(context);
                // Activation runs when the stored license lacks prog or deviceId, or when action
                // does not start with "a". For example, with a valid license "activate" does
                // nothing and leaves the file, while "update" calls activateLicense with onLine
                // false.
                if (!isLicenseValid(context, license)
                        || !licCode.getString("action").substring(0, 1).equals("a")) {
                    // For an online action, newVmDeviceId is written to the deviceId preference
                    // first, because activateLicense sends that preference as its last argument.
                    if (JsonUtils.hasKey(licCode, "newVmDeviceId")
                            && licCode.getString("action").substring(0, 1).equals("a")) {
                        PreferenceUtils.putValue(context, null, "deviceId", licCode.getString("newVmDeviceId"));

                    }
                    // activateLicense runs this callback only after the license is saved, so a
                    // failed attempt leaves the file in place to be read again at the next start.
                    activateLicense(context, licCode.getString("action").substring(0, 1).equals("a"),
                            licCode.getString("activationCode"), new BundleTask() {
                                @Override
                                public void run() {
                                    // cancella file
                                    super.run();

                                    FileUtils.deleteFile(licenseFileName);
                                }
                            });
                }

            }

        }

    }

    /**
     * Uploads every entry of the default SharedPreferences as one JSON string on a new thread,
     * passing the pin, filters, operation and whoFilter through to the API. Without a caller
     * callback, a default one is used: on an Activity it shows the backup id and finishes the
     * activity on confirmation, or shows the server's error text.
     */
    public static void backupConfigToCloud(Context context, String cloudSetPin, String[] filters, String operation,
            String whoFilter, final BundleTask callback) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // When context is not an Activity, results are delivered on the worker thread and no
        // dialog or clipboard step takes place.
        final Activity activity = (context instanceof Activity ? ((Activity) context) : null);
        final BundleTask callback2 = (callback == null ? new BundleTask() {
            public void run() {
                try {
                    super.run();
                    Bundle bnd = this.getBundle();
                    // The bundle is filled by putString2 before run, so a missing jResponse means
                    // the task was run without a response.
                    if (bnd == null || !bnd.containsKey("jResponse")) {
                        logger.error("Error returned by Backup Cloud");
                        return;
                    }
                    long ini = System.currentTimeMillis();
                    final JSONObject json = new JSONObject(bnd.getString("jResponse"));
                    logger.debug("Time to send Log to Cloud:" + DateUtils.secondsSince(ini) + "sec");
                    if (activity != null) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // responseCode 0 marks success; only then does the
                                    // confirmation task finish the activity.
                                    if (json.getInt("responseCode") == 0) {
                                        final String backupId = json.getString("backupId");
                                        // Show the backup id
                                        AppLicenseManager.showDialog(activity,
                                                activity.getString(R.string.BACKUP_SAVED, backupId), new BundleTask() {
                                                    @Override
                                                    public void run() {
                                                        super.run();
                                                        activity.finish();
                                                    }

                                                },
                                                null);
                                    } else
                                        AppLicenseManager.showDialog(activity, json.getString("responseDescription"),
                                                null, null);
                                } catch (JSONException e) {
                                    logger.error(e);
                                }

                            }

                        });
                    }
                } catch (Exception e) {
                    logger.error(e);
                }

            }

        } : callback);

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    if (logger.isDebugEnabled())
                        logger.debug("Backup Configuration on Cloud");
                    RestApiClient api = new RestApiClient("https://cloud.example/restful/");
                    // getAll is a snapshot of the preferences at upload time; JSONObject turns
                    // each value into its JSON form.
                    Map<String, ?> allEntries = sp.getAll();
                    JSONObject jsonpref = new JSONObject(allEntries);
                    final JSONObject result = api.putBackupConfig(cloudSetPin, jsonpref.toString(), filters,
                            operation, whoFilter);
                    // With an activity, the response is handled on the UI thread, because the
                    // clipboard and the default callback's dialogs need it.
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    // The id is copied to the clipboard whenever it is present,
                                    // before the response code is checked.
                                    if (result.has("backupId")) {
                                        String bid = result.getString("backupId");
                                        // Copio su clipboard id backup
                                        ClipboardManager clipboard = (ClipboardManager) context
                                                .getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("backupId", bid);
                                        clipboard.setPrimaryClip(clip);
                                        logger.info("Cloud Backup saved in " + bid);
                                    }
                                    // A response without responseCode makes getInt throw, which is
                                    // only logged, so callback2 is then not run.
                                    if (result.getInt("responseCode") != 0) {
                                        logger.error("Cloud backup in error " + result.getString("responseDescription"));
                                    }
                                    if (callback2 != null) {
                                        callback2.putString2("jResponse", result.toString());
                                        callback2.run();
                                    }
                                } catch (JSONException e) {
                                    logger.error(e);
                                }
                            }
                        });
                    else if (callback2 != null) {
                        callback2.putString2("jResponse", result.toString());
                        callback2.run();
                    }
                } catch (final Exception e) {
                    // A failure shows an error dialog only when an activity exists and no caller
                    // callback was given. A caller callback instead gets a synthetic response, and
                    // with neither present the failure is only logged.
                    logger.error(e);
                    if (activity != null && callback == null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (logger.isDebugEnabled())
                                    logger.debug("backupConfig on Cloud.Error : " + e.getMessage());
                                AppLicenseManager.showDialog(activity, "Error backup configuration :" + e.getMessage(),
                                        null, null);

                            }
                        });
                    else if (callback != null) {
                        // The caller's task learns of the failure as of any refusal, to unlock its screen.
                        try {
                            // Code -1 and the exception message follow the same response shape the
                            // server uses, so the callback can read it like a refusal.
                            callback.putString2("jResponse", new JSONObject().put("responseCode", -1)
                                    .put("responseDescription", "Error backup configuration :" + e.getMessage()).toString());
                        } catch (JSONException je) {
                            logger.error(je);
                        }
                        if (activity != null)
                            activity.runOnUiThread(callback);
                        else
                            callback.run();
                    }
                }

            }
        }).start();

    }

    // Checks that the stored preference for the key can be read with the type of the given value
    public static boolean putPreference(Context context, SharedPreferences sp, String key, Object value) {
        // Nothing is written: the typed getter throws ClassCastException when the value stored
        // under key has another type. For example, a stored "5" checked against Integer 5 fails in
        // getInt and returns false. A missing key returns the default, so it passes. Null or
        // JSONObject values are only logged and still pass. Other types, such as Double, are
        // checked as String.
        if (sp == null)
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            if (value instanceof Integer)
                sp.getInt(key, 0);
            else if (value instanceof Long)
                sp.getLong(key, 0);
            else if (value instanceof Boolean)
                sp.getBoolean(key, false);
            else if (value instanceof String)
                sp.getString(key, null);
            else if (value == null || value instanceof JSONObject) {
                logger.error("Preference value NULL key :" + key + " IGNORED");
            } else {
                sp.getString(key, null);
                logger.error("Preference value NULL key :" + key + " defined like a String");
            }
            return true;
        } catch (ClassCastException cl) {
            logger.warn("Error type for config key:" + key, cl);
            return false;
        }
    }

    /**
     * Returns false for null input. Otherwise it checks every key and keeps going after a
     * mismatch, so all wrong types are logged, and it returns false if any failed. Nothing is
     * written to the preferences here.
     */
    public static boolean importPreferences(Context context, JSONObject jImport)
            throws JSONException {
        if (jImport == null) {
            return false;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean ok = true;
        Iterator<String> keys = jImport.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object val = jImport.get(k);
            // Device-specific keys and keys starting with "acra." are skipped; because of
            // short-circuiting, putPreference runs only after every exclusion test passes.
            if (!k.equals("IMEI") && !k.equals("installationDate")
                    && !k.equals("configurationDate")
                    && !k.equals("lastAppVersion")
                    && !k.equals("lastUserInteraction")
                    && !k.equals("lastRenewalAttempt")
                    && !k.startsWith("acra.")
                    && !AppLicenseManager.putPreference(context, sp, k, val)) {
                logger.error("key:" + k + " wrong type");
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Writes a small JSON with a millisecond start time to the boot file path. Any failure,
     * including a configuration with no path.tmp, is logged and ignored.
     */
    protected static void createStartupFile() {
        String fileName = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // buildConfig empties the tmp directory before startInternal calls this, so the new
            // boot file survives until the next start.
            String json = "{ \"startDate\" : \"" + sdf.format(new Date()) + "\"}";
            fileName = getBootFilePath();
            logger.info("Creating StartUp Filename:" + fileName);
            FileUtils.writeText(fileName, json);
        } catch (Exception fnf) {
            // ignorato se non è possibile scrivere il file di avvio
            logger.warn("Ignored error when creating file " + fileName, fnf);
        }
    }

    // Returns the application version
    public static String getVersionName(Context context, boolean fullName) {
        // Gives versionName, plus " b" and versionCode when fullName is true, for example "2.1
        // b45". Any failure returns an empty string.
        String version = "";
        try {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                version = packageInfo.versionName + (fullName ? " b" + packageInfo.versionCode : "");
            } catch (PackageManager.NameNotFoundException e) {
                if (logger != null)
                    logger.error(e);
            }
        } catch (Throwable fo) {
            // ignored
        }
        return version;
    }

    public static String getAppName() {
        return "Sample App";
    }

    // Returns the Bluetooth device name
    public static String getBluetoothName(Context mContext) {
        // Returns null when there is no adapter, when BLUETOOTH_CONNECT is not granted, or on any
        // exception.
        try {
            BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
            if ((bta != null) && (ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
                return bta.getName();
            else
                return null;
        } catch (Exception e) {
            if (logger != null)
                logger.warn("Errore ignorato acquisendo il nome bluetooth", e);
            return null;
        }
    }

    /**
     * Null until a configuration has been loaded or created.
     */
    public static String getDeviceUniqueId() {
        if (config == null)
            return null;
        return config.getDeviceId();
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Tries the system setting "device_name" first, then the Bluetooth name, then "Unknown". A
     * literal "null" string counts as blank at both checks.
     */
    public static String getDeviceName(Context mContext) {

        String name = null;
        try {
            name = Settings.System.getString(mContext.getContentResolver(), "device_name");
        } catch (Exception fo) {
            // falls back to the bluetooth name
            name = getBluetoothName(mContext);
        }

        if (StringUtils.isBlank(name) || name.equals("null")) {
            name = getBluetoothName(mContext);
        }
        if (StringUtils.isBlank(name) || name.equals("null"))
            name = "Unknown";
        return name;
    }

    /**
     * A blank or absent jsonLicense gives an empty object, so isLicenseValid reports it invalid.
     * Malformed JSON surfaces as an undeclared JSONException through sneakyThrow.
     */
    public static JSONObject getLicense(Context myContext) {

        try {
            if (StringUtils.isBlank(
                    PreferenceManager.getDefaultSharedPreferences(myContext).getString("jsonLicense", ""))) {
                return new JSONObject();
            } else {
                return new JSONObject(
                        PreferenceManager.getDefaultSharedPreferences(myContext).getString("jsonLicense", ""));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * The connection text is "GSM" unless the features have WiFi_notification set to true. An
     * expiry text appears only for licenseType "L" with an expirationDate. licenseOwner and prog
     * must be present, or JSONException is thrown.
     */
    public static String describeLicense(Context mContext, JSONObject license) throws JSONException {

        String conn = "GSM";
        String expStr = mContext.getString(R.string.LICENSE_NO_EXPIRATION);
        try {
            JSONObject rFeatures = null;
            // features holds JSON as a string rather than a nested object, so it is parsed
            // separately. Parse errors are logged and leave "GSM".
            if (license.has("features") && JsonUtils.isJson(license.getString("features")))
                rFeatures = new JSONObject(license.getString("features"));
            if (rFeatures != null) {

                if (rFeatures.has("WiFi_notification")) {
                    if (rFeatures.getBoolean("WiFi_notification")) {

                        conn = "WiFi";
                    }
                }
            }
        } catch (Exception fo) {
            logger.error(fo);
        }
        if (license.has("licenseType") && license.getString("licenseType").equalsIgnoreCase("L")
                && license.has("expirationDate"))
            expStr = mContext.getString(R.string.LICENSE_EXPIRES_ON,
                    Formats.reformatDate(license.getString("expirationDate")));
        return mContext.getString(R.string.LICENSE_DESCRIPTION, conn, expStr) + " " + license.getString("licenseOwner")
                + " (id:" + license.getString("prog") + ")";
    }

    /**
     * @return the config
     */
    public static JSONObject getConfig() {
        // Creates a placeholder with id "1" and empty parameters when nothing is loaded. Because
        // loadConfig starts only while config is null, after this placeholder exists loadConfig
        // returns the empty parameters without starting.
        if (config == null)
            try {
                config = new Configuration2("1", "{}", System.currentTimeMillis());
            } catch (JSONException e) {
                if (logger != null)
                    logger.error(e);
                else
                    e.printStackTrace();
            }
        return config.getParameters();
    }

    /**
     * Starts with the fixed name "SampleApp" and owner code 0 only when no configuration is held
     * yet.
     */
    public static JSONObject loadConfig(Context context) throws IOException, JSONException {
        if (config == null) {
            start2(context, "SampleApp", 0);
        }
        return config.getParameters();
    }

    public static String getBootFilePath() throws JSONException {
        // path.tmp ends with a slash, so the file name is appended directly. A configuration
        // without path.tmp makes getString throw JSONException.
        return getConfig().getString("path.tmp") + "boot.json";
    }

    /**
     * Creates a notification channel (for Android 8+) only if it doesn't already
     * exist
     * 
     * @param channel_id the ID to assign to the new notification channel
     * @param name       the name to assign to the new notification channel
     */
    public static void createNotificationChannel(Context context, String channel_id, String name) {
        // Channels exist only from Android 8. One is created with high importance, blue light and
        // private lock-screen visibility only if the id is absent; an existing channel is left as
        // it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence id = name;
            if (notificationManager.getNotificationChannel(channel_id) == null) { // null if not existing channel
                NotificationChannel mChannel = new NotificationChannel(channel_id, id, NotificationManager.IMPORTANCE_HIGH);
                // Configure the notification channel
                mChannel.setLightColor(Color.BLUE);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Builds a fresh parameter object on each call. It creates the app, tmp and log folders,
     * empties tmp, adds device details, and, when storage access allows, merges debug.json.
     * startInternal uses the result to replace the stored parameters.
     */
    public static JSONObject buildConfig(Context context, String appName) throws JSONException {
        JSONObject properties = new JSONObject();
        initLogger(context);
        // For "SampleApp" this gives the root followed by "/SampleApp/", "/SampleApp/tmp/" and
        // "/SampleApp/log/"; the trailing slash lets file names be appended directly.
        properties.put("path.app", Environment.getExternalStorageDirectory().getPath() + "/" + appName + "/");
        properties.put("path.tmp", Environment.getExternalStorageDirectory().getPath() + "/" + appName + "/tmp/");
        properties.put("path.log", Environment.getExternalStorageDirectory().getPath() + "/" + appName + "/log/");

        String[] appDirectories = //
                { properties.getString("path.app"), properties.getString("path.tmp"),
                        properties.getString("path.log") };

        for (int i = 0; i < appDirectories.length; i++) {
            // Create directories that do not exist
            File mDir = new File(appDirectories[i]);
            if (!mDir.exists()) {
                // A folder that cannot be created is only logged; later writes into it are left to
                // fail on their own.
                if (!mDir.mkdirs()) {
                    if (logger != null)
                        logger.warn("W003", "Directory not created " + appDirectories[i]);
                }
            }
        }

        try {
            // tmp is emptied on every build, so files there last only until the next start.
            FileUtils.deleteDirectoryContents(properties.getString("path.tmp"));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        properties.put("system.manufacturer", Build.MANUFACTURER);
        properties.put("system.brand", Build.BRAND);
        properties.put("system.model", Build.MODEL);
        properties.put("system.sdk", Integer.toString(Build.VERSION.SDK_INT));
        properties.put("system.build", Build.DISPLAY);
        // SECURITY_PATCH exists from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                properties.put("system.securityPatch", Build.VERSION.SECURITY_PATCH);
            } catch (Throwable e) {
            }
        }
        properties.put("system.totalmemory",
                Formats.formatFileSize(Runtime.getRuntime().totalMemory()));
        properties.put("system.os.version", "Android " + android.os.Build.VERSION.RELEASE);
        properties.put("system.cpu", Build.CPU_ABI);
        properties.put("device_name", AppLicenseManager.getDeviceName(context));
        properties.put("surelock.installed", DeviceUtils.isSureLockInstalled(context));

        if (firstStart) {
            logger.info((firstStart ? "First Start " : "") + "Parameters:" + properties);
            firstStart = false;
        }

        // Only up to SDK 30, a missing WRITE_EXTERNAL_STORAGE returns the parameters without
        // debug.json; above 30 the file is looked for regardless.
        if (Build.VERSION.SDK_INT <= 30 && ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return properties;

        }
        File debugFile = new File(properties.getString("path.app") + "debug.json");

        // The file's presence alone forces log.level "D". Its keys override the built parameters,
        // except a non-blank sharedPreferences value, which holds a JSON string imported into the
        // preferences instead. If parsing fails partway, keys applied before the error stay and
        // the rest are dropped.
        if (debugFile.exists()) {
            logger.info("Found debug.json");
            properties.put("log.level", "D");
            try {
                String jsonDebug = new String(
                        FileUtils.readTextFile(properties.getString("path.app") + "debug.json", "UTF8"));
                logger.info("debug.json : " + jsonDebug);
                JSONObject debugProperties = new JSONObject(jsonDebug);
                Iterator<String> keys = debugProperties.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equalsIgnoreCase("sharedPreferences")
                            && !StringUtils.isBlank(debugProperties.getString("sharedPreferences"))) {
                        PreferenceUtils.importJsonObject(context,
                                new JSONObject(debugProperties.getString("sharedPreferences")), false);
                    } else
                        properties.put(key, debugProperties.get(key));
                }
                logger.info("debug.json acquired");
            } catch (Exception fo) {
                logger.warn("Error acquiring debug.json", fo);
            }
        }

        return properties;
    }

    public static boolean isEmulator() throws JSONException {
        // Compares the lower-cased model prefix; it throws JSONException on the placeholder
        // configuration, which has no system.model.
        return getConfig().getString("system.model").toLowerCase().startsWith("google_sdk");
    }

    public static boolean isTraceEnabled() {
        return traceEnabled;
    }

    /**
     * Only checks that prog and deviceId are present; their values and any expiration date are not
     * checked.
     */
    public static boolean isLicenseValid(Context context, JSONObject json) {

        return json.has("prog") && json.has("deviceId");
    }

    /**
     * Runs on a new thread. onLine true sends mode 1 with this device's id and broadcasts the
     * result; false sends mode 2 with the deviceId stored in the current license. Either way the
     * license string is saved to jsonLicense and callBack runs on the worker thread. On failure a
     * broadcast with responseCode 1 is sent and callBack is not run.
     */
    public static void activateLicense(final Context context, final boolean onLine, final String activationCode,
            final BundleTask callBack) {
        licenseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String license;
                try {
                    boolean hasImportedBaseConfig = false;

                    JSONObject jLicense = getLicense(context);
                    String deviceId = DeviceIdentifier.getDeviceId2(context);

                    // A blank id ends the attempt in the failure branch below, with a failure
                    // broadcast.
                    if (StringUtils.isBlank(deviceId))
                        throw (new Exception("deviceId not generated"));
                    PackageInfo pInfo = null;
                    try {
                        // If the lookup fails, pInfo stays null and reading versionCode below
                        // throws, which also ends in the failure branch.
                        pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                                PackageManager.GET_SIGNATURES);
                    } catch (PackageManager.NameNotFoundException e) {
                        if (logger != null)
                            logger.error(e);
                    }
                    if (onLine) {
                        RestApiClient api = new RestApiClient("https://www.vendor.example/license");
                        JSONObject result = api.changeLicenseActivation(//
                                1,
                                PreferenceManager.getDefaultSharedPreferences(context).getString("language", "en"), //
                                activationCode, //
                                deviceId, //
                                jLicense, //
                                pInfo.versionCode, PreferenceManager.getDefaultSharedPreferences(context)
                                        .getString("deviceId", ""));

                        // The license
                        license = result.getString("license");

                        logger.alert("A000", context.getString(R.string.LICENSE_ACTIVATED));
                        // checks that the license is valid JSON
                        new JSONObject(license);
                        // A non-blank baseConfig is imported into the preferences, and the
                        // broadcast reports that through importedBaseConfig.
                        if (result.has("baseConfig") && !StringUtils.isBlank(result.getString("baseConfig"))) {
                            PreferenceUtils.importJson(context, result.getString("baseConfig"), false);
                            hasImportedBaseConfig = true;
                        }
                        Intent intent = new Intent("it.aldea.android.INTENT_LICENSE_ACTIVATED");
                        // The new id replaces the deviceId preference and is also sent with the
                        // broadcast.
                        if (result.has("newVmDeviceId")) {
                            PreferenceUtils.putValue(context, null, "deviceId",
                                    result.getString("newVmDeviceId"));
                            intent.putExtra("newVmDeviceId", result.getString("newVmDeviceId"));
                        }
                        intent.putExtra("license", license);
               
                        intent.putExtra("appName", RestApiClient.getApplicationName());
                        intent.putExtra("importedBaseConfig", hasImportedBaseConfig);
                        intent.putExtra("responseCode", 0);
                        context.sendBroadcast(intent);
                    } else {
                        // getString throws when the stored license lacks deviceId. On success this
                        // branch sends no broadcast; only the alert is logged.
                        String deviceIdLicense = AppLicenseManager.getLicense(context).getString("deviceId");

                        RestApiClient api = new RestApiClient("https://www.vendor.example/license");
                        JSONObject result = api.changeLicenseActivation(//
                                2,
                                PreferenceManager.getDefaultSharedPreferences(context).getString("language", "en"), //
                                activationCode, //
                                deviceIdLicense, //
                                jLicense, //
                                pInfo.versionCode, PreferenceManager.getDefaultSharedPreferences(context)
                                        .getString("deviceId", ""));

                        // The license
                        license = result.getString("license");

                        logger.alert("A000", context.getString(R.string.LICENSE_UPDATED));
                    }
                    // Save the license

                    PreferenceUtils.writeString(context, "jsonLicense", license);
                    // Runs after the license is saved and still on the worker thread, so a
                    // callback that touches views must post to the UI thread.
                    if (callBack != null)
                        callBack.run();
                } catch (final Throwable e) {
                    logger.error("E000", "Error : getting license via Web", e);
                    // Receivers tell failure from success by responseCode 1 versus 0, with the
                    // exception message as the description.
                    Intent intent = new Intent("it.aldea.android.INTENT_LICENSE_ACTIVATED");
                    intent.putExtra("responseCode", 1);
                    intent.putExtra("responseDescription", e.getMessage());

                    context.sendBroadcast(intent);
                }

            }
        });
        licenseThread.start();
    }

    /**
     * Throws JSONException when the configuration has no path.tmp.
     */
    public static void deleteBootFile() throws JSONException {
        FileUtils.deleteFile(getBootFilePath());
    }

    /**
     * Asks for a numeric backup id; blank input just closes the dialog. The fetch runs on a new
     * thread, and every outcome reaches callback through an AsyncBundleTask, so callback must be
     * non-null.
     */
    public static void showRestoreDialog(final Context activity, final BundleTask callback, final String granToken) {
        LayoutInflater li = LayoutInflater.from(activity);
        View promptsView = li.inflate(R.layout.inputdialog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setView(promptsView);
        ((TextView) promptsView.findViewById(R.id.message)).setText("Backup Id");
        final EditText input = (EditText) promptsView.findViewById(R.id.inputText);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        alertDialogBuilder.setTitle("Restore Configuration From Cloud").setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            if (StringUtils.isBlank(input.getText().toString())) {
                                dialog.cancel();
                                return;
                            }

                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        String decoded;
                                        if (logger.isDebugEnabled())
                                            logger.debug("Restore Configuration from Cloud");
                                        RestApiClient api = new RestApiClient("https://cloud.example/restful/");
                                        JSONObject result = api.getBackupConfig(input.getText().toString(), granToken);
                                        // A non-blank config is base64 text holding the
                                        // preferences JSON. It is imported, the configuration date
                                        // is stamped, and the callback gets a message plus action
                                        // "finish".
                                        if (result.has("config") && !StringUtils.isBlank(result.getString("config"))) {
                                            decoded = new String(
                                                    Base64.decode(result.getString("config"), Base64.DEFAULT));
                                            JSONObject jConfig = new JSONObject(decoded);
                                            // deviceId is dropped so the restore keeps this
                                            // device's own id; remove returns null when the key
                                            // was absent, which only logs a warning.
                                            if (jConfig.remove("deviceId") == null)
                                                logger.warn("deviceId not removed from server configuration");
                                            PreferenceUtils.importJsonObject(activity, jConfig, false);
                                            AppLicenseManager.stampConfigurationDate(activity);
                                            logger.info("I008", "Configuration updated from Cloud", null);
                                            callback.putString2("message", "Configuration updated from Cloud");
                                            callback.putString2("action", "finish");
                                            new AsyncBundleTask(callback).execute();
                                        }
                                        // Checked after the config block, so a result with config
                                        // and a non-zero code notifies twice. The second message
                                        // replaces the first, but action "finish" stays in the
                                        // bundle.
                                        if (result.getInt("responseCode") != 0) {
                                            callback.putString2("message", result.getString("responseDescription"));
                                            new AsyncBundleTask(callback).execute();
                                        }

                                    } catch (Exception e) {
                                        // A missing responseCode also lands here, possibly after
                                        // the success notification was already sent.
                                        logger.error(e);
                                        callback.putString2("message", "Error restore configuration :" + e.getMessage());
                                        new AsyncBundleTask(callback).execute();
                                    }
                                }

                            }).start();
                        } catch (Exception fo) {
                            // Covers failures before the thread starts, such as reading the input.
                            logger.error(fo);
                            callback.putString2("message", "Error restore configuration :" + fo.getMessage());
                            new AsyncBundleTask(callback).execute();
                        }
                    }
                }).setNegativeButton(activity.getString(R.string.LBUTTON_NO), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    // Rethrows any throwable as it is, without wrapping or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Casting to the type parameter is unchecked and erased, so a checked exception is thrown
        // without being declared; the return type lets callers write "throw sneakyThrow(e)" to end
        // a method.
        throw (T) thrown;
    }

}
