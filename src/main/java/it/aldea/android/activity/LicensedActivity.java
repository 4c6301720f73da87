/*
 * Gives screens a common base for license checks, evaluation-period tracking, user-session passing
 * and lifecycle housekeeping. The constructor fixes the activity name and logger. onCreate
 * restores the UserSession from the launching intent or the saved state, starts the optional
 * inactivity auto-close timer and registers the renewal receiver. checkLicense reads the stored
 * license JSON and decides validity. It may start a dialog-driven or silent renewal, turns off
 * alarm channels when the license's features forbid them, and checks the app version with the
 * licensing server in the background. Receivers added through the helpers are tracked in two lists
 * so that onDestroy can unregister them, along with cancelling the timer and optionally wiping the
 * cache directory.
 */
package it.aldea.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.AsyncBundleTask;
import app.device.BundleTask;
import app.device.DeviceUtils;
import app.device.PreferenceUtils;
import app.device.SoundManager;

import app.config.AppLicenseManager;
import app.config.AppLogger;
import app.config.RestApiClient;

import app.data.UserSession;

import app.model.ErrorEntity;

import it.aldea.verticalman.R;

import app.storage.ErrorStore;

import app.util.DateUtils;
import app.util.FileUtils;
import app.util.Formats;
import app.util.JsonUtils;
import app.util.StringUtils;

import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must pass an activity name to a constructor, because the logger is built from it
 * before onCreate runs; onCreate's error handler prints a hint when a NullPointerException
 * suggests this was skipped.
 */
public abstract class LicensedActivity extends AppCompatActivity {
    /**
     * Request code passed to ActivityCompat.requestPermissions by requestMissingPermissions;
     * onRequestPermissionsResult matches it as the literal 124, so the two must change together.
     */
    protected final int permissionRequestCode = 124;
    /**
     * Static, so it is shared by every instance and replaced by whichever activity ran onCreate
     * last; its messages always act on that instance's progressDialog.
     */
    private static Handler progressHandler;
    /**
     * Progress value at or above which the handler dismisses the dialog instead of updating the
     * bar.
     */
    private static int progressDoneValue = 100;
    private ProgressDialog progressDialog;
    private String activityName = "";
    /**
     * Zero (the one-argument constructor) turns the inactivity auto-close off; any positive value
     * is seconds of inactivity before finish().
     */
    private int autoCloseSeconds;
    /**
     * Epoch milliseconds of the last recorded interaction; set when the timer starts and moved
     * forward by resetInactivityTimer, and read from the timer thread.
     */
    private long lastInteractionTime;
    private Timer autoCloseTimer;
    /**
     * Read in onDestroy; when true the whole cache directory is deleted before the activity goes
     * away.
     */
    private boolean clearCacheOnDestroy;
    private boolean progressEnabled;
    private boolean renewalEnabled;
    /**
     * Stops checkLicense from stacking a new expiry dialog while one is open or a renewal is
     * running; set true on the UI thread when the dialog is shown, reset by "Not now" or when the
     * background renewal gets any server answer.
     */
    private boolean renewalPending;
    /**
     * Receivers registered on the context, either by addReceiverWithScope or by the renewal
     * registration in onCreate; onDestroy unregisters each and then sets the list to null, so
     * adding receivers after destruction fails.
     */
    private ArrayList<BroadcastReceiver> registeredReceivers = new ArrayList<>();
    /**
     * Receivers registered with LocalBroadcastManager, kept apart because they must be
     * unregistered through that manager rather than the context.
     */
    private ArrayList<BroadcastReceiver> localReceivers = new ArrayList<>();
    protected SoundManager progressController;
    protected int progressStyle = -1;
    protected AppLogger logger;
    protected UserSession currentUser;
    /**
     * Listens for the renewal intent that the about screen's renewal button broadcasts, and runs a
     * non-silent renewal so that the server's answer is shown to the user; it is registered only
     * when renewal is enabled at onCreate time.
     */
    public BroadcastReceiver renewalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.info("RenewalLicense Handler");
            try {
                renewLicense(false);
            } catch (Exception e) {
                logger.error(e);
            }
        }
    };
    /**
     * Makes the "buy license" message appear at most once per activity instance, while the
     * NO_LICENSE broadcast is still sent on every failed check.
     */
    private boolean buyLicenseNoticeShown = false;
    /**
     * Holds only permissions that were not granted when addPendingPermission was called; it is not
     * cleared automatically after a request, only by clearPendingPermissions.
     */
    protected HashSet pendingPermissions = new HashSet();

    /**
     * Callback run by showOnceDialog after the user presses Ok.
     */
    public static interface ConfirmCallback {
        void execute();
    }

    /**
     * Same as the two-argument constructor with auto-close turned off (zero seconds).
     */
    public LicensedActivity(String activityName) {
        this(activityName, 0);
    }

    /**
     * Any failure during construction is logged, or printed when no logger exists yet, so
     * construction never throws.
     */
    public LicensedActivity(String activityName, int autoCloseSeconds) {
        try {
            setActivityName(activityName);
            AppLicenseManager.initLogger(this);
            this.autoCloseSeconds = autoCloseSeconds;
        } catch (Throwable e) {
            if (logger != null)
                logger.error("E002", "Error ", e);
            else
                e.printStackTrace();
        }
    }

    /**
     * Verifica se la licenza è nella finestra di rinnovo automatico.
     * Per la logica di rinnovo effettivo vedi {@link #renewLicense(boolean)}.
     */
    private boolean isExpiringSoon(JSONObject license)  {
        // Returns false when the license has no expirationDate, and also when parsing throws (a
        // malformed date, for example), since the catch logs the error and falls through.
        try {
            if (license.has("expirationDate")) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // The date is parsed as yyyy-MM-dd, so only that layout is accepted;
                // DateUtils.daysBetween is then given the expiry date first and the current date
                // second. For example a difference of -3 is inside the window, while -5 or 1 is
                // outside.
                Date expDate = dateFormat.parse(license.getString("expirationDate"));
                long diff = DateUtils.daysBetween(expDate, new Date());

                // Vero se la differenza in giorni è compresa tra -5 (escluso) e 0
                return diff > -5 && diff <= .0f;
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return false;
    }

    /**
     * Creates the logger lazily, so later calls do not replace an existing logger even if the
     * activity name has changed since.
     */
    private void ensureLogger() {
        if (logger == null) {
            logger = new AppLogger(this, this.activityName);
        }
    }

    /**
     * Richiede al server il rinnovo della licenza di tipo L e, se l'esito è positivo,
     * aggiorna la licenza salvata nelle preferenze.
     * Se silent è false l'esito viene mostrato all'utente.
     */
    private void renewLicense(boolean silent) throws JSONException {
        // Only licenses of type "L" that carry an expirationDate are renewed; an empty or missing
        // license or any other type does nothing.
        JSONObject jsonObject = AppLicenseManager.getLicense(this);
        if (jsonObject != null && jsonObject.length()>0) {

            if(jsonObject.has("licenseType") && jsonObject.getString("licenseType").equalsIgnoreCase("L") && jsonObject.has("expirationDate")) {
                // The license number, expiry and device id are read on the calling thread and
                // captured as finals, so the background task sends the values as they were when
                // the renewal started.
                final String prog = jsonObject.getString("prog");
                final String expDate = jsonObject.getString("expirationDate");
                final String deviceId = AppLicenseManager.getDeviceUniqueId();

                // Esegue il rinnovo in background

                new AsyncBundleTask(new BundleTask() {
                    @Override
                    public void run() {
                        try {
                            // The whole request runs inside AsyncBundleTask; any failure,
                            // including network or JSON errors, is only logged and leaves
                            // renewalPending unchanged.
                            RestApiClient apiClient = new RestApiClient("https://www.licensing.example/license");
                            JSONObject response = apiClient.getRenewal(prog, deviceId, getStringPreferenceOr("language", "it"), expDate);
                            String message;
                            // A responseCode of 0 means success: the returned expiry and type are
                            // merged into the in-memory license and the whole JSON is rewritten
                            // under the "jsonLicense" preference. Any other code shows the
                            // server's responseDescription instead.
                            if (response.getInt("responseCode")==0) {
                                if (response.has("expirationDate"))
                                    jsonObject.put("expirationDate", response.getString("expirationDate"));
                                if (response.has("licenseType"))
                                    jsonObject.put("licenseType", response.getString("licenseType"));
                                // The success message depends on the type after the merge: a
                                // license still of type "L" shows the new expiry date, while any
                                // other type gets the generic renewed text.
                                PreferenceUtils.writeString(LicensedActivity.this, "jsonLicense", jsonObject.toString());
                                if(jsonObject.getString("licenseType").equalsIgnoreCase("L"))
                                    message = getString(R.string.license_renewed_until, Formats.reformatDate(jsonObject.getString("expirationDate")));
                                else
                                    message = getString(R.string.license_renewed);
                            } else
                                message=response.getString("responseDescription");
                            // Cleared after either a success or an error answer from the server,
                            // so checkLicense may raise the expiry dialog again on a later call.
                            renewalPending = false;
                            logger.info(message);
                            if(!silent) {
                                final String text = message;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessage(text);
                                    }
                                });
                            }
                        } catch (Throwable e) {
                            logger.error(e);
                        }
                    }
                }).execute();
            }
        }
    }


    /**
     * Reports whether a renewal was already tried today and, when it was not, records today as
     * tried. Calling it therefore uses up the day's attempt, even if the caller then does not
     * renew.
     */
    private boolean isRenewalAttemptedToday() {
        String prefKey = "lastRenewalAttempt";
        // The date is stored and compared as a yyyy-MM-dd string, so any different stored day, or
        // a blank value on first use, counts as not attempted and is overwritten with today.
        String lastAttempt = getStringPreferenceOr(prefKey, "");
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayStr = dateFormat.format(new Date());

        // Se è già stato tentato oggi, esci
        if (!StringUtils.isBlank(lastAttempt) && lastAttempt.equals(todayStr))
            return true;
        else
            PreferenceUtils.putValue(this, getAppPreferences(), prefKey, dateFormat.format(new Date()));
        return false;
    }

    private boolean isLicenseValid(JSONObject jsonLicense) {
        return true;
    }

    /**
     * return false if the license is expired
     */
    private boolean isNotExpired(JSONObject jsonLicense) throws JSONException {
        // Blocca solo se la licenza è scaduta rispetto alla data corrente
        if (jsonLicense.has("expirationDate") && jsonLicense.has("licenseType")) {
            if (jsonLicense.getString("licenseType").equalsIgnoreCase("L")) {
                // Both dates are turned into eight-digit yyyyMMdd numbers by removing the dashes
                // from the stored date, so a plain numeric comparison gives calendar order.
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                String expStr = jsonLicense.getString("expirationDate").replace("-", "");
                String todayStr = dateFormat.format(new Date());

                // Strictly less than, so a license that expires today still counts as not expired;
                // a stored date that does not become a number makes parseLong throw
                // NumberFormatException, which leaves this method.
                if (Long.parseLong(expStr) < Long.parseLong(todayStr)) {
                    logger.error("The license is expired : " + jsonLicense.getString("expirationDate"));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes "versionName-millis" to the file and returns those millis, so the caller receives the
     * same start time it has just stored.
     */
    private long writeTimestampFile(String filePath) throws PackageManager.NameNotFoundException, IOException {
        long startTime = System.currentTimeMillis();
        String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        String toWrite = versionName.concat("-").concat(Long.toString(startTime));
        FileUtils.writeBytes(filePath, toWrite.getBytes());
        return startTime;
    }

    /**
     * The intent is limited to this app's own package with setPackage and carries the activity
     * name, so in-app receivers can tell which screen reported the missing license.
     */
    private Intent createNoLicenseIntent() {
        Intent intent = new Intent("it.aldea.android.NO_LICENSE");
        intent.setPackage(getPackageName());
        intent.putExtra("activityName", this.getActivityName());
        return intent;
    }

    public String getActivityName() {
        return activityName;
    }

    protected String getSupportInfo(boolean withDeviceId) {

        return AppLicenseManager.getVersionName(this, withDeviceId);
    }

    public int getProgressStyle() {
        return progressStyle;
    }

    /**
     * Returns the start of the evaluation period as epoch milliseconds. A marker file in external
     * storage is preferred, and the "installationDate" preference is used when the file cannot be
     * used.
     */
    protected long getInstallTime() {
        try {
            //First get the package info
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // The marker file name comes from the Base64 of the package name passed through
            // StringUtils.chopEnd with 1, prefixed with "/.Android-" and given the ".fs"
            // extension, in the external storage root.
            byte[] encodedBytes = Base64.encode(pinfo.packageName.getBytes(), Base64.NO_WRAP);
            String filePath= Environment.getExternalStorageDirectory().getPath()+ "/.Android-"+ StringUtils.chopEnd(new String(encodedBytes), 1)+".fs";
            if(!FileUtils.fileExists(filePath))
                return writeTimestampFile(filePath);
            else {
                byte[] encodeData = FileUtils.readFileBytes(filePath);
                if (encodeData != null) {
                    String readText = new String(encodeData);
                    // The content must split on "-" into exactly two parts, version name and
                    // millis; a version name that itself contains a dash gives more parts and
                    // lands in the preference fallback via the thrown exception.
                    String[] parts=readText.split("-");
                    if(parts.length==2) {
                        String currentVersion=(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
                        // When the app version recorded in the file differs from the installed
                        // one, the file is rewritten with the current time, so the evaluation
                        // period starts again for each new version.
                        if(parts[0].equals(currentVersion))
                            return Long.parseLong(parts[1]);
                        else
                            return writeTimestampFile(filePath);
                    }
                    else
                        throw new Exception();
                } else
                {
                    // Used when the file exists but reading it returns null.
                    String firstInstallationData=this.getStringPreference("installationDate");
                    return Long.parseLong(firstInstallationData);
                }
            }
        }catch (Exception e) {
           // Every failure above ends here; if the "installationDate" preference is blank,
           // parseLong throws and that exception leaves this method, to be caught in checkLicense.
           String firstInstallationData=this.getStringPreference("installationDate");
           return Long.parseLong(firstInstallationData);
        }
    }

    /**
     * Builds a flat list of cell values for a table: header cells first, then one group of cells
     * per recent error, with at most max errors taken from ErrorStore.
     */
    public ArrayList buildErrorRows(int max) {
        ErrorStore errorStore = new ErrorStore(this);
        Iterator<ErrorEntity> iterator = errorStore.getRecentErrors(max).iterator();
        ErrorEntity errorEntity;
        ArrayList rows = new ArrayList();

        // The number of header cells matches the cells added per error, two normally and four for
        // level-10 users, so the flat list divides evenly into rows.
        rows.add(getString(R.string.error_date_header));
        rows.add(getString(R.string.error_description_header));
        int columns=2;
        // Only users at level 10 see the error code and stack trace columns.
        if (getCurrentUser() !=null && getCurrentUser().getLevel()==10) {
            columns=4;
            rows.add("Code");
            rows.add("Stack Trace");
        }

        while (iterator.hasNext()) {
            errorEntity = iterator.next();

            rows.add(errorEntity.getFormattedDate() + " " + errorEntity.getFormattedTime());
            // Descriptions are wrapped at 40 characters in portrait and 90 in landscape, to fit
            // the screen width.
            int lineLen=40;
            if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT || columns==3)
                lineLen=90;
            rows.add(StringUtils.splitIntoLines(errorEntity.getDescriptionTech(), lineLen));

            if(columns==4) {
                rows.add(errorEntity.getErrorCode());
                rows.add(errorEntity.getStacktrace());
            }
        }
        return rows;
    }

    /**
     * Every preference helper reads this single file, named after the package with the
     * "_preferences" suffix and opened in multi-process mode.
     */
    public SharedPreferences getAppPreferences() {
        return this.getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    public String getStringPreference(String prefName) {
        return getAppPreferences().getString(prefName, "");
    }

    /**
     * Both a blank stored value and any exception while reading give orValue, so callers never
     * receive an empty string from this method.
     */
    public String getStringPreferenceOr(String prefName, String orValue) {

        String appPreference;
        try {
            appPreference = getAppPreferences().getString(prefName, "");
            if (StringUtils.isBlank(appPreference))
                return orValue;
        } catch (Exception e) {
            return orValue;
        }
       return appPreference;
    }

    public boolean getBooleanPreference(String prefName) {
        return getBooleanPreferenceOr(prefName, false);
    }

    public boolean getBooleanPreferenceOr(String prefName, boolean orValue) {
        return getAppPreferences().getBoolean(prefName, orValue);
    }

    /**
     * A value saved as a string makes getInt throw ClassCastException, and it is then read as text
     * and parsed. For example a stored "15" returns 15, while a non-numeric string makes parseInt
     * throw NumberFormatException to the caller.
     */
    public int getIntPreference(String preferenceName, int defaultOrValue) {
        SharedPreferences sp = getAppPreferences();
        int v;
        try {
            // il valore può essere salvato come stringa
            v = sp.getInt(preferenceName, defaultOrValue);
        } catch (ClassCastException castEx) {
            // The default is passed as a string, so a missing key still gives defaultOrValue after
            // parsing.
            String s = sp.getString(preferenceName, Integer.toString(defaultOrValue));
            if (s != null) {
                v = Integer.parseInt(s);
            } else {
                v = defaultOrValue;
            }
        }
        return v;
    }

    /**
     * Looks up a string resource by its name and replaces the "$%battery_level" placeholder with
     * the level reported by DeviceUtils.getBatteryInfo.
     */
    protected String getStringResource(String name) {
        String packageName = getPackageName();
        // getIdentifier gives 0 for an unknown name, and getString then throws
        // Resources.NotFoundException, so the name must match an existing string resource.
        int uiId = getResources().getIdentifier(name, "string", packageName);
        String message = getString(uiId);
        // If the battery JSON lacks "battery.level", the JSONException is logged and the message
        // keeps the placeholder text.
        if (message.contains("$%battery_level"))
            try {
                message = message.replace("$%battery_level", DeviceUtils.getBatteryInfo(this).getString("battery.level"));
            } catch (JSONException e) {
                logger.error(e);
            }

        return message;
    }

    // Not getUser(): the platform's ContextWrapper has a hidden getUser() of its own.
    protected UserSession getCurrentUser() {
        return currentUser;
    }

    /**
     * Fills an about screen, so the current layout must contain every view id used here; only
     * header_icon is checked for null. It shows name and version, website and notice links, the
     * license description, the device id, a renewal button for type-L licenses and the last ten
     * errors.
     */
    protected void setupAboutView(String appName, String appVersion, String domainName, int iconId) throws JSONException {
        ((TextView) findViewById(R.id.app_name_text)).setText(appName);
        TextView v = (TextView) findViewById(R.id.app_version_text);
        v.setText(" v." + appVersion);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReleaseNotes();
            }
        });

        v.setPaintFlags(v.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        ImageView hdr = (ImageView) findViewById(R.id.header_icon);
        if(hdr != null)
            hdr.setImageResource(iconId);
        // Users with "en" as their language get the "/en" path on the licensing site; every other
        // language, including a blank preference, gets the root.
        final String domain = "www.licensing.example" + ((getStringPreference("language").equalsIgnoreCase("en")) ? "/en" : "");
        Button close = (Button) findViewById(R.id.close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView txtAppName = (TextView) findViewById(R.id.scroll_text);

        txtAppName.setMovementMethod(new ScrollingMovementMethod());
        ImageView webUrl = (ImageView) findViewById(R.id.website_image);
        webUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DeviceUtils.openUrl(LicensedActivity.this, "https://" + domain);
            }
        });
        TextView txtWebsite = (TextView) findViewById(R.id.website_text);
        txtWebsite.setText(Html.fromHtml("<a style=\"vlink:#204580; alink:#204580\" href=\"" + "https://" + domain + "\">www.licensing.example</a> "));
        txtWebsite.setLinkTextColor(Color.parseColor("#0000FF"));
        txtWebsite.setMovementMethod(LinkMovementMethod.getInstance());

        TextView txtLicenseNumber = (TextView) findViewById(R.id.license_number_text);
        String licenseDescription = null;
        JSONObject jsonObject = AppLicenseManager.getLicense(this);
        // The license number text is filled only when AppLicenseManager accepts the license;
        // otherwise it keeps the text from the layout.
        if(AppLicenseManager.isLicenseValid(this, jsonObject)) {
            licenseDescription = AppLicenseManager.describeLicense(this, jsonObject);
            txtLicenseNumber.setText(licenseDescription);
        }

        TextView txtDeviceId = (TextView) findViewById(R.id.device_id_text);
        JSONObject jsonObject1 = AppLicenseManager.getLicense(this);
        // The license is read a second time here; the device id view is made invisible when there
        // is no license or it has no deviceId.
        if(jsonObject1 != null && jsonObject1.has("deviceId")) {
            txtDeviceId.setVisibility(View.VISIBLE);
            txtDeviceId.setText(getString(R.string.device_id_label) + ":\n" + jsonObject1.getString("deviceId"));
        } else
            txtDeviceId.setVisibility(View.INVISIBLE);

        TextView txtNoticeUrl = (TextView) findViewById(R.id.notice_url_text);
        String noticeUrl = domainName;
        // A blank domainName hides the notice link instead of showing an empty anchor.
        if(!StringUtils.isBlank(noticeUrl)) {
            txtNoticeUrl.setText(Html.fromHtml(getString(R.string.notice_url_label) + "<br>" + "<a style=\"vlink:#0000FF; alink:#0000FF;link:#0000FF;\" href=\"" + "https://" + noticeUrl + "\">" + noticeUrl + "</a> "));
            txtNoticeUrl.setLinkTextColor(Color.parseColor("#0000FF"));
            txtNoticeUrl.setMovementMethod(LinkMovementMethod.getInstance());
        } else
            txtNoticeUrl.setVisibility(View.INVISIBLE);

        // The renewal button appears only for type-L licenses, the same type renewLicense works
        // on.
        if (jsonObject.has("licenseType") && jsonObject.getString("licenseType").equalsIgnoreCase("L")) {

            Button btnRenewal = (Button) findViewById(R.id.renewal_button);

            btnRenewal.setVisibility(View.VISIBLE);
            btnRenewal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This broadcast is limited to the app package and goes to renewalReceiver,
                    // which exists only when renewal was enabled in onCreate; the about screen
                    // closes right after sending it.
                    sendBroadcast(new Intent("it.aldea.android.INTENT_RENEWAL_LICENSE").setPackage(getPackageName()));
                    finish();
                }
            });
        }

        // The table is filled from the flat cell list built by buildErrorRows.
        ArrayList rows = buildErrorRows(10);
        DeviceUtils.fillTableRows(this, (TableLayout) findViewById(R.id.error_table), rows, 2, Color.parseColor("#ff0099cc"), Color.BLACK, 12);
    }

    public boolean isProgressEnabled() {
        return progressEnabled;
    }

    /**
     * Returns true only for the first call ever and then stores false. onResume also stores false,
     * so this returns true only when it is called before the app's first onResume, for example
     * from onCreate.
     */
    protected boolean consumeFirstRun() {
        SharedPreferences prefs = getSharedPreferences("AbstractActivity", 0);
        // Stored in the "AbstractActivity" preferences file, not in the app preferences used
        // elsewhere in this class.
        boolean firstRun = prefs.getBoolean("firstRun", true);
        if (firstRun) {
            prefs.edit().putBoolean("firstRun", false).commit();
        }
        return firstRun;
    }

    public boolean isRenewalEnabled() {
        return renewalEnabled;
    }

    /**
     * Stops whatever is playing, refreshes the controller, applies the progress style and speaker
     * only when progress is enabled, and plays the raw resource once.
     */
    protected void showProgressAt(int progressRawResourceId) {
        if (progressController != null) {
            releaseProgress();
            progressController.refresh();
            if (isProgressEnabled()) {
                progressController.setState(getProgressStyle());
                progressController.setSpeakerOn();
            }
            progressController.playOnce(progressRawResourceId);
        }
    }

    /**
     * Same sequence as showProgressAt but plays the resource in a loop, which runs until
     * hideProgress or releaseProgress stops it.
     */
    protected void showProgressDelayed(int progressRawResourceId) {
        if (progressController != null) {
            releaseProgress();
            progressController.refresh();
            // Sleeps for 500 ms on the calling thread between refresh and playback, so a call from
            // the UI thread blocks it for that time.
            Formats.sleepQuietly(500);
            if (isProgressEnabled()) {
                progressController.setState(getProgressStyle());
                progressController.setSpeakerOn();
            }
            progressController.playLoop(progressRawResourceId);
        }
    }

    protected void hideProgress() {
        if (progressController != null) {
            progressController.release();
        }
    }

    /**
     * Returns true when a request was sent; the answer arrives later in
     * onRequestPermissionsResult, so a true result does not mean the permissions were granted.
     */
    protected boolean requestMissingPermissions() {
        try {
            // The raw HashSet is copied into a String array, which works because
            // addPendingPermission adds only strings.
            if (this.pendingPermissions.size() > 0) {
                String[] permissionsAsset = (String[]) pendingPermissions.toArray(new String[pendingPermissions.size()]);
                ActivityCompat.requestPermissions(this, permissionsAsset, permissionRequestCode);
                return true;
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return false;
    }

    /**
     * Only receivers registered through LocalBroadcastManager receive this, such as those added
     * with addReceiverWithScope and withLocal true.
     */
    public void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void setActivityName(String activityName) {
        this.activityName = activityName;
        ensureLogger();
    }

    public void setProgressStyle(int progressStyle) {
        this.progressStyle = progressStyle;
    }

    public void setProgressEnabled(boolean progressEnabled) {
        this.progressEnabled = progressEnabled;
    }

    public void setClearCacheOnDestroy(boolean clear) {
        this.clearCacheOnDestroy = clear;
    }

    public void setRenewalEnabled(boolean renewalEnabled) {
        this.renewalEnabled = renewalEnabled;
    }

    public void showMessage(String msg) {
        AppLicenseManager.showDialog(this, msg, null, null);
    }

    /**
     * Runs afterMessage when the dialog is confirmed, with no cancel action.
     */
    protected void showMessageThen(String msg, BundleTask afterMessage) {
        showMessageWithCallbacks(msg, afterMessage, null);
    }

    protected void showMessageWithCallbacks(String msg, BundleTask afterOK, BundleTask afterCancel) {
        AppLicenseManager.showDialog(this, msg, afterOK, afterCancel);
    }

    protected void showMessageWithLinks(String msg, BundleTask onPositive, BundleTask onNegative, String positive, String negative) {
        AppLicenseManager.showDialogWithLabels(this, msg, onPositive, onNegative, positive, negative);
    }

    protected void showTitledMessage(String msg, String title) {
        AppLicenseManager.showDialogWithTitle(this, msg, null, null, null, null, title);
    }

    protected void showTwoPartMessage(String title, String msg, BundleTask onPositive, String positive, BundleTask onNegative, String negative) {
        AppLicenseManager.showDialogWithTitle(this, title, msg, onPositive, positive, onNegative, negative);
    }

    /**
     * Loads a language-specific text asset; a blank language preference gives the name
     * "release_notes_.txt".
     */
    protected void showReleaseNotes() {
        try {
            // A missing asset throws FileNotFoundException, which is ignored so nothing is shown;
            // other IO errors are only printed.
            final InputStream is = getAssets().open("release_notes_" + getStringPreference("language") + ".txt");
            String note = new String(FileUtils.readStream(is));
            showTitledMessage(note, "Release notes");
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    protected void showToast(CharSequence text) {
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    public void startScreen(Class<?> cls, Bundle bundle) {
        startScreenWithFlags(cls, bundle, null);
    }

    /**
     * Starts the given activity and always tries to pass the current user as a JSON string under
     * the "user" extra.
     */
    public void startScreenWithFlags(Class<?> cls, Bundle bundle, Integer flags) {
        Intent intent = new Intent(this, cls);

        if (flags != null) {
            intent.addFlags(flags);
        }

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        // When the supplied bundle has no "user", the current user, or an empty string, is added.
        // When there are no extras, or the bundle already has "user", a non-null current user is
        // written over it. For example a null bundle with a null user starts the activity with no
        // "user" extra at all.
        if (intent.getExtras() != null && !intent.getExtras().containsKey("user")) {
            intent.putExtra("user", getCurrentUser() != null ? getCurrentUser().toString() : "");
        } else if (getCurrentUser() != null) {
            intent.putExtra("user", getCurrentUser().toString());
        }

        startActivity(intent);
    }

    protected void addReceiver(BroadcastReceiver receiver, String intentName) {
        addReceiverWithScope(receiver, intentName, false);
    }

    /**
     * Unlike startScreenWithFlags, "user" is put first and the bundle is copied afterwards, so a
     * "user" value in the bundle wins over the current user.
     */
    public void startScreenForResult(Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("user", getCurrentUser() != null ? getCurrentUser().toString() : "");
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        startActivityForResult(intent, requestCode);
    }

    /**
     * The locale is set before the theme, the theme before subclasses inflate views, and the
     * session is restored before anything uses getCurrentUser. Errors in these steps are logged
     * and never thrown, so a subclass's onCreate continues after a failure here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // A blank language preference falls back to the device's default language.
            final String lastlang = getStringPreference("language");

            AppLicenseManager.setLocale(this, StringUtils.isBlank(lastlang) ? Locale.getDefault().getLanguage() : lastlang);
            AppLicenseManager.initLogger(this);
            ensureLogger();
            if (logger.isDebugEnabled())
                logger.debug(activityName + " onCreate");
            // The theme name comes from "display.theme" and is resolved as a style resource; when
            // reading it fails or it is null, the app_theme style is used.
            String selectedTheme=null;
            try {
                selectedTheme = PreferenceUtils.readStringDefault("display.theme");
            }catch(Exception e){
                selectedTheme = null;
            }
            int resId= R.style.app_theme;
            if(selectedTheme!=null) {
                resId = getResources().getIdentifier(selectedTheme, "style", getPackageName());
            }
            setTheme(resId);

            // On a fresh start the session comes from the launching intent; on re-creation it
            // comes from the state saved by onSaveInstanceState. In both cases the value must be
            // JSON.
            if (savedInstanceState == null) {
                final Bundle extras = getIntent().getExtras();

                if (extras != null && !StringUtils.isBlank(extras.getString("user")) && JsonUtils.isJson(extras.getString("user"))) {
                    currentUser = new UserSession(extras.getString("user"));
                }
            } else if (savedInstanceState.getString("user") != null && JsonUtils.isJson(savedInstanceState.getString("user"))) {
                // When the value is missing or not JSON, currentUser stays null and the logger
                // gets no username.
                currentUser = new UserSession(savedInstanceState.getString("user"));
            }
            if (currentUser != null)
                this.logger.setUsername(currentUser.getUsername());
            if (autoCloseSeconds > 0) {
                lastInteractionTime = System.currentTimeMillis();
                autoCloseTimer = new Timer();
                // The first check runs after autoCloseSeconds and then every second. For 30
                // seconds with no reset, delta is about 30000 at the first tick, which is not
                // greater than 30000, so finish happens at the next tick around 31 s.
                autoCloseTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // lastInteractionTime is read from the timer thread, so
                            // resetInactivityTimer on the UI thread pushes the close time back.
                            long delta = System.currentTimeMillis() - lastInteractionTime;
                            if (delta > (autoCloseSeconds * 1000)) {
                                logger.info(getActivityName() + " auto-closed after " + (System.currentTimeMillis() - lastInteractionTime) + "ms");
                                LicensedActivity.this.finish();
                                // Cancels this task once it has finished the activity; onDestroy
                                // also cancels the Timer itself.
                                cancel();
                            }

                        } catch (Throwable e) {
                            logger.error(e);
                        }
                    }
                },
                        autoCloseSeconds * 1000, 1000);

                // Tells the user about the auto-close, with the number of seconds placed into the
                // resource text.
                Toast.makeText(this, getString(R.string.auto_close_notice, Integer.toString(autoCloseSeconds)),
                        Toast.LENGTH_SHORT).show();
            }

            // Messages use what as the progress value and an optional String in obj as the new
            // title; nothing happens while progressDialog is null.
            progressHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    if (progressDialog != null) {
                        // For example what = 40 sets the bar to 40, while 100 or more dismisses
                        // the dialog.
                        if (msg.what >= progressDoneValue)
                            progressDialog.dismiss();
                        else
                            progressDialog.setProgress(msg.what);

                        if (msg.obj != null) {
                            progressDialog.setTitle((String) msg.obj);
                        }
                    }

                }
            };

            // Renewal must be enabled before this point, because the receiver is registered only
            // here; it is not exported and is added to registeredReceivers so onDestroy can
            // unregister it.
            if (isRenewalEnabled()) {
                ContextCompat.registerReceiver(this, renewalReceiver,
                        new IntentFilter("it.aldea.android.INTENT_RENEWAL_LICENSE"), ContextCompat.RECEIVER_NOT_EXPORTED);
                registeredReceivers.add(renewalReceiver);
            }

        } catch (Throwable e) {
            if (e instanceof NullPointerException) {
                System.err.println("check if the Activity costructor(String) is created");
            }
            if (logger != null)
                logger.error("E002", "Error ", e);
            else
                e.printStackTrace();

        }
    }

    /**
     * Only id 4 gives a dialog, the progress dialog; every other id, including the three button
     * constants, gives null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        super.onCreateDialog(id);
        switch (id) {

            case Dialog.BUTTON_NEUTRAL:
                return null;

            case Dialog.BUTTON_NEGATIVE:
                break;
            case Dialog.BUTTON_POSITIVE:
                break;
            case 4:
                return progressDialog;

        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // The cache is deleted before super.onDestroy; with debug logging on, the cache contents
        // are listed before and after so a partial deletion can be seen.
        try {
            if (logger.isDebugEnabled())
                logger.debug(activityName + " onDestroy");

            if (clearCacheOnDestroy) {
                File cacheDir = this.getCacheDir();

                if (logger.isDebugEnabled()) {
                    logger.debug("Before delete - cacheDir:" + cacheDir.getAbsolutePath());
                    String[] cacheFiles = cacheDir.list();
                    if (cacheFiles != null)
                        for (String cacheFile : cacheFiles)
                            logger.debug("cacheFile:" + cacheFile);
                }

                // A failure to delete the cache is only printed, so the timer and receivers are
                // still cleaned up.
                try {
                    FileUtils.deleteDirectory(cacheDir.getAbsolutePath());
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("After deleteDir");
                    String[] cacheFiles = cacheDir.list();
                    if (cacheFiles != null)
                        for (String cacheFile : cacheFiles)
                            logger.debug("cacheFile:" + cacheFile);
                }
            }

            super.onDestroy();

            try {
                if (autoCloseTimer != null) {
                    autoCloseTimer.cancel();
                    autoCloseTimer.purge();
                    autoCloseTimer = null;
                }
            } catch (Exception e) {
            }

            // Goes through the overridden unregisterReceiver, which skips null and ignores
            // receivers that are not registered, so one failure cannot stop the loop.
            for (BroadcastReceiver receiver : registeredReceivers) {
                this.unregisterReceiver(receiver);
            }

            LocalBroadcastManager local = LocalBroadcastManager.getInstance(this);
            for (BroadcastReceiver receiver : localReceivers) {
                local.unregisterReceiver(receiver);

            }
            // The lists are set to null after use, so addReceiver or addReceiverWithScope called
            // after destruction throw NullPointerException.
            registeredReceivers = null;
            localReceivers = null;
            releaseProgress();
            closeProgressDialog();

        } catch (Throwable e) {
            if (logger != null)
                logger.error(e);
            else
                e.printStackTrace();
        }


    }

    @Override
    protected void onPause() {
        if (logger != null && logger.isDebugEnabled())
            logger.debug(activityName + " onPause");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int permissionRequestCode, String[] permissions, int[] grantResults) {

        try {
            switch (permissionRequestCode) {
                // Handles only this class's own request code; any other code goes to the
                // superclass.
                case 124: {

                    // If request is cancelled, the result arrays are empty.
                    boolean allGranted = permissions.length > 0;
                    // Each returned permission must be both in pendingPermissions and granted. For
                    // example, with two permissions requested and the second denied, the loop
                    // stops at index 1 and "denied" is shown; an empty, cancelled result is also
                    // treated as denied.
                    boolean result = false;
                    for (int i = 0; i < permissions.length; i++) {
                        result = (pendingPermissions.contains(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED);
                        if (!result) {
                            allGranted = false;
                            break;
                        }
                    }

                    // Nothing here removes entries from pendingPermissions; a later
                    // requestMissingPermissions asks for them again unless clearPendingPermissions
                    // is called.
                    if (allGranted) {
                        // permission was granted...
                        Toast.makeText(this, getString(R.string.permissions_granted), Toast.LENGTH_SHORT).show();
                        logger.info(getString(R.string.permissions_granted));
                        return;
                    }
                    Toast.makeText(this, getString(R.string.permissions_denied), Toast.LENGTH_SHORT).show();
                    logger.info(getString(R.string.permissions_denied));

                }
                break;
                default: {
                    super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);

                }
            }
        } catch (Throwable e) {
            logger.error(e);
        }
    }

    @Override
    protected void onResume() {
        try {
            if (logger != null && logger.isDebugEnabled())
                logger.debug(activityName + " onResume");
            // Marks the first run as consumed on every resume, which is why consumeFirstRun
            // returns true only before the first onResume.
            SharedPreferences prefs = getSharedPreferences("AbstractActivity", 0);
            boolean firstRun = prefs.getBoolean("firstRun", true);
            if (firstRun) {
                prefs.edit().putBoolean("firstRun", false).commit();
            }
        } catch (Throwable e) {
            if (logger != null)
                logger.error(e);
            else
                e.printStackTrace();

        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the session as a JSON string so onCreate can restore it after the activity is
        // re-created.
        super.onSaveInstanceState(savedInstanceState);
        // Save UserSession
        if ((currentUser != null))
            savedInstanceState.putString("user", currentUser.toString());

    }

    @Override
    protected void onStop() {
        if (logger != null && logger.isDebugEnabled())
            logger.debug(activityName + " onStop");
        super.onStop();
    }

    /**
     * Local receivers go through LocalBroadcastManager and receive only sendLocalBroadcast
     * intents; the others are registered on the context. Both are recorded so onDestroy can remove
     * them.
     */
    protected void addReceiverWithScope(BroadcastReceiver receiver, String intentName, boolean withLocal) {
        if (!withLocal) {
            registerReceiver(receiver, new IntentFilter(intentName));
            registeredReceivers.add(receiver);
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(intentName));
            localReceivers.add(receiver);
        }
    }

    protected void releaseProgress() {
        if (progressController != null)
            progressController.stopAll();
    }

    /**
     * Records only permissions not granted yet, so requestMissingPermissions asks for nothing that
     * is already granted.
     */
    protected void addPendingPermission(String permName) {

        // Adding the same name twice has no effect, because pendingPermissions is a set.
        if (ContextCompat.checkSelfPermission(this, permName) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(permName);
        }
    }

    /**
     * Shows the text resource in a dialog with a "don't show again" checkbox unless the boolean
     * preference prefKey is already true.
     */
    public void showOnceDialog(final int resourceId, final String prefKey, final ConfirmCallback confirmCallback) {
        if (!getBooleanPreference(prefKey)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.dont_show_again_dialog, null);
            final CheckBox dontShowAgain = (CheckBox) dialogView.findViewById(R.id.dont_show_again);
            final TextView message = (TextView) dialogView.findViewById(R.id.dialog_message);

            builder.setView(dialogView);
            builder.setTitle(getString(R.string.notice_title));

            message.setText(getString(resourceId));
            final LicensedActivity activity = this;

            builder.setPositiveButton("Ok", new Dialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    // The checkbox state is saved on every Ok press, so leaving it unchecked
                    // writes false and the dialog will appear again next time.
                    PreferenceUtils.writeBoolean(activity, prefKey, dontShowAgain.isChecked());
                    if (confirmCallback != null)
                        confirmCallback.execute();
                }
            });

            builder.show();
        }
    }

    /**
     * Subclasses call this on user interaction to push back the auto-close, which compares against
     * this time.
     */
    protected void resetInactivityTimer() {
        lastInteractionTime = System.currentTimeMillis();
    }

    /**
     * Returns whether the app may be used. It checks the stored license if there is one, and the
     * seven-day evaluation period otherwise. On a valid license it may also start renewal, apply
     * the feature flags and start the server version check when verifyServerVersion is true.
     */
    protected boolean checkLicense(final boolean verifyServerVersion) throws JSONException {
        boolean valid = false;
        JSONObject jsonLicense = AppLicenseManager.getLicense(this);

        // A null or empty license object means no license is installed, and control goes to the
        // evaluation-period branch below.
        if (jsonLicense != null && jsonLicense.length() > 0) {
            // AppLicenseManager's check comes first, and the local isLicenseValid check runs only
            // on licenses that pass it.
            valid = AppLicenseManager.isLicenseValid(this, jsonLicense);
            if (valid) {
                valid = isLicenseValid(jsonLicense);
                if (!valid) {
                    final Intent intent=createNoLicenseIntent();
                    showMessageThen(getString(R.string.license_not_valid), new BundleTask() {
                        @Override
                        public void run() {
                            sendBroadcast(intent);
                        }
                    });
                    return false;
                } else {
                    // The result stays true from here on, even when the license is expired: the
                    // expiry is reported through the dialog and the NO_LICENSE broadcast, not
                    // through the return value.
                    valid=true;
                    // The expiry dialog is shown only when no dialog or renewal is already
                    // pending. Otherwise, including while a renewal is pending, the
                    // automatic-renewal branch below runs instead.
                    if(!isNotExpired(jsonLicense) && !renewalPending) { //rinnovo non automatico - chiede una conferma all'utente
                        // Legge la data di scadenza
                        String rawDate = jsonLicense.getString("expirationDate");
                        // A blank formatted date is logged, but the dialog is still shown with it.
                        final String formattedDate = Formats.reformatDate(rawDate);

                        if (StringUtils.isBlank(formattedDate))
                            logger.error("Error double parsing expirationDate " + jsonLicense.getString("expirationDate"));

                        // Dialog di Avviso
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is set on the UI thread when the dialog is actually
                                // built, so a second check before this runnable executes can still
                                // post another dialog.
                                renewalPending = true;
                                final Intent intent=createNoLicenseIntent();
                                // The NO_LICENSE broadcast is sent without the buyLicense extra,
                                // unlike the one for an invalid license at the end of this method.
                                sendBroadcast(intent);

                                AlertDialog.Builder builder = new AlertDialog.Builder(LicensedActivity.this);
                                builder.setIconAttribute(android.R.attr.alertDialogIcon);
                                builder.setMessage(getString(R.string.license_expired_on, formattedDate));

                                builder.setPositiveButton(getString(R.string.renew_now), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // "Renew now" leaves renewalPending true until the
                                            // background renewal gets a server answer.
                                            renewLicense(false);
                                        } catch (Exception e) {
                                            logger.error(e);
                                        }
                                    }
                                });

                                builder.setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // "Not now" clears the flag, so the next checkLicense call
                                        // asks again.
                                        renewalPending=false;
                                    }
                                });
                                // The dialog cannot be cancelled, so one of the two buttons must
                                // be pressed.
                                builder.setCancelable(false);
                                final AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });
                    } else { //licenza normale
                        // --- RINNOVO AUTOMATICO ---
                        if (jsonLicense.has("licenseType")&& jsonLicense.getString("licenseType").equalsIgnoreCase("L")
                                && isExpiringSoon(jsonLicense)
                                && !isRenewalAttemptedToday()) {
                            // The conditions are checked in order and isRenewalAttemptedToday
                            // comes last, so today's attempt is recorded only for type-L licenses
                            // inside the expiry window; the renewal runs silently.
                            renewLicense(true);
                        }
                    } //fine licenza normale 
                    //legge le features
                    JSONObject jsonFeatures=null;
                    // The "features" value is a JSON string that may contain escaped quotes. For
                    // example {\"WiFi_notification\":true} becomes {"WiFi_notification":true} once
                    // the backslashes are removed, and is then parsed.
                    try {
                        if(jsonLicense.getString("features").contains("\\"))
                            jsonFeatures = new JSONObject(jsonLicense.getString("features").replace("\\", ""));
                        else
                            jsonFeatures=new JSONObject(jsonLicense.getString("features"));
                    } catch (Exception e){
                        // A missing or unparsable "features" value counts as WiFi_notification
                        // being false, so the channels below are turned off.
                        jsonFeatures=new JSONObject();
                        jsonFeatures.put("WiFi_notification",false);
                    }
                    //se 0, deve disattivare Web, Email e voip.
                    if(jsonFeatures.has("WiFi_notification") && !jsonFeatures.getBoolean("WiFi_notification")) {
                        // When WiFi_notification is false, the web, email and voip alarm channel
                        // preferences are all forced to false on every check; they are never
                        // turned back on here.
                        PreferenceUtils.writeBoolean(this,"alarmChannel_web", false);
                        PreferenceUtils.writeBoolean(this,"alarmChannel_email", false);
                        PreferenceUtils.writeBoolean(this,"alarmChannel_voip", false);
                    }
                    // Licenses with "upgradeAlwaysAuthorized" skip the server version check
                    // entirely; otherwise it runs in the background so the network call stays off
                    // the UI thread.
                    if(verifyServerVersion && !jsonLicense.has("upgradeAlwaysAuthorized"))
                        new AsyncBundleTask(new BundleTask() {
                            @Override
                            public void run() {
                                try {
                                    // "lastAppVersion" holds the last version code the server
                                    // accepted, stored as a string.
                                    String lastAppVersion = getStringPreferenceOr("lastAppVersion", "");
                                    PackageInfo packageInfo=null;
                                    try {
                                        packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        if (logger != null)
                                            logger.error(e);
                                    }

                                    int ver = packageInfo.versionCode;

                                    // The first run with no stored version only records the
                                    // current code and skips the server. After that the server is
                                    // asked only when the installed code is greater than the
                                    // stored one, so upgrades are checked but reinstalls of the
                                    // same version are not.
                                    if(StringUtils.isBlank(lastAppVersion)) {
                                        PreferenceUtils.putValue(LicensedActivity.this, LicensedActivity.this.getAppPreferences(), "lastAppVersion",
                                                Integer.toString(ver));
                                        return;
                                    } else if (ver <= Integer.parseInt(lastAppVersion))
                                        return;
                                    if(logger.isDebugEnabled())
                                        logger.debug("Installata nuova Versione");
                                    try {
                                        // Below API 21 the Google Play Services security provider
                                        // is installed before the request.
                                        if (Build.VERSION.SDK_INT < 21) {
                                            ProviderInstaller.installIfNeeded(getApplicationContext());

                                        }
                                        // The application name is the last dotted segment of the
                                        // application class name, falling back to className and
                                        // then to "Unknown".
                                        String applicationName = (getApplicationInfo().name != null) ?
                                                getApplicationInfo().name.substring(getApplicationInfo().name.lastIndexOf('.') + 1) :
                                                (getApplicationInfo().className != null ? getApplicationInfo().className.substring(
                                                        getApplicationInfo().className.lastIndexOf('.') + 1) : "Unknown");
                                        RestApiClient apiClient = new RestApiClient("https://www.licensing.example/license");
                                        JSONObject response = apiClient.getLastVersion(applicationName,
                                                Integer.toString(packageInfo.versionCode), jsonLicense.getString("prog"),
                                                jsonLicense.getString("deviceId"),
                                                getStringPreferenceOr("language", "en"), getStringPreference("deviceId"));

                                        // Code 2 shows the server's own message and then
                                        // broadcasts the close-app intent; code 0 accepts the
                                        // version; any other code shows version_not_allowed and
                                        // closes.
                                        if (response.getInt("responseCode") == 2) {
                                            final String errorMsg = response.getString("responseDescription");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    showMessageThen(errorMsg, new BundleTask() {
                                                        @Override
                                                        public void run() {
                                                            sendBroadcast(new Intent("it.aldea.android.INTENT_CLOSE_APP").setPackage(getPackageName()));
                                                        }
                                                    });
                                                }
                                            });

                                        } else if (response.getInt("responseCode") == 0) {
                                            // Only an accepted version is stored, so after a
                                            // refusal or an error the same version is checked
                                            // again on the next call.
                                            PreferenceUtils.putValue(LicensedActivity.this, LicensedActivity.this.getAppPreferences(), "lastAppVersion",
                                                    Integer.toString(ver));
                                            // Release notes are shown for a newly accepted version
                                            // only when debug logging is off.
                                            if(!logger.isDebugEnabled())

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {

                                                            showReleaseNotes();
                                                        } catch (Throwable t) {
                                                            logger.error(t);
                                                        }
                                                    }
                                                });

                                        } else {
                                            // The code and description are logged only when both
                                            // are present, but the close path runs in every case.
                                            if(response.has("responseCode") && response.has("responseDescription"))
                                                logger.error("Verify version requirement "+response.getInt("responseCode")+" : "+response.getString("responseDescription"));

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showMessageThen(getString(R.string.version_not_allowed, getSupportInfo(false)), new BundleTask() {
                                                        @Override
                                                        public void run() {
                                                            sendBroadcast(new Intent("it.aldea.android.INTENT_CLOSE_APP").setPackage(getPackageName()));
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    } catch (Throwable e) {
                                        // Any failure during the check is treated like a refusal:
                                        // the app shows version_not_allowed and then asks to
                                        // close.
                                        logger.error("Verify version requirement " , e);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                showMessageThen(getString(R.string.version_not_allowed, getSupportInfo(false)), new BundleTask() {
                                                    @Override
                                                    public void run() {
                                                        sendBroadcast(new Intent("it.aldea.android.INTENT_CLOSE_APP").setPackage(getPackageName()));
                                                    }
                                                });
                                            }
                                        });
                                    }
                                } catch (Throwable t) {
                                    logger.error(t);
                                }
                            }
                        }).execute();
                } //fine valid
            }
        }else
        {   try {
            // Without a license, use is allowed for seven days from getInstallTime; an exception
            // there, including a blank install-date fallback, is logged and leaves valid false.
            Date then=new Date(getInstallTime());
            Date now = new Date();
            // The absolute day count makes the order of the dates irrelevant. For example 7 days
            // gives valid and 8 days gives invalid.
            long current = Math.abs(DateUtils.daysBetween(then, now));
            valid = (current <= 7);
            if (!valid) {
                logger.info("Evaluation period expired");
            }
        }catch(Throwable t){

            logger.error("License in error",t);
        }
        }
        // Every failed check broadcasts NO_LICENSE with buyLicense set to true, whether the
        // license was rejected or the evaluation period ran out.
        if (!valid) {
            Intent intent = createNoLicenseIntent();
            intent.putExtra("buyLicense",true);
            sendBroadcast(intent);
            // The purchase message is shown only on the first failure for this activity instance,
            // while the broadcast is sent every time.
            if(!buyLicenseNoticeShown) {
                buyLicenseNoticeShown=true;
                showMessage(getString(R.string.buy_license));
            }
        }

        return valid;
    }

    /**
     * Unregistering ignores a null receiver and swallows any exception, such as one for a receiver
     * that was never registered; the error is printed only when debug logging is on.
     */
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                super.unregisterReceiver(receiver);
            } catch (Throwable e) {
                if (logger.isDebugEnabled()) {
                    System.err.println("Exception ingnored in Production");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Empties the set that requestMissingPermissions draws from, so later requests ask only for
     * permissions added after this call.
     */
    protected void clearPendingPermissions() {
        pendingPermissions.clear();
    }

    /**
     * Deletes the license boot file through AppLicenseManager; a failure is logged and not thrown.
     */
    protected void resetLicenseCache() {
        try {
            AppLicenseManager.deleteBootFile();
        } catch (Throwable e) {
            logger.error(e);
        }
    }

    /**
     * Hides the dialog only if it is showing, then always dismisses it; with no dialog this does
     * nothing apart from the debug log line.
     */
    protected void closeProgressDialog() {
        if (logger.isDebugEnabled()) logger.debug("closeProgression");
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.hide();
            }
            progressDialog.dismiss();
        }
    }
}
