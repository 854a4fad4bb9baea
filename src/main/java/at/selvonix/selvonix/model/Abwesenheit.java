/*
 * An absence from von to bis, both days inclusive when checked, with both dates defaulting to the
 * day the object is created. The check only requires a non-empty grund.
 */
package at.selvonix.selvonix.model;

import org.joda.time.LocalDate;

public class Abwesenheit {
	public LocalDate von = new LocalDate();
	public LocalDate bis = new LocalDate();
	public String grund = "";
	
	public void configCheck() throws Exception {
		if (grund.isEmpty()) {
			throw new Exception("Config parse error (Abwesenheit): missing required fields");
		}
	}
}
