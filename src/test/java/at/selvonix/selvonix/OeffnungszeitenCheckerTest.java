/*
 * Probes OeffnungszeitenChecker.isOpen on the bundled config at set hours of 2026. Each probe
 * fixes Joda-Time's clock and rebuilds the model, and each test ends on system time again.
 */
package at.selvonix.selvonix;

import static at.selvonix.selvonix.TestApp.config;
import static at.selvonix.selvonix.TestApp.context;
import static at.selvonix.selvonix.TestApp.install;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.selvonix.selvonix.config.AppConfig;
import at.selvonix.selvonix.config.OeffnungszeitenChecker;
import at.selvonix.selvonix.model.SelvoNix;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules, on the bundled config: Mo-Fr 07-16, Feiertag 09-12, frei 2026-12-08, absent 24.12.-06.01. */
@RunWith(RobolectricTestRunner.class)
public class OeffnungszeitenCheckerTest {
	@Before
	public void utc() {
		// openAt builds UTC instants, and a UTC default zone keeps those hours from moving with
		// the machine's zone.
		DateTimeZone.setDefault(DateTimeZone.UTC);
	}

	@After
	public void systemTime() {
		DateTimeUtils.setCurrentMillisSystem();
	}

	static boolean openAt(int month, int day, int hour) throws Exception {
		DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, month, day, hour, 0, DateTimeZone.UTC).getMillis());
		SelvoNix app = new AppConfig(context()).reloadModel("config", true);
		return new OeffnungszeitenChecker().isOpen(app);
	}

	@Test
	public void weekdayIsOpenOnlyInsideItsHours() throws Exception {
		// 14.12.2026 is a Monday and 13.12. is a Sunday.
		assertTrue(openAt(12, 14, 10));
		assertFalse(openAt(12, 14, 6));
		assertFalse(openAt(12, 13, 10));
	}

	@Test
	public void freiDateUsesOnlyFeiertagHours() throws Exception {
		// 8.12.2026 is a Tuesday, but as the frei date it opens only 09-12.
		assertTrue(openAt(12, 8, 10));
		assertFalse(openAt(12, 8, 14));
		install(config("<Feiertag von=\"09:00+00\" bis=\"12:00+00\"/>", ""));
		assertFalse(openAt(12, 8, 10));
	}

	@Test
	public void absenceClosesWithinItsDates() throws Exception {
		// 28.12. lies inside the absence and 24.12. is its first day, while Monday 21.12. is
		// outside it.
		assertFalse(openAt(12, 28, 10));
		assertFalse(openAt(12, 24, 10));
		assertTrue(openAt(12, 21, 10));
	}
}
