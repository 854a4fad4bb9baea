/*
 * A news entry that needs an id other than -1 and a non-empty titel. id is tested first, so an
 * entry missing both reports only the missing id.
 */
package at.selvonix.selvonix.model;

public class NewsItem {
	public int id = -1;
	public String titel = "";
	public void configCheck() throws Exception {
		if (id == -1) {
			throw new Exception("Config parse error (NewsItem): missing id");
		} else if (titel == null || titel.isEmpty()) {
			throw new Exception("Config parse error (NewsItem): missing titel");
		}
	}
}
