/*
 * Static error-handling helpers shared across the app. init prepares logging, creates the error
 * logger and fills the table that maps error codes to string resources. register and store persist
 * errors through ErrorStore. exportLog reads all stored errors back and writes them to a
 * semicolon-separated text file.
 */
package app.config;

import android.content.Context;

import app.error.AppException;
import app.model.ErrorEntity;
import app.storage.ErrorStore;
import it.aldea.verticalman.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

abstract public class ErrorReporter {
    /**
     * Keys are code strings such as "E001" and values are string resource ids; filled by
     * registerErrorCodes.
     */
    static private Hashtable errorCodes = new Hashtable();
    static private AppLogger errorManager;
    static private ArrayList pendingListeners = new ArrayList();

    /**
     * Keeps the exception in memory in pendingListeners and also inserts it into persistent
     * storage.
     */
    static public void register(Context context, AppException exc) {
        pendingListeners.add(exc);
        new ErrorStore(context).insertError(exc);
    }

    static public void store(Context context, String errorCode, String str) {
        new ErrorStore(context).insertErrorMessage(errorCode, str);
    }

    static public void registerErrorCodes() {
        // Fills the table only while it is empty, so calling init again adds nothing twice.
        if(errorCodes.size() == 0) {
            errorCodes.put("E000", R.string.E000);
            errorCodes.put("E001", R.string.E001);
            errorCodes.put("E002", R.string.E002);
            errorCodes.put("E003", R.string.E003);
            errorCodes.put("E004", R.string.E004);
            errorCodes.put("E005", R.string.E005);
            errorCodes.put("E006", R.string.E006);
            errorCodes.put("E007", R.string.E007);
            errorCodes.put("E008", R.string.E008);
            errorCodes.put("W002", R.string.W002);
            errorCodes.put("W001", R.string.W001);
            errorCodes.put("W003", R.string.W003);
            errorCodes.put("W004", R.string.W004);
            errorCodes.put("I001", R.string.I001);
            errorCodes.put("I002", R.string.I002);
            errorCodes.put("I004", R.string.I004);
            errorCodes.put("I005", R.string.I004);
            errorCodes.put("I008", R.string.I008);
            errorCodes.put("I009", R.string.I009);
        }
    }

    static public void init(Context context) {
        // Runs first because the next line names the logger from AppLicenseManager's context and
        // app name, giving for example "MyApp_ErrorManager".
        AppLicenseManager.initLogger(context);
        ErrorReporter.errorManager = new AppLogger(AppLicenseManager.getContext(), AppLicenseManager.getAppName() + "_ErrorManager");
        ErrorReporter.registerErrorCodes();
    }

    static public void exportLog(String str) throws IOException {
        ArrayList<ErrorEntity> errors = new ErrorStore(AppLicenseManager.getContext()).getErrors();
        File file = new File(str);
        // An existing file is deleted and recreated, so the export holds only the current entries.
        if(file.exists()) {
           file.delete();
        }
        file.createNewFile();
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        fileOutputStream.write("Date;Description\n".getBytes());
        Iterator<ErrorEntity> it = errors.iterator();
        while (it.hasNext()) {
            ErrorEntity next = it.next();
            // Each row is date and time joined by a space, then a semicolon, then the technical
            // description with newlines turned into spaces so one error stays on one row; for
            // example "Timeout\nretry" becomes "Timeout retry".
            fileOutputStream.write((next.getFormattedDate() + " " + next.getFormattedTime() + ";" + next.getDescriptionTech().replace("\n", " ") + "\n").getBytes());
        }
        // Any IOException from the writes above propagates to the caller through the throws
        // clause.
        fileOutputStream.close();
    }
}
