/*
 * A feature whose attachments string FragmentFactory passes to a plain web view fragment.
 */
package at.selvonix.selvonix.model;

public class FreeText extends Feature {
	public FreeText(int seq) {
		super(seq);
	}
	public String attachments = "";
}
