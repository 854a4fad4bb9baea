/*
 * Display layout settings. type must be tabs, mainmenu or freestyle, in any case. subtype may be
 * empty or "scrollable", in any case. A null type or subtype fails with the missing-fields message
 * before any value test.
 */
package at.selvonix.selvonix.model;

public class Layout {
	public String type = "";
	public String subtype = "";
	public void configCheck() throws Exception {
		if (type == null || type.isEmpty() ||
				subtype == null) {
			throw new Exception("Config parse error (layout): missing required fields");
		} else if (!type.equalsIgnoreCase("tabs") && !type.equalsIgnoreCase("mainmenu") && !type.equalsIgnoreCase("freestyle")) {
			throw new Exception("Config parse error (layout): unknown type " + type);
		}
		// An empty subtype is allowed; any other value except "scrollable" is rejected, e.g.
		// "Scrollable" passes but "fixed" fails.
		if (!subtype.isEmpty() && !subtype.equalsIgnoreCase("scrollable")) {
			throw new Exception("Config parse error (layout): unknown subtype " + subtype);
		}
	}
}
