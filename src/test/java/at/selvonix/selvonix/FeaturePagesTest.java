/*
 * Tests the feature pages that MainActivity shows in web views, reached by selecting their tab
 * through page. Robolectric runs no JavaScript, so links go straight to the web view client via
 * click, and form sends and shares go straight to the Android bridge via bridge. The Server rule
 * db answers the app's requests and records them for log, and results are read from toasts,
 * started activities and the last URL each web view loaded. activity is kept across page calls
 * within one test; setting it to null makes the next call start the app anew, e.g. after the
 * network or clock changed.
 */
package at.selvonix.selvonix;

import static at.selvonix.selvonix.MainActivityTest.shown;
import static at.selvonix.selvonix.MainActivityTest.webView;
import static at.selvonix.selvonix.TestApp.config;
import static at.selvonix.selvonix.TestApp.context;
import static at.selvonix.selvonix.TestApp.edit;
import static at.selvonix.selvonix.TestApp.idle;
import static at.selvonix.selvonix.TestApp.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FeaturePagesTest {
	/**
	 * The form fields as one JSON string, as the contact page hands them to the bridge.
	 */
	static final String FORM = "{\"contact_name\":\"Eva\",\"contact_sender\":\"eva@example.com\",\"contact_message\":\"Hallo\"}";
	@Rule
	public TestApp.Server db = new TestApp.Server();
	/**
	 * Set by the first page call of a test; later calls switch tabs in the same activity.
	 */
	MainActivity activity;

	@After
	public void systemTime() {
		// Tests that fix the Joda clock would otherwise leave it fixed for later tests.
		DateTimeUtils.setCurrentMillisSystem();
	}

	WebView page(int tab) {
		if (activity == null) {
			activity = start().get();
		}
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(tab));
		// The tab change commits a fragment transaction; idle runs it before the fragment is
		// looked up by the tab's text.
		idle();
		return webView(shown(activity, activity.getSupportActionBar().getTabAt(tab).getText().toString()));
	}

	static boolean click(WebView wv, String url) {
		// True means the app handled the link itself; false means the web view would load it.
		return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
	}

	static WebViewFragment.JavascriptInterface bridge(WebView wv) {
		return (WebViewFragment.JavascriptInterface) shadowOf(wv).getJavascriptInterface("Android");
	}

	@Test
	public void contactFormReachesTheServerAndTheSenderIsFilledInNextTime() throws Exception {
		WebView wv = page(2);
		// The contact link makes the page run its own send function, which on a device calls the
		// bridge; here the bridge is called directly.
		click(wv, "selvonix:contact");
		assertEquals("javascript:contactSendAndroid();", shadowOf(wv).getLastLoadedUrl());
		bridge(wv).sendContactForm(FORM);
		assertEquals("Kontaktformular erfolgreich versandt!", ShadowToast.getTextOfLatestToast());
		String iid = Installation.installationId(context());
		// The installation id has 32 characters and is the same on a second call, so it is kept
		// rather than made per call.
		assertEquals(32, iid.length());
		assertEquals(iid, Installation.installationId(context()));
		// The request carries token, platform, version, page, config version and installation id
		// ahead of the form fields.
		assertTrue(db.log("contact_form").contains("contact_form.php {t=t71demo, p=android, v=1.0, pg=2, cv=1, iid=" + iid
				+ ", contact_name=Eva, contact_sender=eva@example.com, contact_message=Hallo}"));

		WebViewClient client = shadowOf(wv).getWebViewClient();
		// When the contact page finishes loading again, the sender from the last send is filled
		// into the form.
		client.onPageFinished(wv, "file:///kontakt/index.html");
		assertEquals("javascript:$('#contact_sender').val(\"eva@example.com\");", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void contactFormErrorLineAndNoNetworkGiveTheirToasts() throws Exception {
		// The served config gets another token, so the server answers with an error line, which
		// the toast repeats after its prefix.
		edit(db.served, "t71demo", "anderes");
		WebView wv = page(2);
		bridge(wv).sendContactForm(FORM);
		assertEquals("Fehler beim Senden des Kontaktformulars: ERROR wrong security token", ShadowToast.getTextOfLatestToast());
		// Without an active network the send gives its own toast.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		bridge(wv).sendContactForm(FORM);
		assertEquals("Für das Versenden des Kontaktformulars ist eine Internetverbindung erforderlich!", ShadowToast.getTextOfLatestToast());
	}

	/** The Facebook app's platform parts, as far as the Facebook SDK looks for them. */
	public static class FacebookPlatform extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Every query, whatever its uri or selection, gets the same one-column cursor of two
		 * version rows; the other methods change nothing.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {"version"});
			c.addRow(new Object[] {20141218});
			c.addRow(new Object[] {20130618});
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void shareLinkNeedsTheFacebookAppAndWithItPresentsTheShareDialog() throws Exception {
		WebView wv = page(1);
		click(wv, "selvonix:share_fb/2");
		assertEquals("Um Beiträge zu teilen muss die offizielle Facebook-App installiert sein.", ShadowToast.getTextOfLatestToast());

		// an emulator build of the app lets the Facebook SDK accept the platform parts below
		ReflectionHelpers.setStaticField(Build.class, "BRAND", "generic");
		activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		String authority = "com.facebook.katana.provider.PlatformProvider";
		// The provider under this authority and an activity for the platform intent are what lets
		// the SDK treat the app as installed.
		Robolectric.buildContentProvider(FacebookPlatform.class).create(authority);
		Intent platform = new Intent("com.facebook.platform.PLATFORM_ACTIVITY").setPackage("com.facebook.katana").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.facebook.katana";
		info.activityInfo.name = "PlatformActivity";
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(platform, info);

		click(wv, "selvonix:share_fb/2");
		// The number after share_fb/ becomes the item id in the page's share call.
		assertEquals("javascript:shareNewsItemAndroid(\"2\", 'facebook');", shadowOf(wv).getLastLoadedUrl());
		// The page answers with the item's fields keyed news-<id>-titel, -text and -bild.
		bridge(wv).shareNewsItem("{\"news-2-titel\":\"Neue Öffnungszeiten\",\"news-2-text\":\"Auch am Samstag\",\"news-2-bild\":\"samstag.jpg\"}", "facebook", "2");
		Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.katana", share.getPackage());
		// Link and title may sit in the intent's extras or in the method-args bundle, so both are
		// searched as one string.
		String extras = String.valueOf(share.getExtras().toString()) + share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
		assertTrue(extras, extras.contains("https://db.example/shared/news/71/2/"));
		assertTrue(extras, extras.contains("Neue Öffnungszeiten"));
	}

	@Test
	public void linksDialMailOpenOutsideAndFbLinksNeedTheApp() {
		WebView wv = page(2);
		assertTrue(click(wv, "tel:+43123456789"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+43123456789", dial.getDataString());
		click(wv, "mailto:office@example.com");
		// A mailto: link goes through a chooser; the mail intent inside carries the address as
		// EXTRA_EMAIL.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"office@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(click(wv, "https://www.example.com/"));
		assertEquals("https://www.example.com/", shadowOf(activity).getNextStartedActivity().getDataString());

		WebView news = page(1);
		// From here on, starting an intent that no activity handles fails as on a device, so the
		// fb: link ends in its toast.
		shadowOf(context()).checkActivities(true);
		click(news, "fb://page/71");
		assertEquals("Facebook-App benötigt!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webSiteLoadsItsUrlOrOfflinePageWithoutNetwork() {
		assertEquals("https://www.example.com/", shadowOf(page(4)).getLastLoadedUrl());
		// A fresh start is needed for the page to check the network again.
		activity = null;
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("file:///android_asset/offline.html", shadowOf(page(4)).getLastLoadedUrl());
	}

	@Test
	public void openingHoursPageIsToldOpenOrClosed() {
		// A fixed zone and clock make the answer repeatable: 10:00 is expected open and 17:00
		// closed.
		DateTimeZone.setDefault(DateTimeZone.UTC);
		DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 14, 10, 0, DateTimeZone.UTC).getMillis());
		WebView wv = page(0);
		// Robolectric finishes no loads, so onPageFinished is called by hand with the loaded URL.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		assertEquals("javascript:oeffnungszeitenOpen()", shadowOf(wv).getLastLoadedUrl());
		DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 14, 17, 0, DateTimeZone.UTC).getMillis());
		activity = null;
		wv = page(0);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		assertEquals("javascript:oeffnungszeitenClosed()", shadowOf(wv).getLastLoadedUrl());
		assertFalse(shadowOf(wv).getLastLoadedUrl().contains("contact_sender"));
	}
}
