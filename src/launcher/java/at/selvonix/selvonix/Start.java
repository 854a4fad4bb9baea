/*
 * Runs the app outside a device and prints what it shows after each step. main may first rebuild
 * the resource package with another config, then passes the steps through a system property and
 * has JUnit run only run, under Runner, which points Robolectric at the rebuilt package. run
 * launches MainActivity, applies each step to the current activity and calls print after each one.
 * print first drains the services the app started via runStartedServices, then writes the layout,
 * navigation, visible views, dialog, started activities, new toast and notifications. The static
 * fields carry state between steps: apk from main to Runner, lastToast and loaded between prints.
 */
package at.selvonix.selvonix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start on this machine: launches MainActivity in Robolectric from the launcher intent
 * as Android would, runs the services that the app starts, and prints what the screen shows.
 * Arguments: [config folder or config.zip, used as the bundled config.zip] then steps, each
 * followed by the screen: menu:<item id> (an options menu item), tab:<n> (selects tab n),
 * click:<text> (taps the view showing that text), item:<n> (taps item n of the dialog), back,
 * link:<url> (taps a link in the shown page), contact:<json> (the page sends its contact form),
 * wait:<seconds>, push (a push message), background (the app leaves the foreground), tap (the notification).
 */
@RunWith(Start.Runner.class)
public class Start {
	/**
	 * Path of the rebuilt resource package, set by main before JUnit builds the Runner; null keeps
	 * Robolectric's own package.
	 */
	static String apk = null;
	/**
	 * The toast already printed, compared by identity so that print reports each toast once even
	 * while it stays the latest.
	 */
	static Object lastToast = null;
	/**
	 * Web views already sent onPageFinished; a recreated web view is a new object and gets it
	 * again.
	 */
	static java.util.Set<View> loaded = new java.util.HashSet<View>();

	public static void main(String[] argv) throws Exception {
		int first = 0;
		// The first argument counts as the config only if such a file or folder exists; otherwise
		// it is read as the first step.
		if (argv.length > 0 && new File(argv[0]).exists()) {
			apk = withConfig(new File(argv[0])).getPath();
			first = 1;
		}
		// JUnit creates the test itself, so the steps reach run through a system property, one per
		// line; a step therefore cannot hold a line break.
		System.setProperty("start.steps", String.join("\n", java.util.Arrays.copyOfRange(argv, first, argv.length)));
		// Request.method runs only run, under the runner named by RunWith, which reads apk, so
		// withConfig must finish before this call.
		for (Failure f : new JUnitCore().run(Request.method(Start.class, "run")).getFailures()) {
			System.out.println(f.getTrace());
		}
		// The exit status is 0 whether or not run failed; failures show only as the printed
		// traces.
		System.exit(0);
	}

	@Test
	public void run() throws Exception {
		// The same action, category and component that a launcher sends, so MainActivity sees a
		// normal start.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
		// With no steps the property is empty and split gives one empty string, so steps[0] always
		// exists and the loop skips it.
		String[] steps = System.getProperty("start.steps", "").split("\n");
		if (!steps[0].equals("background")) {
			// with background first, the app leaves the foreground before its services run
			print("start", app.get());
		}
		for (String step : steps) {
			if (step.isEmpty()) {
				continue;
			}
			if (step.startsWith("menu:")) {
				// The part after menu: must be a field name of R.id; an unknown name throws
				// NoSuchFieldException.
				shadowOf(app.get()).clickMenuItem(R.id.class.getField(step.substring(5)).getInt(null));
				// A menu item that restarts the app leaves its intent here; taking it out keeps
				// print from listing it as started, and the new MainActivity serves all later
				// steps.
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null) {
					app = Robolectric.buildActivity(MainActivity.class, next).setup();
				}
			} else if (step.startsWith("tab:")) {
				app.get().getSupportActionBar().selectTab(app.get().getSupportActionBar().getTabAt(Integer.parseInt(step.substring(4))));
			} else if (step.startsWith("click:")) {
				View v = find(app.get().findViewById(android.R.id.content), step.substring(6));
				// The text often sits in a child of the clickable view, so the walk climbs to the
				// first clickable ancestor; if no shown view has the text, find returns null and
				// the step ends in an exception.
				while (!v.isClickable()) {
					v = (View) v.getParent();
				}
				v.performClick();
			} else if (step.startsWith("item:")) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(step.substring(5)));
			} else if (step.startsWith("link:")) {
				WebView wv = (WebView) find(app.get().findViewById(android.R.id.content), null);
				// a WebView hands its client links resolved against the page, and loads them itself when the client returns false
				String url = step.indexOf(':', 5) > 0 ? step.substring(5) : java.net.URI.create(shadowOf(wv).getLastLoadedUrl()).resolve(step.substring(5)).toString();
				if (!shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url)) {
					wv.loadUrl(url);
				}
			} else if (step.startsWith("contact:")) {
				WebView wv = (WebView) find(app.get().findViewById(android.R.id.content), null);
				((WebViewFragment.JavascriptInterface) shadowOf(wv).getJavascriptInterface("Android")).sendContactForm(step.substring(8));
			} else if (step.startsWith("wait:")) {
				// Only the real thread sleeps; work the app posts to the main looper meanwhile
				// runs when print idles it.
				Thread.sleep(Integer.parseInt(step.substring(5)) * 1000L);
			} else if (step.equals("back")) {
				app.get().onBackPressed();
			} else if (step.equals("push")) {
				// Restricted to the app's package, so only its own receivers get this push
				// broadcast, which carries no extras.
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(RuntimeEnvironment.getApplication().getPackageName()));
			} else if (step.equals("background")) {
				// Pauses and stops the activity without destroying it, so later steps still act on
				// the same object.
				app.pause().stop();
			} else if (step.equals("tap")) {
				NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
				// Always the first notification posted; with none the step fails with an
				// exception.
				Notification n = shadowOf(nm).getAllNotifications().get(0);
				Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
				// A notification's intent can hold a back stack of activities; the last one is the
				// activity that comes to the front, and it becomes the current app.
				app = Robolectric.buildActivity(MainActivity.class, intents[intents.length - 1]).setup();
			}
			print(step, app.get());
		}
	}

	/** Runs each service that the app started, the way Android would, until none is left. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// Ten rounds with a 100 ms pause give services and the threads they start about a second
		// to queue further services or main-thread work; anything arriving later waits for the
		// next print.
		for (int round = 0; round < 10; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service;
			while ((service = shadowOf(application).getNextStartedService()) != null) {
				// Each started service is taken to be an IntentService of the app and is created,
				// handed its intent and destroyed in turn, on this thread.
				Class<? extends IntentService> c = (Class<? extends IntentService>) Class.forName(service.getComponent().getClassName());
				Robolectric.buildIntentService(c, service).create().handleIntent().destroy();
			}
			Thread.sleep(100);
		}
		// A last idle runs what the final round's services posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void print(String step, MainActivity activity) throws Exception {
		runStartedServices();
		System.out.println("== " + step + ": layout " + activity.selvoNix.layout.type + " " + activity.selvoNix.layout.subtype);
		ActionBar bar = activity.getSupportActionBar();
		// The mode check in the loop condition prints nothing unless the bar shows tabs; a tab
		// with an icon is marked [badge].
		for (int i = 0; bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS && i < bar.getTabCount(); i++) {
			ActionBar.Tab tab = bar.getTabAt(i);
			System.out.println("tab: " + tab.getText() + (tab.getIcon() != null ? " [badge]" : "") + (bar.getSelectedTab() == tab ? " (selected)" : ""));
		}
		for (int i = 0; bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST && i < bar.getNavigationItemCount(); i++) {
			// Item i is named from features.get(i), so the drop-down is expected to list the
			// features in the same order.
			System.out.println("drop-down: " + activity.selvoNix.features.get(i).titel + (bar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
		}
		printViews(activity.findViewById(android.R.id.content));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			// Prints the message with line breaks as |, or, for a dialog without a message, its
			// list items.
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " " + (shadowOf(dialog).getMessage().length() > 0 ? shadowOf(dialog).getMessage().toString().replace("\n", " | ") : java.util.Arrays.toString(shadowOf(dialog).getItems())));
		}
		// Drains every activity start since the last print; for a chooser the intent it wraps in
		// EXTRA_INTENT follows the arrow.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
			Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("started: " + describe(started) + (inner != null ? " -> " + describe(inner) : ""));
		}
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
			lastToast = ShadowToast.getLatestToast();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// All notifications are listed after each step, not only new ones.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("notification: " + shadowOf(n).getContentTitle() + " - " + shadowOf(n).getContentText());
		}
	}

	static void printViews(View v) {
		// An invisible or gone view hides its whole subtree, so nothing below it is printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof WebView) {
			String url = shadowOf((WebView) v).getLastLoadedUrl();
			System.out.println("web view: " + url);
			// Robolectric finishes no page loads, so local pages get onPageFinished here, each web
			// view only once: loaded.add is false for a view already seen.
			if (url != null && url.startsWith("file:") && loaded.add(v)) {
				// the page has loaded: the app's client hears of it, as on Android
				shadowOf((WebView) v).getWebViewClient().onPageFinished((WebView) v, url);
				// If the client answered by loading something else, such as a javascript: call,
				// that is printed too.
				if (!url.equals(shadowOf((WebView) v).getLastLoadedUrl())) {
					System.out.println("web view, then: " + shadowOf((WebView) v).getLastLoadedUrl());
				}
			}
		} else if (v instanceof ViewPager) {
			ViewPager pager = (ViewPager) v;
			// Lists every page of the adapter, marking the one shown.
			for (int i = 0; i < pager.getAdapter().getCount(); i++) {
				System.out.println("page: " + pager.getAdapter().getPageTitle(i) + (pager.getCurrentItem() == i ? " (shown)" : ""));
			}
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// The lower-case class name tells the kinds apart, e.g. a Button showing Kontakt
			// prints as button: Kontakt.
			System.out.println(v.getClass().getSimpleName().toLowerCase() + ": " + ((TextView) v).getText().toString().replace("\n", " | "));
		}
		// A ViewPager's children are still walked, but a PagerTitleStrip is skipped because the
		// page titles came from the adapter already.
		for (int i = 0; v instanceof ViewGroup && !(v instanceof PagerTitleStrip) && i < ((ViewGroup) v).getChildCount(); i++) {
			printViews(((ViewGroup) v).getChildAt(i));
		}
	}

	static String describe(Intent i) {
		String[] mail = i.getStringArrayExtra(Intent.EXTRA_EMAIL);
		// Action, then the data if any, then the mail recipients after to.
		return i.getAction() + " " + (i.getDataString() != null ? i.getDataString() : "") + (mail != null ? " to " + String.join(",", mail) : "");
	}

	/** The first shown view with that text, or with null the first web view. */
	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Text matches by contains, so it may be part of a longer label; the search goes depth
		// first in child order and returns the first hit.
		if (text == null ? v instanceof WebView : v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A copy of the app's resource package whose assets/config.zip is the given folder or zip. */
	static File withConfig(File config) throws Exception {
		File zip = config;
		// A folder is zipped into a temp file first; a file is used as the zip as it is.
		if (config.isDirectory()) {
			zip = File.createTempFile("config", ".zip");
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				addToZip(out, config, "");
			}
		}
		Properties props = new Properties();
		// Robolectric's build-system properties name the resource package that the build made; its
		// entries are the ones copied.
		try (InputStream in = Start.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
			props.load(in);
		}
		File apk = File.createTempFile("app71", ".ap_");
		try (ZipFile original = new ZipFile(props.getProperty("android_resource_apk"));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			for (Enumeration<? extends ZipEntry> e = original.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				// The old config is left out and the new one added last, so the package holds
				// exactly one assets/config.zip.
				if (!entry.getName().equals("assets/config.zip")) {
					out.putNextEntry(new ZipEntry(entry));
					original.getInputStream(entry).transferTo(out);
				}
			}
			out.putNextEntry(new ZipEntry("assets/config.zip"));
			Files.copy(zip.toPath(), out);
		}
		return apk;
	}

	static void addToZip(ZipOutputStream out, File dir, String prefix) throws Exception {
		// Names are relative to the top folder, which gets no entry itself; a folder sub holding
		// file.xml gives entries sub/ and sub/file.xml.
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				out.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
				addToZip(out, f, prefix + f.getName() + "/");
			} else {
				out.putNextEntry(new ZipEntry(prefix + f.getName()));
				try (InputStream in = new FileInputStream(f)) {
					in.transferTo(out);
				}
			}
		}
	}

	/**
	 * apk is static because JUnit builds this runner itself from the class alone, so the path must
	 * be set before the run starts.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected Properties getBuildSystemApiProperties() {
			Properties props = new Properties();
			props.putAll(super.getBuildSystemApiProperties());
			if (apk != null) {
				props.setProperty("android_resource_apk", apk);
			}
			return props;
		}
	}
}
