/*
 * Watches phone-state broadcasts and drives one call at a time through ringing, off-hook and idle.
 * On ringing it starts a background lookup that finds the caller's contact name and a location for
 * the number, then shows the location in a toast. Off-hook records when the call was answered.
 * Idle shows the call's duration, with the caller's name if one was found, and resets. The call
 * state sits in static fields so that it carries over from one broadcast to the next.
 */
package com.lanrivel.callerlocator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.util.Locale;

public class PhoneStateChangedReceiver extends BroadcastReceiver {
	
	private static final String LOG_TAG = "CL.PhoneStateChangedReceiver";
	private static SharedPreferences prefs = null;
	private static String simCountryIso = null;
	/**
	 * Zero means no answered call is in progress; off-hook stamps it and idle reads it.
	 */
	private static long lastCallStart = 0;
	private static String lastCallerName = null;
	private static AsyncRingingTask ringingTask = null; // the lookup of the current call
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;
		
		// Preferences and the SIM country are loaded lazily on the first broadcast and then
		// reused.
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Log.d(LOG_TAG, prefs.getAll().size() + " preferences loaded");
		}

		// If no TelephonyManager is available, simCountryIso stays null and is retried on the next
		// broadcast; the preprocessor treats a null SIM country as matching the locale country.
		if (simCountryIso == null) {
			TelephonyManager teleMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (teleMgr != null)
				simCountryIso = teleMgr.getSimCountryIso();
		}
		
		String phoneState = intent.getStringExtra("state");
		if (phoneState != null) {
			if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
				ringing(context, intent);
			else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
				offHook(context);
			else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))
				hangUp(context);
		}
	}
	
	private void ringing(Context context, Intent intent) {
		Log.d(LOG_TAG, "PhoneStateChanged.ringing()");

		// Resetting here keeps anything left over from an earlier call from leaking into this one,
		// and clearing ringingTask makes any earlier lookup's name be ignored.
		lastCallStart = 0;
		lastCallerName = null;
		ringingTask = null;
		
		if (prefs.getBoolean("opt_locate_caller", true)) {
			String phoneNumber = intent.getStringExtra("incoming_number");
			// A missing or empty number gets no lookup.
			if (phoneNumber == null || phoneNumber.length() == 0)
				return;
			ringingTask = new AsyncRingingTask(context);
			ringingTask.execute(phoneNumber);
		}
	}
	
	private void offHook(Context context) {
		Log.d(LOG_TAG, "PhoneStateChanged.offHook()");

		lastCallStart = System.currentTimeMillis();
	}
	
	private void hangUp(Context context) {
		Log.d(LOG_TAG, "PhoneStateChanged.hangUp()");
		ringingTask = null; // a lookup still running names no later call

		// A ringing call that ends without being answered lands here, because ringing reset the
		// start time and off-hook never set it.
		if (lastCallStart == 0) { // call not started!?
			lastCallerName = null;
			return;
		}

		if (prefs.getBoolean("opt_vibrate", true))
			((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);

		if (prefs.getBoolean("opt_call_duration", true)) {
			Resources res = context.getResources();
			long duration = System.currentTimeMillis() - lastCallStart;
			// For example, 3725 seconds gives 3725/3600 = 1, 125/60 = 2 and 3725%60 = 5, formatted
			// as "1:02:05".
			duration /= 1000; // in seconds
			
			String message = res.getString(R.string.eof_call) + 
					(lastCallerName != null ? " " + res.getString(R.string.to) + " " + lastCallerName : "") + ".\n" +
					res.getString(R.string.duration) + " " +
					String.format("%d:%02d:%02d", duration / 3600, (duration % 3600) / 60, (duration % 60)) +
					".";
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}

		// Resetting keeps a later idle broadcast without an off-hook from reporting this call
		// again.
		lastCallStart = 0;
		lastCallerName = null;
	}

	private class AsyncRingingTask extends AsyncTask<String, String, String> {

		private Context context;
		
		public AsyncRingingTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String phoneNumber = params[0];
			
			// Handed to the main thread, where hangUp reads it. It stays null for callers who are
			// not in the contacts.
			String callerName = LookupContact.getContactName(context, phoneNumber);
			publishProgress(callerName);
			// The name is published before this check, so the hang-up message can still use it
			// when known contacts get no location toast.
			if (callerName != null && prefs.getBoolean("opt_only_unknown", false))
				return null;

			try {
				// The device locale's country is treated as the home country; a ParseException or
				// a null result means no toast is shown.
				phoneNumber = PhoneNumberPreprocessor.preprocess(phoneNumber, Locale.getDefault().getCountry(), simCountryIso, false);
			}
			catch(ParseException e) {
				return null;
			}

			if (phoneNumber == null)
				return null; // invalid phone number

			String location = null;
			// Personal prefixes take priority over the application database; an IOException is
			// logged and falls through to the database lookup.
			try {
				location = PersonalPrefixContainer.getCallingLocation(context, phoneNumber);
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage());
			}
			if (location != null) {
				Log.d(LOG_TAG, "location (" + location + ") found in personal prefixes");
			} else {
				location = LookupLocation.getCallingLocation(context, phoneNumber);
				if (location != null) {
					Log.d(LOG_TAG, "location (" + location + ") found in application database");
				} else { // location not found
					Log.d(LOG_TAG, "location not found");
					location = context.getResources().getString(R.string.unknown_location);
				}
			}
			return location;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Only the current call's task may set the name; a task that ringing or hangUp has
			// already dropped is ignored.
			if (ringingTask == this)
				lastCallerName = values[0];
		}

		@Override
		protected void onPostExecute(String location) {
			if (location == null)
				return;
			// The option is stored as a string; 0 shows nothing, and any value other than 1, 2 or
			// 4 shows nothing either.
			switch (Integer.parseInt(prefs.getString("opt_toast_duration", "2"))) {
				case 0:
					break;
				case 1:
					Toast.makeText(context, location, Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(context, location, Toast.LENGTH_LONG).show();
					break;
				case 4:
					// shown twice to double the display time
					Toast.makeText(context, location, Toast.LENGTH_LONG).show();
					Toast.makeText(context, location, Toast.LENGTH_LONG).show();
					break;
			}
		}
		
	}
}
