/*
 * Each test pins down how preprocess turns a raw incoming number, the network country and the SIM
 * country into an international "+" number, and which inputs it must reject with a ParseException
 * or turn into null. Every call passes false as the last argument, so only that mode is covered
 * here.
 */
package com.lanrivel.callerlocator;

import static com.lanrivel.callerlocator.PhoneNumberPreprocessor.preprocess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.text.ParseException;

import org.junit.Test;

public class PhoneNumberPreprocessorTest {

	private static void assertRejected(String number, String country, String simCountry) {
		assertThrows(ParseException.class, () -> preprocess(number, country, simCountry, false));
	}

	@Test
	public void usAndCanada() throws Exception {
		// Ten US digits gain "+1", and a leading 1 is kept as the country code, even with no SIM
		// country.
		assertEquals("+14155550123", preprocess("4155550123", "US", "us", false));
		assertEquals("+15145550123", preprocess("15145550123", "CA", null, false));
		// US numbers starting with 0, or with nine digits, are rejected rather than returned as
		// null.
		assertRejected("0155550123", "US", null);
		assertRejected("415555012", "US", null);
	}

	@Test
	public void greatBritainAndSwitzerlandNeedTheirSim() throws Exception {
		// For GB the leading 0 becomes "+44" when no SIM country is given.
		assertEquals("+441234567890", preprocess("01234567890", "GB", null, false));
		assertEquals("+4122123", preprocess("022123", "CH", "ch", false)); // no length check
		assertRejected("0123456789", "GB", "gb");
		assertRejected("1221234567", "CH", null);
		// A SIM from another country makes GB and CH numbers unusable, while France converts even
		// with a German SIM.
		assertRejected("01234567890", "GB", "fr");
		assertRejected("0221234567", "CH", "de");
	}

	@Test
	public void franceAndOthers() throws Exception {
		assertEquals("+33612345678", preprocess("0612345678", "FR", "de", false));
		assertRejected("061234567", "FR", null);
		// DE has no local rule here, so its national numbers are rejected.
		assertRejected("0301234567", "DE", null);
	}

	@Test
	public void internationalNumbers() throws Exception {
		// A leading "00" or "+" passes as international whatever the country.
		assertEquals("+49301234567", preprocess("0049301234567", "US", null, false));
		assertEquals("+4122", preprocess("+4122", "DE", null, false));
	}

	@Test
	public void sipAddresses() throws Exception {
		// Only the digits between "sip:" and "@" count; an underscore suffix is dropped, and an
		// underscore in the host does not matter.
		assertEquals("+33612345678", preprocess("sip:0612345678@host", "FR", null, false));
		assertEquals("+33612345678", preprocess("sip:0612345678_x@host", "FR", null, false));
		assertEquals("+33612345678", preprocess("sip:0612345678@my_host", "FR", null, false));
		// A too short SIP user gives null, but a tel: URI or a missing "@" is rejected.
		assertNull(preprocess("sip:061@host", "FR", null, false)); // too short
		assertRejected("tel:0612345678@host", "FR", null);
		assertRejected("sip:0612345678", "FR", null);
	}

	@Test
	public void unusableNumbersGiveNull() throws Exception {
		assertNull(preprocess(null, "US", null, false));
		assertNull(preprocess("1234", "US", null, false));
		assertNull(preprocess("PRIVATE", "US", null, false));
	}
}
