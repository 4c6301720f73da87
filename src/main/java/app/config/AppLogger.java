/*
 * Writes tagged log messages for an Android app. Each message either goes to LogService as an
 * Intent or is appended to a size-rotated file on external storage. Each instance holds a tag, a
 * Context and a target. Target 2 builds an Intent with the tag, username, a one-letter type and
 * the message, and enqueues it; any other target writes locally. The local path calls init()
 * lazily, writes through writeLog (or through a java.util.logging Logger when writerMode is not
 * 1), and for warnings, alerts and errors also registers an AppException with ErrorReporter. The
 * level, backup count, prefix flag, app name and initialized flag are static, so every instance
 * shares them.
 */
package app.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import app.device.DeviceUtils;
import app.error.AppException;
import app.util.DateUtils;
import app.util.Formats;
import app.util.StringUtils;

import it.aldea.android.service.LogService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLogger {
    /**
     * Logger name for the java.util.logging Logger and the second column of each file line; it is
     * also sent as the tag extra.
     */
    private String tag;
    private Context context;
    /**
     * 1 sends local-path messages to the file through logToFile; any other value routes them to
     * the java.util.logging Logger instead. Nothing shown here changes it from 1.
     */
    private int writerMode = 1;
    /**
     * getUsername reports a null value as an empty string.
     */
    private String username = null;
    /**
     * Rotation threshold in bytes: 1024 * 1024 = 1,048,576, so the file rotates once it grows past
     * 1 MiB.
     */
    private long maxFileSize = 1024 * 1024;

    static String[] modeNames = {"No Defined mode", "Direct Log", "Service Log"};
    /**
     * When true, the local path of warn and info also stores the message with ErrorReporter under
     * W000 or I000.
     */
    private static boolean remoteEnabled = false;
    /**
     * Shared by all instances and used as an index into LogLevels.levelNames. It starts at 1, the
     * only level at which debug lines reach the file; init() sets it to 0.
     */
    private static int level = 1;
    /**
     * Number of numbered backups rotate() keeps. At 0 or less, nothing is renamed and the file
     * keeps growing.
     */
    private static int maxBackups = 5;
    /**
     * When true, messages sent to LogService are prefixed with the current time from
     * DateUtils.formatCurrentTime().
     */
    private static boolean prefixEnabled;
    /**
     * 2 hands messages to LogService; any other value falls through the switch in each log method
     * to local writing.
     */
    private int logTarget;
    /**
     * Set once by initWithLevel and never cleared in this class; the synchronized static accessors
     * guard it with the class lock.
     */
    private static boolean initialized;
    /**
     * Folder name under external storage and part of the log file name; see getLogFilePath.
     */
    private static String appName;

    /**
     * Used only when writerMode is not 1.
     */
    private final java.util.logging.Logger logger;

    /**
     * Defaults the target to 2, so messages go to LogService unless the Context is missing.
     */
    public AppLogger(Context context, String tag) {
        this(context, tag, 2);
    }

    public static void setMaxBackups(int maxBackups) {
        AppLogger.maxBackups = maxBackups;
    }

    /**
     * Needs a non-null context; each caller checks for one before getting here.
     */
    private void sendToService(Intent intent) {
        LogService.enqueue(context, intent);
    }

    /**
     * Cheap check before entering the synchronized rotate(), which checks again under the lock.
     */
    private void rotateIfNeeded() {
        if (needsRotation()) {
            rotate();
        }
    }

    /**
     * Sets level 0, which is NONE. Log methods call this lazily when not yet initialized, so the
     * first local write without an earlier initWithLevel drops the default level 1 to 0 and stops
     * debug file output.
     */
    public static synchronized void init(Context context) {
        AppLogger.initWithLevel(context, 0);
    }

    /**
     * The level is assigned on every call, even after initialization, so this can change the level
     * later; only the initialized flag is set once. Level 1 (DEBUG) also raises maxBackups to 10.
     */
    public static synchronized void initWithLevel(Context context, int level) {
        try {
            AppLogger.level = level;
            if (level == 1)
                AppLogger.setMaxBackups(10);
            if (isInitialized())
                return;
            setInitialized(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getAppName() {
        return AppLogger.appName;
    }

    public static String getLogFilePath() {
        return StringUtils.isBlank(getAppName()) ? Environment.getExternalStorageDirectory().getPath() + "/" + getAppName() + "/log/AcmeCore.log" : Environment.getExternalStorageDirectory().getPath() + "/" + getAppName() + "/log/Acme " + getAppName() + ".log";
    }


    /**
     * Never returns null, so Intent extras and AppException categories get an empty string
     * instead.
     */
    private String getUsername() {
        return (this.username == null) ? "" : this.username;
    }

    public static boolean isPrefixEnabled() {
        return prefixEnabled;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * With no context nothing rotates. Otherwise the file length is compared with maxFileSize;
     * File.length() is 0 for a missing file, so a missing log never rotates.
     */
    private boolean needsRotation() {
        if (context == null) return false;
        String logFilePath = getLogFilePath();
        File file = new File(logFilePath);
        return (file.length() > maxFileSize);
    }

    // Shifts log.N to log.N+1, dropping the oldest backup, then moves the current log to log.1
    private synchronized void rotate() {
        // Checked again under the lock because another thread may have rotated between
        // rotateIfNeeded's check and this call.
        if (!needsRotation())
            return;
        String logFilePath = getLogFilePath();
        if (AppLogger.maxBackups > 0) {
            // A failed delete or rename sets this false, which stops further shifts and leaves the
            // current log in place, so no backup is overwritten.
            boolean mustDoRenames = true;
            // With maxBackups 5: log.5 is deleted, then log.4→log.5, log.3→log.4, log.2→log.3,
            // log.1→log.2, and finally the current log→log.1.
            File file = new File(logFilePath + "." + AppLogger.maxBackups);
            if (file.exists())
                mustDoRenames = file.delete();
            for (int i = AppLogger.maxBackups - 1; i >= 1 && mustDoRenames; i--) {
                file = new File(logFilePath + "." + i);
                if (file.exists())
                    mustDoRenames = file.renameTo(new File(logFilePath + "." + (i + 1)));
            }
            if (mustDoRenames) {
                File backupFile = new File(logFilePath + ".1");
                file = new File(logFilePath);
                // The rename result is ignored; if it fails the file stays over the limit and
                // rotation is tried again on the next write.
                file.renameTo(backupFile);
            }
        }
    }

    public static void setPrefixEnabled(boolean prefixEnabled) {
        AppLogger.prefixEnabled = prefixEnabled;
    }

    /**
     * Supplying a context later enables rotation and the LogService path; both skip or fall back
     * while it is null.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Changes the log path for every instance from the next write on.
     */
    public static void setAppName(String appName) {
        AppLogger.appName = appName;
    }

    private static synchronized void setInitialized(boolean initialized) {
        AppLogger.initialized = initialized;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * A null context is reported at once via logToFile. The instance is still built, and on target
     * 2 its methods then use the thread fallback.
     */
    public AppLogger(Context context, String tag, int logTarget) {
        if (context == null) {
            logToFile("ERROR Log class in Error : Context NULL in constructor " + Formats.stackTraceToString(new Exception("ERROR Log class in Error : Context NULL in constructor")));
        }
        this.tag = tag;
        this.context = context;
        this.logTarget = logTarget;
        // Loggers are looked up by name, so instances with the same tag share one
        // java.util.logging Logger.
        this.logger = java.util.logging.Logger.getLogger(tag);

    }

    /**
     * Target 2 with a context enqueues a type w Intent. Target 2 without one writes an error line
     * now and the WARN line from a new thread. Other targets write locally and, when
     * remoteEnabled, store under W000. Any Throwable is written with writeLog instead of being
     * rethrown.
     */
    public void warn(final String message) {
        try {
            switch (this.logTarget) {
                case 2:
                    if (this.context == null) {
                        logToFile("ERROR Context not available. Trace with second Thread." + message);
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                AppLogger.this.logToFile("WARN " + message);
                            }
                        };
                        t.start();
                        return;
                    }
                    Intent intent = new Intent(this.context, it.aldea.android.service.LogService.class);
                    intent.putExtra("tag", this.tag);
                    intent.putExtra("username", getUsername());
                    intent.putExtra("type", "w");
                    // The time prefix is added before enqueueing, so it reflects the moment of
                    // this call.
                    intent.putExtra("logMessage", (isPrefixEnabled() ? DateUtils.formatCurrentTime() + " " : "") + message);
                    sendToService(intent);
                    return;
            }
            // Lazy init; see init() for its effect on the level.
            if (!isInitialized())
                init(this.context);
            if (this.writerMode == 1) {
                logToFile("WARN  " + message);
            } else {
                this.logger.warning(message);
            }
            if (remoteEnabled)
                ErrorReporter.store(this.context, "W000", message);
        } catch (Throwable th) {
            writeLog("Log.w " + message, th);
        }
    }

    /** As warn(message), with the exception's stack trace after the message. */
    public void warn(String message, Throwable th) {
        warn(message + "\n" + android.util.Log.getStackTraceString(th));
    }

    /**
     * No parameters; same as warnWithParams(code, message, null).
     */
    public void warn(String code, String message) {
        warnWithParams(code, message, null);
    }

    /**
     * The service path adds warnCode and userDescriptionParms extras. Locally, an AppException
     * carrying the code and parameters is registered with ErrorReporter. The text is then written
     * through warn(String), whose target is also not 2, so it goes straight to the local writer. A
     * null message is replaced by the exception's describeDefault().
     */
    public void warnWithParams(final String code, final String message, final String[] parms) {
        try {
            switch (this.logTarget) {
                case 2:
                    if (this.context == null) {
                        logToFile("ERROR Context not available. Trace with second Thread." + message);
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                AppLogger.this.logToFile("WARN " + message);
                            }
                        };
                        t.start();
                        return;
                    }
                    Intent intent = new Intent(this.context, it.aldea.android.service.LogService.class);
                    intent.putExtra("tag", this.tag);
                    intent.putExtra("username", getUsername());
                    intent.putExtra("type", "w");
                    intent.putExtra("warnCode", code);
                    intent.putExtra("logMessage", (isPrefixEnabled() ? DateUtils.formatCurrentTime() + " " : "") + message);
                    intent.putExtra("userDescriptionParms", parms);
                    sendToService(intent);
                    return;
            }
            AppException warning = new AppException(code, parms, message, getUsername());
            ErrorReporter.register(this.context, warning);
            if (message != null) {
                warn(message);
            } else {
                warn(warning.describeDefault());
            }
        } catch (Throwable th) {
            writeLog("Log.w " + message, th);
        }
    }

    /**
     * Shortcut for writeLog with no throwable; every no-context fallback ends here.
     */
    public void logToFile(String message) {
        writeLog(message, null);
    }

    /**
     * Formats one line as timestamp, tag and message, and prints it to System.err on every path.
     * It is appended to the log file only when storage access is granted.
     */
    public void writeLog(String message, Throwable th) {
        // The timestamp has millisecond precision, and the tag goes through padRight with width 25
        // and a space filler before the message.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + StringUtils.padRight(this.tag, 25, " ") + " " + message + "\n";
        PrintWriter eW = null;
        try {
            // Up to API 30, writing needs the WRITE_EXTERNAL_STORAGE runtime permission; above 30
            // it needs all-files access (isExternalStorageManager). Without it the line goes only
            // to System.err.
            if ((Build.VERSION.SDK_INT <= 30) && (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || ((Build.VERSION.SDK_INT > 30) && !Environment.isExternalStorageManager())) {
                System.err.print(line);
            } else {
                // Rotation happens before the file is opened, so this line starts a fresh log when
                // the old one has passed maxFileSize.
                rotateIfNeeded();
                System.err.print(line);
                String normalLog = getLogFilePath();

                try {
                    // Opened in append mode on each call and closed in finally, which flushes the
                    // buffer; nothing keeps the file open between writes.
                    eW = new PrintWriter(new BufferedWriter(new FileWriter(normalLog, true)));
                    eW.write(line);
                } catch (Exception ex) {
                    // Fall back to the error file, creating the log folder if needed
                    File fileLog = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getAppName() + "/log/");
                    if (!fileLog.exists())
                        if (!fileLog.mkdirs())
                            System.err.println("ERROR:Creation " + fileLog + " not executed");
                    String errorLog = Environment.getExternalStorageDirectory().getPath() + "/" + getAppName() + "/log/AcmeApp.err";
                    eW = new PrintWriter(new BufferedWriter(new FileWriter(errorLog, true)));
                    eW.write(line);
                }

                // The stack trace goes to whichever file was opened and also to System.err.
                if (th != null) {
                    th.printStackTrace(eW);
                    eW.write("\n");
                    th.printStackTrace();
                }
            }
        } catch (Exception ex2) {
            // Reached when anything in the write path throws, including opening the fallback file;
            // the line still reaches System.err.
            System.err.print(line);
            ex2.printStackTrace();
        } finally {
            if (eW != null) eW.close();
        }
    }

    /**
     * An info-level message with a code. The service path sends type a with infoCode. Locally, the
     * AppException is registered and the text is written through info(String). When message is
     * null, its describeDefault() is both logged and shown to the user via
     * DeviceUtils.showMessage.
     */
    public void alert(final String code, final String message) {
        try {
            switch (this.logTarget) {
                case 2:
                    if (this.context == null) {
                        logToFile("ERROR Context not available in i(String). Trace with second Thread." + message);
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                AppLogger.this.logToFile("Log.a " + message);
                            }
                        };
                        t.start();
                        return;
                    }
                    Intent intent = new Intent(this.context, it.aldea.android.service.LogService.class);
                    intent.putExtra("tag", this.tag);
                    intent.putExtra("username", getUsername());
                    intent.putExtra("type", "a");
                    intent.putExtra("infoCode", code);
                    intent.putExtra("logMessage", (isPrefixEnabled() ? DateUtils.formatCurrentTime() + " " : "") + message);
                    sendToService(intent);
                    return;
            }
            AppException information = new AppException(code, null, message, getUsername());
            ErrorReporter.register(this.context, information);
            if (message != null) {
                info(message);
            } else {
                info(information.describeDefault());
                DeviceUtils.showMessage(this.context, information.describeDefault());
            }
        } catch (Throwable th) {
            writeLog("Log.a " + message, th);
        }
    }

    /**
     * Debug lines are filtered only on the local path: they reach the file when level is 1, while
     * the service path sends type d at any level.
     */
    public void debug(final String message) {
        try {
            switch (this.logTarget) {
                case 2:
                    if (this.context == null) {
                        // Without a context this goes to System.out, and the file line is written
                        // from a new thread only at level 1.
                        System.out.println("Context not available. Trace with second Thread." + message);
                        if (AppLogger.level == 1) {
                            Thread t = new Thread() {
                                @Override
                                public void run() {
                                    AppLogger.this.logToFile("debug " + message);
                                }
                            };
                            t.start();
                        }
                        return;
                    }
                    Intent intent = new Intent(this.context, it.aldea.android.service.LogService.class);
                    intent.putExtra("tag", this.tag);
                    intent.putExtra("username", getUsername());
                    intent.putExtra("type", "d");
                    intent.putExtra("logMessage", (isPrefixEnabled() ? DateUtils.formatCurrentTime() + " " : "") + message);
                    sendToService(intent);
                    return;
            }
            if (!isInitialized())
                init(this.context);
            if (this.writerMode == 1) {
                if (AppLogger.level == 1)
                    logToFile("debug " + message);
            } else {
                // The level check above does not apply here; the Logger's own settings decide.
                this.logger.finest(message);
            }
        } catch (Throwable th) {
            writeLog("Log.d " + message, th);
        }
    }

    /**
     * Uses the generic code E000.
     */
    public void error(String message) {
        error("E000", message);
    }

    /**
     * Besides logging, the local path registers an AppException with ErrorReporter and shows the
     * message to the user with DeviceUtils.showMessage. The service path sends type e with
     * errorCode.
     */
    public void error(final String code, final String message) {
        try {
            switch (this.logTarget) {
                case 2:
                    if (this.context == null) {
                        logToFile("ERROR Context not available in e(String,String,Throwable). Trace with System.err." + message);
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                AppLogger.this.logToFile("ERROR " + message);
                            }
                        };
                        t.start();
                        return;
                    }
                    Intent intent = new Intent(this.context, it.aldea.android.service.LogService.class);
                    intent.putExtra("tag", this.tag);
                    intent.putExtra("username", getUsername());
                    intent.putExtra("type", "e");
                    intent.putExtra("errorCode", code);
                    intent.putExtra("logMessage", (isPrefixEnabled() ? DateUtils.formatCurrentTime() + " " : "") + message);
                    sendToService(intent);
                    return;
            }
            if (!isInitialized())
                init(this.context);
            if (this.writerMode == 1) {
                logToFile("ERROR " + message);
            } else {
                this.logger.severe(message);
            }
            AppException error = new AppException(code, null, message, getUsername());
            ErrorReporter.register(this.context, error);
            DeviceUtils.showMessage(this.context, message);
        } catch (Throwable th) {
            writeLog("Log.e " + message, th);
        }
    }

    /**
     * The stack trace is printed to System.err first, on every target. The service path also puts
     * the Throwable in as an extra. The local path writes it along with the line, then registers
     * either the AppException itself or a new one wrapping th, with the code, a combined message,
     * the username as category and th's stack trace.
     */
    public void error(final String code, final String message, final Throwable th) {
        try {
            if (th != null)
                th.printStackTrace();
            switch (this.logTarget) {
                case 2:
                    if (this.context == null) {
                        logToFile("ERROR Context not available in e(String,String,Throwable). Trace with System.err." + message);
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                AppLogger.this.logToFile("ERROR " + message);
                            }
                        };
                        t.start();
                        return;
                    }
                    Intent intent = new Intent(this.context, it.aldea.android.service.LogService.class);
                    intent.putExtra("tag", this.tag);
                    intent.putExtra("username", getUsername());
                    intent.putExtra("type", "e");
                    intent.putExtra("errorCode", code);
                    intent.putExtra("logMessage", (isPrefixEnabled() ? DateUtils.formatCurrentTime() + " " : "") + message);
                    intent.putExtra("throwable", th);
                    sendToService(intent);
                    return;
            }
            if (!isInitialized())
                init(this.context);
            if (this.writerMode == 1) {
                writeLog("ERROR " + message, th);
            } else {
                this.logger.severe(message);
            }
            if (th instanceof AppException) {
                DeviceUtils.showMessage(this.context, message + " " + ((AppException) th).describeDefault());
                AppException err = (AppException) th;
                ErrorReporter.register(this.context, err);
            } else {
                DeviceUtils.showMessage(this.context, message);
                // For a null th the message gets no suffix and no stack trace is copied.
                AppException err = new AppException(th);
                err.setCode(code);
                err.setMessage(message + (th != null ? " " + th.getMessage() : ""));
                err.setCategory(getUsername());
                if (th != null) err.setStackTrace(th.getStackTrace());
                ErrorReporter.register(this.context, err);
            }
        } catch (Throwable u) {
            writeLog("Log.e " + message, u);
        }
    }

    /**
     * The parameter named code is used as the message; the code passed on is always E000.
     */
    public void error(String code, Throwable th) {
        error("E000", code, th);
    }

    /**
     * th must not be null, since getMessage() is called before the three-argument method's try
     * block.
     */
    public void error(Throwable th) {
        error("E000", th.getMessage(), th);
    }

    public int getLevel() {
        return AppLogger.level;
    }

    /**
     * Indexes LogLevels.levelNames, so 0 gives NONE and 1 gives DEBUG; a level outside 0 to 5
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getLevelName() {
        return LogLevels.levelNames[AppLogger.level];
    }

    /**
     * Same routing as warn, with type i and the prefix Info. When remoteEnabled, the message is
     * stored under I000. A failure stores the throwable's message under I000 too, whether or not
     * remoteEnabled is set.
     */
    public void info(final String message) {
        try {
            switch (this.logTarget) {
                case 2:
                    if (this.context == null) {
                        logToFile("ERROR Context not available in i(String). Trace with second Thread." + message);
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                AppLogger.this.logToFile("Info  " + message);
                            }
                        };
                        t.start();
                        return;
                    }
                    Intent intent = new Intent(this.context, it.aldea.android.service.LogService.class);
                    intent.putExtra("tag", this.tag);
                    intent.putExtra("username", getUsername());
                    intent.putExtra("type", "i");
                    intent.putExtra("logMessage", (isPrefixEnabled() ? DateUtils.formatCurrentTime() + " " : "") + message);
                    sendToService(intent);
                    return;
            }
            if (!isInitialized())
                init(this.context);
            if (this.writerMode == 1) {
                logToFile("Info  " + message);
            } else {
                this.logger.info(message);
            }
            if (remoteEnabled)
                ErrorReporter.store(this.context, "I000", message);
        } catch (Throwable th) {
            writeLog("Log.i " + message, th);
            ErrorReporter.store(this.context, "I000", th.getMessage());
        }
    }

    /**
     * Unlike the other service paths, a missing context drops the message silently. Locally, the
     * AppException is registered only when level is 2 or higher, that is INFO and above. A null
     * message is replaced by describeDefault(), which is also shown to the user.
     */
    public void info(final String code, final String message, String[] parms) {
        try {
            switch (this.logTarget) {
                case 2:
                    if (this.context == null)
                        return;
                    Intent intent = new Intent(this.context, it.aldea.android.service.LogService.class);
                    intent.putExtra("tag", this.tag);
                    intent.putExtra("username", getUsername());
                    intent.putExtra("type", "i");
                    intent.putExtra("infoCode", code);
                    intent.putExtra("logMessage", (isPrefixEnabled() ? DateUtils.formatCurrentTime() + " " : "") + message);
                    intent.putExtra("userDescriptionParms", parms);
                    sendToService(intent);
                    return;
            }
            AppException information = new AppException(code, parms, message, getUsername());
            if (getLevel() >= 2)
                ErrorReporter.register(this.context, information);
            if (message != null) {
                info(message);
            } else {
                info(information.describeDefault());
                DeviceUtils.showMessage(this.context, information.describeDefault());
            }
        } catch (Throwable th) {
            writeLog("Log.i " + message, th);
        }
    }

    public boolean isDebugEnabled() {
        int mylevel = AppLogger.level;
        // Debug lines are written at level 1 only; level 0, which init() sets, is NONE.
        return mylevel == 1;
    }
}
