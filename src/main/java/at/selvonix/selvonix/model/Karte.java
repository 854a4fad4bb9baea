/*
 * A feature holding locations that FragmentFactory hands to the map fragment. Its check validates
 * the base fields, then each Standort, and stops at the first one that fails.
 */
package at.selvonix.selvonix.model;

import java.util.ArrayList;

public class Karte extends Feature {
	public Karte(int seq) {
		super(seq);
	}
	public ArrayList<Standort> standorte = new ArrayList<Standort>();
	@Override
	public void configCheck() throws Exception {
		super.configCheck();
		for (Standort s : standorte) {
			s.configCheck();
		}
	}
}
