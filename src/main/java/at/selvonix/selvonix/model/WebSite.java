/*
 * A feature holding a URL that FragmentFactory opens in the web view's external mode. Its check
 * requires the base fields and a non-empty url.
 */
package at.selvonix.selvonix.model;

public class WebSite extends Feature {

	public WebSite(int seq) {
		super(seq);
	}
	
	public String url = "";
	@Override
	public void configCheck() throws Exception {
		super.configCheck();
		if (url.isEmpty()) {
			throw new Exception("Config parse error (WebSite): missing required fields");
		}
	}
}
