/*
 * Drives the receiver the way the system does, by sending phone-state broadcasts under Robolectric
 * and checking the toasts and vibration that result. RINGING shows the caller's location, and
 * OFFHOOK followed by IDLE ends a call with a vibration and a duration toast. The tests steer this
 * through the default SharedPreferences options, the app's personal prefix file and a faked
 * contacts cursor. The tests expect the emulated network country to be the US, so ten-digit
 * numbers resolve to US locations.
 */
package com.lanrivel.callerlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateChangedReceiverTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private ShadowVibrator vibrator;

	@Before
	public void setUp() throws Exception {
		// the receiver keeps these for the life of the process, and Robolectric keeps static fields
		for (String name : new String[] { "prefs", "simCountryIso" }) {
			// Clearing both fields stops values cached by an earlier test from reaching this one;
			// renaming either field makes every test fail with NoSuchFieldException.
			Field field = PhoneStateChangedReceiver.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the lookup ends within the broadcast
		vibrator = shadowOf((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE));
	}

	// sends the broadcast as Android does; the manifest's registration delivers it
	private void broadcast(String state, String number) {
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", state).putExtra("incoming_number", number));
		// Running the main looper until it is idle lets the receiver and the work it posts finish
		// before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void call(String number, long seconds) {
		broadcast(TelephonyManager.EXTRA_STATE_RINGING, number);
		broadcast(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// Advancing the clock sets the reported duration, e.g. 65 seconds shows as 0:01:05.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		broadcast(TelephonyManager.EXTRA_STATE_IDLE, null);
	}

	private void assertLocated(String number, String location, int duration) {
		ShadowToast.reset();
		broadcast(TelephonyManager.EXTRA_STATE_RINGING, number);
		assertEquals(location, ShadowToast.getTextOfLatestToast());
		assertEquals(duration, ShadowToast.getLatestToast().getDuration());
	}

	private void assertNotLocated(String number) {
		ShadowToast.reset();
		broadcast(TelephonyManager.EXTRA_STATE_RINGING, number);
		// No toast at all, not even one reading "Unknown location".
		assertEquals(0, ShadowToast.shownToastCount());
	}

	// the phone's contacts, which Robolectric lacks: the row that they give for this number
	private void addContact(String number, String name) {
		// The URI is built the same way as the contact lookup builds it, so the receiver's query
		// gets this cursor.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		shadowOf(context.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			@Override public String getString(int column) { return name; }
			@Override public void close() {}
		});
	}

	@Test
	public void endOfCallVibratesAndShowsDuration() {
		broadcast(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// 3725 seconds is 1 hour, 2 minutes and 5 seconds, hence "1:02:05".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3725));
		broadcast(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals(300, vibrator.getMilliseconds());
		assertEquals("End of call.\nDuration: 1:02:05.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unansweredCallReportsNothing() {
		broadcast(TelephonyManager.EXTRA_STATE_RINGING, "4155550123");
		// IDLE straight after RINGING, with no OFFHOOK, is not an ended call.
		broadcast(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertFalse(vibrator.isVibrating());
		assertEquals(1, ShadowToast.shownToastCount()); // the location only
	}

	@Test
	public void endOfCallOptionsTurnEachOff() {
		prefs.edit().putBoolean("opt_vibrate", false).commit();
		// An empty number gets no location toast, so the single toast is the duration toast. After
		// the second call the count stays at 1, because turning off opt_call_duration adds no
		// toast.
		call("", 5);
		assertFalse(vibrator.isVibrating());
		assertEquals(1, ShadowToast.shownToastCount());

		prefs.edit().putBoolean("opt_vibrate", true).putBoolean("opt_call_duration", false).commit();
		call("", 5);
		assertTrue(vibrator.isVibrating());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void contactNameReachesEndOfCall() {
		// The name found while ringing is kept until the end of that call only; the next, unknown
		// number gets the plain text.
		addContact("4155550123", "Alice");
		call("4155550123", 65);
		assertEquals("End of call to Alice.\nDuration: 0:01:05.", ShadowToast.getTextOfLatestToast());
		call("2125550123", 65);
		assertEquals("End of call.\nDuration: 0:01:05.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lateLookupNamesNoOtherCall() {
		List<Runnable> lookups = new ArrayList<>();
		// The lookups are collected instead of run, so the call ends first.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add); // the lookup is still running
		addContact("4155550123", "Alice");
		call("4155550123", 65); // answered and ended before the lookup ends
		// The late result is delivered only after the call ended.
		lookups.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// The outgoing call must not be named after Alice, and its duration is zero because the
		// clock is not advanced.
		broadcast(TelephonyManager.EXTRA_STATE_OFFHOOK, null); // then an outgoing call
		broadcast(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals("End of call.\nDuration: 0:00:00.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyUnknownSkipsContacts() {
		prefs.edit().putBoolean("opt_only_unknown", true).commit();
		addContact("4155550123", "Alice");
		assertNotLocated("4155550123");
		assertLocated("2125550123", "New York, NY", Toast.LENGTH_LONG);
	}

	@Test
	public void personalPrefixesComeFirst() throws Exception {
		try (FileOutputStream out = context.openFileOutput("personal_prefixes", Context.MODE_PRIVATE)) {
			// "+1" and "+1415" both match 4155550123, and the longer one wins. Both take
			// precedence over the bundled "San Francisco, CA", while 2125550123 matches only "+1".
			out.write("+1=America\n+1415=Bay Area\n".getBytes("UTF-8"));
		}
		assertLocated("4155550123", "Bay Area", Toast.LENGTH_LONG);
		assertLocated("2125550123", "America", Toast.LENGTH_LONG);
	}

	@Test
	public void unreadablePersonalPrefixesFallBack() {
		// A directory at the file's path passes the existence check but cannot be opened as a
		// file, and the bundled database still answers.
		context.getFileStreamPath("personal_prefixes").mkdirs();
		assertLocated("4155550123", "San Francisco, CA", Toast.LENGTH_LONG);
	}

	@Test
	public void locatesFromBundledDatabase() {
		assertLocated("4155550123", "San Francisco, CA", Toast.LENGTH_LONG);
		// "0049" is read as "+49" and matched to a country entry, while the test expects no entry
		// to match "+81".
		assertLocated("0049301234567", "Germany", Toast.LENGTH_LONG);
		assertLocated("0081312345678", "Unknown location", Toast.LENGTH_LONG);
	}

	@Test
	public void toastDurationOption() {
		// "0" hides the location toast, "1" makes it short and "4" makes it long.
		prefs.edit().putString("opt_toast_duration", "0").commit();
		assertNotLocated("4155550123");
		prefs.edit().putString("opt_toast_duration", "1").commit();
		assertLocated("4155550123", "San Francisco, CA", Toast.LENGTH_SHORT);
		prefs.edit().putString("opt_toast_duration", "4").commit();
		assertLocated("4155550123", "San Francisco, CA", Toast.LENGTH_LONG);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void locatesNothingWithoutUsableNumber() {
		assertNotLocated("");
		assertNotLocated("1234"); // too short
		assertNotLocated("PRIVATE");
		// 0155550123 is rejected as a US number, and with opt_locate_caller off even a valid
		// number shows nothing.
		assertNotLocated("0155550123"); // no US local number
		prefs.edit().putBoolean("opt_locate_caller", false).commit();
		assertNotLocated("4155550123");
	}
}
