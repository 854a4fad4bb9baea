/*
 * Tests MainActivity's navigation layouts, namely fixed and scrollable tabs, a main menu,
 * freestyle feature links and the debug drop-down, plus the news badge, the options menu and back
 * handling. Each test starts the app through start, in some cases after install puts in a config
 * changed by config, and finds a feature's fragment by its title with shown. idle runs pending
 * fragment transactions after each navigation, before the result is checked.
 */
package at.selvonix.selvonix;

import static at.selvonix.selvonix.FeaturePagesTest.click;
import static at.selvonix.selvonix.TestApp.config;
import static at.selvonix.selvonix.TestApp.idle;
import static at.selvonix.selvonix.TestApp.install;
import static at.selvonix.selvonix.TestApp.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The layout attributes as the default config has them; config replaces them to pick another
	 * layout.
	 */
	private static final String TABS = "type=\"tabs\" subtype=\"\"";

	static Fragment shown(MainActivity activity, String tag) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment that exists but is hidden counts as not shown, so null means absent or
		// hidden.
		return f != null && f.isVisible() ? f : null;
	}

	static WebView webView(Fragment f) {
		return (WebView) f.getView().findViewById(R.id.webView);
	}

	static Menu optionsMenu(MainActivity activity) {
		// Robolectric shows no options menu, so the menu is filled through onCreatePanelMenu into
		// a RoboMenu.
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	@Test
	public void startShowsOneTabPerFeatureInSeqOrder() {
		MainActivity activity = start().get();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		String[] titles = {"Öffnungszeiten", "News", "Kontakt", "Karte", "Web", "Galerie", "Über uns", "Info", "Sync"};
		assertEquals(titles.length, bar.getTabCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], bar.getTabAt(i).getText());
		}
		// The first tab's page is loaded from the config unpacked under files.
		assertTrue(shadowOf(webView(shown(activity, "Öffnungszeiten"))).getLastLoadedUrl().endsWith("/files/config/oeffnungszeiten/index.html"));
	}

	@Test
	public void fixedTabsShowTheirFeatureAndKeepTheFragment() {
		MainActivity activity = start().get();
		ActionBar bar = activity.getSupportActionBar();
		Fragment first = shown(activity, "Öffnungszeiten");
		bar.selectTab(bar.getTabAt(2));
		idle();
		assertNull(shown(activity, "Öffnungszeiten"));
		// Only the selected tab's fragment is visible; the first one is hidden.
		assertTrue(shadowOf(webView(shown(activity, "Kontakt"))).getLastLoadedUrl().endsWith("/config/kontakt/index.html"));
		bar.selectTab(bar.getTabAt(0));
		idle();
		// assertSame shows the first fragment was kept, not made anew.
		assertSame(first, shown(activity, "Öffnungszeiten"));
	}

	@Test
	public void newsTabBadgeShowsTheCountUpToNineAndClearsWhenOpened() {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("at.selvonix.selvonix.newNewsItems", 3);
		ActionBar bar = start(intent).get().getSupportActionBar();
		// Three new items give badge_3, on the News tab only; selecting the tab removes it.
		assertEquals(R.drawable.badge_3, shadowOf(bar.getTabAt(1).getIcon()).getCreatedFromResId());
		bar.selectTab(bar.getTabAt(1));
		assertNull(bar.getTabAt(1).getIcon());

		bar = start(intent.putExtra("at.selvonix.selvonix.newNewsItems", 12)).get().getSupportActionBar();
		// Counts above nine show badge_9.
		assertEquals(R.drawable.badge_9, shadowOf(bar.getTabAt(1).getIcon()).getCreatedFromResId());
		assertNull(bar.getTabAt(0).getIcon());
	}

	@Test
	public void scrollableTabsHaveOnePagePerFeatureWithUpperCaseTitles() throws Exception {
		install(config(TABS, "type=\"tabs\" subtype=\"scrollable\""));
		MainActivity activity = start().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(9, pager.getAdapter().getCount());
		// Titles are upper-cased, umlauts and spaces included.
		assertEquals("ÖFFNUNGSZEITEN", pager.getAdapter().getPageTitle(0));
		assertEquals("ÜBER UNS", pager.getAdapter().getPageTitle(6));
	}

	@Test
	public void mainMenuButtonOpensItsFeatureAndBackReturns() throws Exception {
		install(config(TABS, "type=\"mainmenu\" subtype=\"\""));
		MainActivity activity = start().get();
		LinearLayout menu = (LinearLayout) activity.findViewById(R.id.menuLayout);
		// One button per feature, in the same order as the tabs.
		assertEquals(9, menu.getChildCount());
		Button kontakt = (Button) menu.getChildAt(2);
		assertEquals("Kontakt", kontakt.getText());
		kontakt.performClick();
		idle();
		assertEquals(R.id.frameLayout, ((android.view.View) shown(activity, "Kontakt").getView().getParent()).getId());
		activity.onBackPressed();
		idle();
		assertNull(shown(activity, "Kontakt"));
		// Back closes the opened feature but keeps the activity.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void freestyleShowsFirstFeatureAndFeatureLinksNavigate() throws Exception {
		install(config(TABS, "type=\"freestyle\" subtype=\"\""));
		MainActivity activity = start().get();
		Fragment first = shown(activity, "Öffnungszeiten");
		WebView wv = webView(first);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "feature://2");
		idle();
		Fragment kontakt = shown(activity, "Kontakt");
		assertNotNull(kontakt);
		activity.onBackPressed();
		idle();
		assertSame(first, shown(activity, "Öffnungszeiten"));
		shadowOf(webView(first)).getWebViewClient().shouldOverrideUrlLoading(webView(first), "feature://2");
		idle();
		// Following the link again reuses the same fragment.
		assertSame(kontakt, shown(activity, "Kontakt"));
	}

	@Test
	public void debugMenuSwitchesToTheNavigationDropDown() throws Exception {
		install(config("debug=\"false\"", "debug=\"true\""));
		MainActivity activity = start().get();
		assertNotNull(optionsMenu(activity).findItem(R.id.action_reload));
		// Switching the layout finishes the activity and starts it again with the layout name as
		// an extra.
		shadowOf(activity).clickMenuItem(R.id.action_layout_navigation);
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals("navigation_logo_top", restart.getStringExtra("layout"));

		activity = start(restart).get();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		assertEquals(9, bar.getNavigationItemCount());
		assertNotNull(shown(activity, "Öffnungszeiten"));
		// The drop-down has one item per feature; choosing item 2 replaces the first feature by
		// Kontakt.
		bar.setSelectedNavigationItem(2);
		idle();
		assertNotNull(shown(activity, "Kontakt"));
		assertNull(shown(activity, "Öffnungszeiten"));
	}

	@Test
	public void normalConfigHasNormalMenuAndIgnoresLayoutOverride() {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("layout", "mainmenu");
		MainActivity activity = start(intent).get();
		// Without debug the reload item is absent and the layout extra changes nothing, so the
		// tabs stay.
		assertNull(optionsMenu(activity).findItem(R.id.action_reload));
		assertNotNull(optionsMenu(activity).findItem(R.id.action_about));
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, activity.getSupportActionBar().getNavigationMode());
	}

	@Test
	public void aboutDialogShowsAppVersionCustomerAndConfigVersion() {
		MainActivity activity = start().get();
		shadowOf(activity).clickMenuItem(R.id.action_about);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Über SelvoNix", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("SelvoNix 1.0"));
		assertTrue(message, message.contains("Muster GmbH"));
		assertTrue(message, message.contains("Config version 1"));
	}

	@Test
	public void backGoesBackInGalleryPageFirst() {
		MainActivity activity = start().get();
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(5));
		idle();
		WebView wv = webView(shown(activity, "Galerie"));
		// Local links stay in the web view; remote ones open outside.
		assertFalse(click(wv, "file:///bild1.html"));
		assertTrue(click(wv, "https://www.example.com/"));
		assertEquals("https://www.example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
		// With two history entries the web view can go back, so the first back goes back once in
		// the page and keeps the activity; the second finishes it.
		shadowOf(wv).pushEntryToHistory(shadowOf(wv).getLastLoadedUrl());
		shadowOf(wv).pushEntryToHistory("file:///bild1.html");
		activity.onBackPressed();
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
