/*
 * A feature whose attachments string FragmentFactory passes to a web view; its check adds nothing
 * to the base check.
 */
package at.selvonix.selvonix.model;

public class Sync extends Feature {
	public Sync(int seq) {
		super(seq);
	}
	public String attachments = "";
	@Override
	public void configCheck() throws Exception {
		super.configCheck();
	}
}
