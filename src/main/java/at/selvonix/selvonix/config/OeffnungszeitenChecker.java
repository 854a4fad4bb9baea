/*
 * Decides whether the configured place is open right now from every Oeffnungszeiten feature in the
 * config. A matching absence closes it for the whole day at once. A holiday date switches matching
 * to "Feiertag" entries. Otherwise any non-rest entry for today's weekday whose time window
 * contains the current time makes the result true.
 */
package at.selvonix.selvonix.config;

import android.util.Log;

import at.selvonix.selvonix.model.Abwesenheit;
import at.selvonix.selvonix.model.Feature;
import at.selvonix.selvonix.model.Oeffnungszeit;
import at.selvonix.selvonix.model.Oeffnungszeiten;
import at.selvonix.selvonix.model.SelvoNix;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class OeffnungszeitenChecker {
	public boolean isOpen(SelvoNix r) {
		boolean rval = false;
		LocalDate dateNow = new LocalDate();
		DateTimeZone defaultTZ = DateTimeZone.getDefault();
		// This subtracts the zone's standard offset, which ignores daylight saving, from the local
		// time. For example, with a +1h standard offset, local 14:30 becomes 13:30 before it is
		// compared with o.von and o.bis.
		LocalTime timeNow = new LocalTime().minusMillis(defaultTZ.getStandardOffset((new DateTime()).getMillis()));
		Log.d("at.selvonix.selvonix", "timeNow = " + timeNow.toString());
		for(Feature f : r.features) {
			if (f instanceof Oeffnungszeiten) {
				Oeffnungszeiten oe = (Oeffnungszeiten)f;
				boolean abwesend = false;
				for(Abwesenheit a : oe.abwesenheiten) {
					// The first and last day of an absence count as absent too.
					if (!dateNow.isBefore(a.von) && !dateNow.isAfter(a.bis)) {
						abwesend = true;
					}
				}
				if (abwesend) {
					// This returns false at once, even if an earlier Oeffnungszeiten feature had
					// already set rval to true.
					return false;
				}
				boolean feiertag = false;
				for (LocalDate d : oe.feiertage) {
					if (dateNow.equals(d)) {
						feiertag = true;
					}
				}
				for(Oeffnungszeit o : oe.öffnungszeiten) {
					// Only the capitalised day names match here. On a holiday, only "Feiertag"
					// entries apply.
					if (!o.ruhetag && (o.wochentag.equals("Montag") && dateNow.getDayOfWeek() == DateTimeConstants.MONDAY && !feiertag ||
							o.wochentag.equals("Dienstag") && dateNow.getDayOfWeek() == DateTimeConstants.TUESDAY && !feiertag ||
							o.wochentag.equals("Mittwoch") && dateNow.getDayOfWeek() == DateTimeConstants.WEDNESDAY && !feiertag ||
							o.wochentag.equals("Donnerstag") && dateNow.getDayOfWeek() == DateTimeConstants.THURSDAY && !feiertag ||
							o.wochentag.equals("Freitag") && dateNow.getDayOfWeek() == DateTimeConstants.FRIDAY && !feiertag ||
							o.wochentag.equals("Samstag") && dateNow.getDayOfWeek() == DateTimeConstants.SATURDAY && !feiertag ||
							o.wochentag.equals("Sonntag") && dateNow.getDayOfWeek() == DateTimeConstants.SUNDAY && !feiertag ||
							o.wochentag.equals("Feiertag") && feiertag)) {
						// Both bounds are exclusive, so exactly at von, or exactly at bis, counts
						// as closed.
						if (timeNow.isAfter(o.von) && timeNow.isBefore(o.bis)) {
							rval = true;
						}
					}
				}
			}
		}
		// False when no Oeffnungszeiten feature exists or no entry matched.
		return rval;
	}
}
