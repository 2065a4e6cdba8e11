package com.lanrivel.callerlocator;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class LookupLocation {

	// the bundled database: <prefix number="+1415" location="San Francisco, CA" /> entries
	private static final int[] DATABASE = { R.xml.countries, R.xml.us, R.xml.canada, R.xml.uk, R.xml.france, R.xml.ch, R.xml.india1 };

	/**
	 * Returns the location of the longest prefix of the bundled database that the international
	 * number starts with, or null when none matches.
	 */
	public static String getCallingLocation(Context context, String phoneNumber) {
		String location = null;
		int longest = 0;
		// Every file is parsed on each call. A match found in one file is kept unless a later file
		// has a strictly longer prefix.
		for (int id : DATABASE) {
			XmlResourceParser parser = context.getResources().getXml(id);
			try {
				// getEventType() starts at START_DOCUMENT, so the loop visits every event from the
				// top.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event != XmlPullParser.START_TAG || !parser.getName().equals("prefix"))
						continue;
					String prefix = parser.getAttributeValue(null, "number");
					// Strictly longer wins, so for equal lengths the earlier file keeps its
					// location. For example, "+1415" replaces a "+1" match.
					if (prefix.length() > longest && phoneNumber.startsWith(prefix)) {
						longest = prefix.length();
						location = parser.getAttributeValue(null, "location");
					}
				}
			} catch (XmlPullParserException | IOException e) { // a bundled file that does not parse is a bug of the build
				throw new IllegalStateException("bundled database unreadable", e);
			} finally {
				parser.close();
			}
		}
		return location;
	}
}
