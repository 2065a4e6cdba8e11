package com.lanrivel.callerlocator;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class PersonalPrefixContainer {

	// the user's prefixes: UTF-8 lines "prefix=location", such as "+4122=Geneva"
	private static final String FILE_NAME = "personal_prefixes";

	/**
	 * Returns the location of the longest personal prefix that the international number starts
	 * with, or null when none matches or there are no personal prefixes yet.
	 */
	public static String getCallingLocation(Context context, String phoneNumber) throws IOException {
		// A missing file is the normal state before the user saves any prefix. The check avoids a
		// FileNotFoundException from openFileInput.
		if (!context.getFileStreamPath(FILE_NAME).exists())
			return null; // no personal prefixes
		Properties prefixes = new Properties();
		try (InputStream in = context.openFileInput(FILE_NAME)) {
			// The Reader overload makes load use UTF-8 instead of the stream overload's
			// ISO-8859-1.
			prefixes.load(new InputStreamReader(in, "UTF-8"));
		}

		String longest = null;
		for (String prefix : prefixes.stringPropertyNames()) {
			// Two different prefixes of the same length cannot both start one number, so ties
			// never arise.
			if (phoneNumber.startsWith(prefix) && (longest == null || prefix.length() > longest.length()))
				longest = prefix;
		}
		return longest != null ? prefixes.getProperty(longest) : null;
	}
}
