/*
 * Defines the schema of the shared SQLite database: a configuration table and an error table, each
 * with an autoincrement id and a timestamp that defaults to the insert time.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CoreOpenHelper extends SQLiteOpenHelper {

	public CoreOpenHelper(Context mcontext, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(mcontext, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS error");
		db.execSQL("DROP TABLE IF EXISTS configuration");

		db.execSQL("CREATE TABLE configuration (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
				+ "device_id VARCHAR(128) NOT NULL ,"
				+ "parameters VARCHAR(2048) NOT NULL " 
				+ ")");

		db.execSQL("CREATE TABLE error (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
				+ "errorCode VARCHAR(10) NOT NULL ,"
				+ "descriptionError_user VARCHAR(200) NOT NULL ,"
				+ "descriptionError_tech VARCHAR(200) NOT NULL ,"
				+ "user VARCHAR(20) NOT NULL ,"
				+ "stacktrace TEXT NOT NULL " 
				+ ")");
	}

	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		// Any upgrade drops and recreates both tables, discarding stored configurations and
		// errors.
		onCreate(db);

	}
}
