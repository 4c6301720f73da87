/*
 * Looks up the display name of the contact that matches a phone number through the Android
 * contacts provider, and falls back to "?" when nothing matches or the query fails.
 */
package app.device;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

public abstract class ContactLookup {

	public static String lookupContactName(Context context, String phone) {
		// "?" stays the result when the cursor is null or empty, or when any exception is caught
		// below.
		String contactName = "?";
		Cursor cursor = null;

		Uri uri = Uri.withAppendedPath(
				  ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				  Uri.encode(phone));

		ContentResolver contentResolver = context.getContentResolver();

		try {
			cursor = contentResolver.query(uri, new String[] {
					BaseColumns._ID,
					ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null,
					null);

			if (cursor != null && cursor.getCount() > 0) {
				// This moves from before the first row onto the first row, so only the first match
				// is read even when several contacts share the number.
				cursor.moveToNext();
					
				contactName = cursor.getString(cursor
						.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		} finally {
			// Closing the cursor in finally releases it on both the success path and the exception
			// path.
			if (cursor != null) {
				cursor.close();
			}
		}

		return contactName;
	}
	
}
