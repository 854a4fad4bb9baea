/*
 * A feature whose attachments string FragmentFactory hands to a web view fragment; it starts
 * empty.
 */
package at.selvonix.selvonix.model;

public class AboutUs extends Feature {
	public AboutUs(int seq) {
		super(seq);
	}
	public String attachments = "";
}
