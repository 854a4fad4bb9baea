/*
 * A feature whose attachments go to a web view flagged as a gallery; its check adds nothing to the
 * base check.
 */
package at.selvonix.selvonix.model;

public class Gallery extends Feature {
	public Gallery(int seq) {
		super(seq);
	}
	public String attachments = "";
	@Override
	public void configCheck() throws Exception {
		super.configCheck();
	}
}
