/*
 * Writes application errors into the error table and reads them back, either all of them in time
 * order with only id, time and technical text, or the newest N with every column. It uses
 * CoreDatabase's static helper, and each method opens a database handle and closes it before
 * returning. Timestamps are stored as yyyy-MM-dd HH:mm:ss text, the form Timestamp.valueOf parses
 * on read.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.error.AppException;
import app.model.ErrorEntity;
import app.util.StringUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ErrorStore {
	private CoreOpenHelper helper;

	public ErrorStore(Context context) {
		helper = CoreDatabase.getHelper();
	}

	/**
	 * @return current date and time formatted as yyyy-MM-dd HH:mm:ss
	 */
	private String currentTimestamp() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.US);
		return simpleDateFormat.format(new Date());
	}

	/**
	 * returns all stored errors ordered by timestamp
	 */
	public ArrayList<ErrorEntity> getErrors() {
		ArrayList<ErrorEntity> result = new ArrayList<ErrorEntity>();
		String[] columns = { "_id", "timestamp",
				"descriptionError_tech" };
		SQLiteDatabase database = helper.getReadableDatabase();

		try {
			Cursor c = database.query("error", columns, null, null, null, null,
					"timestamp");
			if (c.moveToFirst()) {
				do {
					// Unselected columns are filled with empty strings, so these entities carry
					// only id, timestamp and technical description.
					ErrorEntity item = new ErrorEntity(c.getLong(0),
							Timestamp.valueOf(c.getString(1)), "", "",
							c.getString(2), "", "");
					result.add(item);
				} while (c.moveToNext());
			}
			if (!c.isClosed()) {
				c.close();
			}
		} finally {
			database.close();
		}

		return result;
	}

	public ArrayList<ErrorEntity> getRecentErrors(int limit) {
		ArrayList<ErrorEntity> result = new ArrayList<ErrorEntity>();
		String[] columns = { "_id", "timestamp", "errorCode",
				"descriptionError_user", "descriptionError_tech", "user",
				"stacktrace" };
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SQLiteDatabase database = helper.getReadableDatabase();

		try {
			Cursor c = database.query("error", columns, null, null, null, null,
					"timestamp DESC", Integer.toString(limit));
			if (c.moveToFirst()) {
				do {
					ErrorEntity item = new ErrorEntity(c.getLong(0),
							Timestamp.valueOf(c.getString(1)), c.getString(2),
							c.getString(3), c.getString(4), c.getString(5),
							c.getString(6));
					result.add(item);
				} while (c.moveToNext());
			}
			if (!c.isClosed()) {
				c.close();
			}
		} finally {
			database.close();
		}

		return result;
	}

	/**
	 * insert an error on the database error report table
	 * 
	 * @param e the error to store
	 * @return the id of the inserted row
	 */
	public long insertError(AppException e) {
		long id = 0;
		// A null error is not stored, and the 0 returned here matches the value used for a failed
		// write.
		if (e == null) {
			return 0;
		}

		if (helper == null) {
			System.err.println("ERROR not writable on db:" + e.toString());
			return 0;
		} else {

			SQLiteDatabase database = helper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("timestamp", currentTimestamp());
			values.put("errorCode", e.getCode());
			// The technical description falls back to the same default text when the error message
			// is null.
			values.put("descriptionError_user", e.describeDefault());
			if (e.getErrorMessage() != null) {
				values.put("descriptionError_tech", e.getErrorMessage());
			} else {
				values.put("descriptionError_tech", e.describeDefault());
			}

			// The category is stored in the user column.
			values.put("user", e.getCategory());
			values.put("stacktrace", e.getStackTraceText());

			try {
				// insert returns -1 when the row is rejected, for example for a null value in a
				// NOT NULL column; a thrown error leaves id at 0.
				id = database.insert("error", null, values);
			} catch (Throwable e1) {
				e1.printStackTrace();
			} finally {
				database.close();
			}
		}

		return id;
	}

	/**
	 * insert an error only from code and message
	 * 
	 * @param errorCode the error code
	 * @param errorMessage the message, used for both descriptions
	 * @return the id of the inserted row
	 */
	public long insertErrorMessage(String errorCode, String errorMessage) {
		long id = 0;
		// Both arguments must be non-blank, or nothing is written and 0 is returned. user and
		// stacktrace get empty strings to satisfy their NOT NULL columns.
		if (StringUtils.isBlank(errorCode)
				|| StringUtils.isBlank(errorMessage)) {
			return 0;
		}

		SQLiteDatabase database = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("timestamp", currentTimestamp());
		values.put("errorCode", errorCode);
		values.put("descriptionError_user", errorMessage);
		values.put("descriptionError_tech", errorMessage);
		values.put("user", "");
		values.put("stacktrace", "");

		try {
			id = database.insert("error", null, values);
		} catch (Throwable e1) {
			e1.printStackTrace();
		} finally {
			database.close();
		}

		return id;
	}

}
