package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * SQLite database helper
 *
 */
public class CoreDatabase {
	protected SQLiteDatabase database;

	/**
	 * Raising this triggers CoreOpenHelper.onUpgrade, which recreates both tables empty.
	 */
	protected static int version = 3;
	/**
	 * Nome del database
	 */
	public static String databaseName = "AndroidCore.db";

	/**
	 * Static: the last constructor call sets the helper that ConfigurationStore and ErrorStore
	 * read through getHelper().
	 */
	protected static CoreOpenHelper helper;

	/**
	 * Leaves the static helper as it is.
	 */
	public CoreDatabase() {
	}

	/**
	 * Costruttore gestore DB
	 */
	public CoreDatabase(Context mcontext) {
		this(new CoreOpenHelper(mcontext, databaseName, null, version));
	}

	/**
	 * Costruttore gestore DB con un helper già creato
	 */
	public CoreDatabase(CoreOpenHelper p_helper) {
		helper = p_helper;
	}

	public static CoreOpenHelper getHelper() {
		return helper;
	}

	/**
	 * Chiude la sessione sul database
	 */
	public void close() {
		helper.close();
	}

	/**
	 * Apre la sessione sul database in scrittura/lettura
	 */
	public CoreDatabase open() {
		// open must run before deleteOldErrors, which uses this field.
		database = helper.getWritableDatabase();
		return this;
	}

	

	private static int retentionDays = 7;

	/**
	 * Setta il numero di giorni di retention per gli errori
	 */
	public static void setRetentionDays(int days) {
		retentionDays = days;
	}

	/**
	 * Cancella dal DB tutti gli errori precedenti al numero di giorni di retention
	 */
	public void deleteOldErrors() {
		Date dNow = new Date(); // current date
		Calendar cal = Calendar.getInstance();
		cal.setTime(dNow);
		// With 0 days the cutoff is midnight today.
		cal.add(Calendar.DAY_OF_YEAR, retentionDays * -1); // giorni indietro
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd");
		// Cutoff is midnight, days back. With 7 days, rows from that whole day onward are kept, so
		// eight calendar days survive.
		String thres = simpleDateFormat.format(cal.getTime()) + " 00:00:00";
		String query = "DELETE FROM error WHERE DATETIME(timestamp) < '"
				+ thres + "'";
		database.execSQL(query);
	}

}
