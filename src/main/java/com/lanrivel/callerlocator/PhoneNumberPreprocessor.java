package com.lanrivel.callerlocator;

import java.text.ParseException;

public class PhoneNumberPreprocessor {

	/**
	 * Returns an international "+" number, or null when the input is null, shorter than 5
	 * characters or contains no digit at all. Throws ParseException when a local number does not
	 * fit the rules of the locale country.
	 */
	public static String preprocess(String rawNumber, String countryIso, String simCountryIso, boolean clearAlphaFormats) throws ParseException {
		if (rawNumber == null)
			return null;
		else if (rawNumber.startsWith("+")) // already international format
			return rawNumber;
		
		int length = rawNumber.length();
		if (length < 5) // too short
			return null;

		if (!isPureNumeric(rawNumber, length)) { // alphanumeric
			if (isPureAlpha(rawNumber, length)) // alphanumeric caller
				return null;
			// A mixed alphanumeric value is taken as a SIP address, and the extracted part goes
			// through the same rules again. It can throw here or return null if that part is too
			// short.
			return preprocess(extractFromSip(rawNumber), countryIso, simCountryIso, true);
		}
		else if (rawNumber.startsWith("00"))
			return "+" + rawNumber.substring(2); //convert into international format
		
		// For US or CA, an 11-digit number starting with '1' only gets a '+'. A 10-digit number
		// gets "+1", so 4155550123 becomes +14155550123.
		if (countryIso.equalsIgnoreCase("US") || countryIso.equalsIgnoreCase("CA")) { // country with the '1' country code
			if (rawNumber.startsWith("0")) // US does not support starting with '0'
				throw new ParseException("local US number starting with '0'", 0);
			else if (rawNumber.startsWith("1") && length == 11) // try to add the '+' in front of its international number
				return "+" + rawNumber;
			else if (length == 10) // local number, so add international prefix
				return "+1" + rawNumber;
			throw new ParseException("malformed local US number", 0);
		} else if (countryIso.equalsIgnoreCase("GB") && (simCountryIso == null || simCountryIso.equalsIgnoreCase(countryIso))) {
			// 01234567890 becomes +441234567890 by dropping the trunk '0'.
			if (rawNumber.startsWith("0") && length == 11)
				return "+44" + rawNumber.substring(1); // local number, so add international prefix
			throw new ParseException("malformed local GB number", 0);
		} else if (countryIso.equalsIgnoreCase("FR")) {
			if (rawNumber.startsWith("0") && length == 10)
				return "+33" + rawNumber.substring(1); // local number, so add international prefix
			throw new ParseException("malformed local FR number", 0);
		} else if (countryIso.equalsIgnoreCase("CH") && (simCountryIso == null || simCountryIso.equalsIgnoreCase(countryIso))) {
			// No length check is made, so any number with a leading '0' is accepted.
			if (rawNumber.startsWith("0"))
				return "+41" + rawNumber.substring(1); // local number, so add international prefix
			throw new ParseException("malformed local CH number", 0);
		}

		// also reached for GB and CH when the SIM country differs
		throw new ParseException("local number not supported for this country", 0);
	}
	 
	private static boolean isPureNumeric(String rawNumber, int length) {
		for (int i=0; i<length; ++i) {
			if (!Character.isDigit(rawNumber.charAt(i)))
				return false;
		}
		return true;
	}
	
	private static boolean isPureAlpha(String rawNumber, int length) {
		for (int i=0; i<length; ++i) {
			if (Character.isDigit(rawNumber.charAt(i)))
				return false;
		}
		return true;
	}
	
	/**
	 * Returns the text after "sip:", up to the first '_' if an '@' follows it, else up to the
	 * first '@'. So "sip:0612345678@host" gives "0612345678".
	 */
	private static String extractFromSip(String rawNumber) throws ParseException {
		int begin = rawNumber.indexOf("sip:");
		if (begin < 0)
			throw new ParseException("unexpected alphanumeric number format", 0);
        
		int end = rawNumber.indexOf('_', begin);
		if (end < 0 || rawNumber.indexOf('@', end) < 0) { // no '@' after a '_': up to the first '@'
			end = rawNumber.indexOf('@', begin);
			if (end < 0)
				throw new ParseException("unsupported SIP format", 0);
		}

		return rawNumber.substring(begin + 4, end);
	}
	
}
