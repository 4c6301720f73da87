/*
 * Creates and holds the helper for a separate database with one table of app state flags, seeded
 * with a single row when it is created. The helper field is static, so every instance shares it
 * and each new DatabaseHolder replaces the helper that earlier ones return.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHolder {
	protected static SQLiteOpenHelper helper;

	public class VerticalManHelper extends SQLiteOpenHelper {
		public VerticalManHelper(Context mcontext) {
			super(mcontext, "verticalMan.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL("DROP TABLE IF EXISTS verticalMan");
			        db.execSQL("CREATE TABLE verticalMan (_id INTEGER PRIMARY KEY ,"
			                + "timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
			                + "lastUserInteraction INTEGER ,"
			                + "mainActivityRunning INTEGER ,"
			                + "persistServiceRunning INTEGER "
			                + ")");
			        // Seeds one row with lastUserInteraction 0 and the other flags null, so the
			        // table starts with exactly one row.
			        ContentValues values = new ContentValues();
					values.put("lastUserInteraction", 0);
					db.insert("verticalMan", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
			// A version change rebuilds the table and its seed row, losing stored values.
			onCreate(db);
		}
	}
	
	public DatabaseHolder(Context context) {
		helper = new VerticalManHelper(context);

	}
	public  void close (){
		
		helper.close();
	}
	
	public SQLiteOpenHelper getHelper() {
		return helper;
	}

}
