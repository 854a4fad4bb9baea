/*
 * A feature with attachments for the web view's news mode plus a list of items. Its check
 * validates the base fields, then each NewsItem in list order.
 */
package at.selvonix.selvonix.model;

import java.util.ArrayList;

public class News extends Feature {
	public News(int seq) {
		super(seq);
	}
	public String attachments = "";
	public ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();
	@Override
	public void configCheck() throws Exception {
		super.configCheck();
		for (NewsItem ni : newsItems) {
			ni.configCheck();
		}
	}
}
