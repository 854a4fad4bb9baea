/*
 * Checks config updates against StandInServer serving version 2 of the bundled config, with a
 * rewritten news page and a third news item. Each test starts MainActivity and runs the services
 * the start queued, then reads the unpacked news page, the server log, the tab badge and
 * notifications.
 */
package at.selvonix.selvonix;

import static at.selvonix.selvonix.TestApp.config;
import static at.selvonix.selvonix.TestApp.context;
import static at.selvonix.selvonix.TestApp.edit;
import static at.selvonix.selvonix.TestApp.install;
import static at.selvonix.selvonix.TestApp.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	static final String NEWS_ITEM_2 = "<news_item id=\"2\" titel=\"Neue Öffnungszeiten\"/>";
	static final String NEW_NEWS = "<p>Sommerfest am Samstag</p>";
	@Rule
	public TestApp.Server db = new TestApp.Server();

	/** The bundled config at version 2 on the server, with a changed news page and a new item. */
	@Before
	public void serveNewerConfig() throws Exception {
		FileUtils.writeStringToFile(new File(db.served, "news/index.html"), NEW_NEWS, StandardCharsets.UTF_8);
		// This runs after the news page is rewritten, so that page's md5 is renewed for its new
		// text.
		edit(db.served, "version=\"1\"", "version=\"2\"", NEWS_ITEM_2, NEWS_ITEM_2 + "<news_item id=\"3\" titel=\"Sommerfest\"/>");
	}

	static String newsPage() throws Exception {
		return FileUtils.readFileToString(new File(context().getFilesDir(), "config/news/index.html"), StandardCharsets.UTF_8);
	}

	static List<Notification> notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void startUpdatesChangedPartsAndRebuildsTheForegroundScreenWithBadge() throws Exception {
		MainActivity activity = start().get();
		Start.runStartedServices();
		assertEquals(NEW_NEWS, newsPage());
		assertFalse(new File(context().getFilesDir(), "config-2").exists());
		String lines = db.log("config_feedback");
		// Only the changed news page is fetched, and the unchanged kontakt part is not.
		assertTrue(lines, lines.contains("part 2//news/index.html"));
		assertFalse(lines, lines.contains("kontakt"));
		assertTrue(lines, lines.contains("config_feedback.php {t=t71demo, p=android, v=1.0, pg=2, cv=1, ec=0, em=OK"));
		ActionBar bar = activity.getSupportActionBar();
		// The foreground activity's tabs are rebuilt from the new config, and the second tab
		// carries a badge for the one new item.
		assertEquals(9, bar.getTabCount());
		assertEquals(R.drawable.badge_1, shadowOf(bar.getTabAt(1).getIcon()).getCreatedFromResId());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void inTheBackgroundANotificationOpensTheAppWithBadge() throws Exception {
		// Paused and stopped, the app is in the background, so the update posts a notification
		// whose text is the new item's titel. Its content intent reopens MainActivity with the
		// same badge.
		start().pause().stop();
		Start.runStartedServices();
		Notification n = notifications().get(0);
		assertEquals("SelvoNix", shadowOf(n).getContentTitle());
		assertEquals("Sommerfest", shadowOf(n).getContentText());
		Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
		ActionBar bar = start(intents[intents.length - 1]).get().getSupportActionBar();
		assertEquals(R.drawable.badge_1, shadowOf(bar.getTabAt(1).getIcon()).getCreatedFromResId());
	}

	@Test
	public void partWithWrongMd5KeepsTheOldConfigAndReportsError() throws Exception {
		// The page is overwritten after @Before renewed the md5, so the served checksum no longer
		// fits it.
		FileUtils.writeStringToFile(new File(db.served, "news/index.html"), "<p>verfälscht</p>", StandardCharsets.UTF_8);
		start();
		Start.runStartedServices();
		// The part is rejected: the old page stays and the server is told ec=1.
		assertFalse(newsPage().contains("verfälscht"));
		assertFalse(new File(context().getFilesDir(), "config-2").exists());
		String lines = db.log("config_feedback");
		assertTrue(lines, lines.contains("cv=1, ec=1, em=error parsing config"));
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void checksumNamesWithoutLeadingSeparatorUpdateToo() throws Exception {
		// Drops the leading / from every name attribute; edit still renews each md5, since new
		// File(dir, name) reads both forms alike.
		edit(db.served, "name=\"/", "name=\"");
		start();
		Start.runStartedServices();
		assertEquals(NEW_NEWS, newsPage());
	}

	@Test
	public void serverVersionNotNewerChangesNothing() throws Exception {
		// Back to version 1, the installed one, so the server is not newer and nothing is fetched.
		edit(db.served, "version=\"2\"", "version=\"1\"");
		start().pause();
		Start.runStartedServices();
		assertFalse(newsPage().contains(NEW_NEWS));
		// Awaiting pn_register gives the start's server calls time to arrive before the absence of
		// part and feedback lines is checked.
		String lines = db.log("pn_register");
		assertFalse(lines, lines.contains("part ") || lines.contains("config_feedback"));
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void notForcedOnADayAlreadyUpdatedButForcedByTheDebugMenu() throws Exception {
		install(config("debug=\"false\"", "debug=\"true\""));
		// last_updated_day set to today makes the start skip the update, and the reload item
		// offered by debug="true" above then forces it.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("last_updated_day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
		ActivityController<MainActivity> app = start();
		Start.runStartedServices();
		assertFalse(newsPage().contains(NEW_NEWS));
		shadowOf(app.get()).clickMenuItem(R.id.action_reload);
		Start.runStartedServices();
		assertEquals(NEW_NEWS, newsPage());
	}
}
