/*
 * Base of all configured features, each carrying a titel and a seq. configCheck rejects a null or
 * empty titel, and also a seq left at -1, so a feature built with seq -1 always fails. Subclasses
 * call it first.
 */
package at.selvonix.selvonix.model;

public abstract class Feature {
	public String titel = "";
	public int seq = -1;
	public Feature(int seq) {
		this.seq = seq;
	}
	public void configCheck() throws Exception {
		if (titel == null || titel.isEmpty()) {
			throw new Exception("Config parse error (Feature): missing required fields");
		}
		if (seq == -1) {
			throw new Exception("Config parse error (Feature): missing seq");
		}
	}
}
