package com.lanrivel.callerlocator;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class LookupContact {

	/**
	 * Returns the name of the phone's contact with this number, or null when there is none or the
	 * phone has no contacts provider.
	 */
	public static String getContactName(Context context, String phoneNumber) {
		// Uri.encode keeps a leading "+", "#" or spaces from being read as URI syntax in the
		// appended path segment.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = context.getContentResolver().query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor == null) // no contacts provider
			return null;
		try {
			// When several contacts share the number, the name is taken from whichever row the
			// provider returns first.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
