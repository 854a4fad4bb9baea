/*
 * Groups weekly opening entries, absence periods and holiday dates for one feature. Its check runs
 * the base check, then every Oeffnungszeit, then every Abwesenheit; holiday dates are not checked.
 */
package at.selvonix.selvonix.model;

import java.util.ArrayList;

import org.joda.time.LocalDate;

public class Oeffnungszeiten extends Feature {
	public Oeffnungszeiten(int seq) {
		super(seq);
	}
	public String attachments = "";
	public ArrayList<Oeffnungszeit> öffnungszeiten = new ArrayList<Oeffnungszeit>();
	public ArrayList<Abwesenheit> abwesenheiten = new ArrayList<Abwesenheit>();
	public ArrayList<LocalDate> feiertage = new ArrayList<LocalDate>();
	@Override
	public void configCheck() throws Exception {
		super.configCheck();
		for (Oeffnungszeit ö : öffnungszeiten) {
			ö.configCheck();
		}
		for (Abwesenheit a : abwesenheiten) {
			a.configCheck();
		}
	}
}
