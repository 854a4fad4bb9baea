/*
 * Follows push through StandInServer and the GCM classes the tests run with. The first start
 * registers and reports the id, later starts don't, the debug menu unregisters, and a push forces
 * a config update that the day's check would skip.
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

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Rule
	public TestApp.Server db = new TestApp.Server();

	@Test
	public void startRegistersOnceAndTheDebugMenuUnregisters() throws Exception {
		// Debug is switched on in the installed config so that the debug menu used at the end is
		// offered.
		install(config("debug=\"false\"", "debug=\"true\""));
		ActivityController<MainActivity> app = start();
		// The registration id arrives as an intent to GCMIntentService, so it is stored only once
		// the started services run.
		Start.runStartedServices();
		String id = GCMRegistrar.getRegistrationId(context());
		assertTrue(id.length() > 0);
		assertTrue(db.log("pn_register").contains("pn_register.php {t=t71demo, rt=" + id + ", p=android, v=1.0, pg=2}"));

		app.pause().stop().destroy();
		start();
		Intent service;
		// With an id already stored, the second start must start nothing but
		// BackgroundUpdateIntentService.
		while ((service = shadowOf(context()).getNextStartedService()) != null) {
			assertEquals(BackgroundUpdateIntentService.class.getName(), service.getComponent().getClassName());
		}

		// Unregistering sends the stored id and leaves the id empty once its intent is handled, so
		// the server must log the same id that was registered.
		shadowOf(start().get()).clickMenuItem(R.id.action_unregister_gcm);
		Start.runStartedServices();
		assertEquals("", GCMRegistrar.getRegistrationId(context()));
		assertTrue(db.log("pn_deregister").contains("pn_deregister.php {t=t71demo, rt=" + id + ", p=android}"));
	}

	@Test
	public void pushMessageStartsAForcedUpdate() throws Exception {
		// Version 2 is served with a new news page, and last_updated_day is today, so a plain
		// start would not update; only the push's forceUpdate brings the page.
		FileUtils.writeStringToFile(new File(db.served, "news/index.html"), "<p>Push</p>", StandardCharsets.UTF_8);
		edit(db.served, "version=\"1\"", "version=\"2\"");
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("last_updated_day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
		start();
		Start.runStartedServices();

		// GCMBroadcastReceiver hands this broadcast on as a started <package>.GCMIntentService.
		context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context().getPackageName()));
		TestApp.idle();
		Intent push = shadowOf(context()).getNextStartedService();
		assertEquals("at.selvonix.app71.GCMIntentService", push.getComponent().getClassName());
		Robolectric.buildIntentService(at.selvonix.app71.GCMIntentService.class, push).create().handleIntent();
		Intent update = shadowOf(context()).getNextStartedService();
		assertTrue(update.getBooleanExtra("at.selvonix.selvonix.forceUpdate", false));
		int delay = update.getIntExtra("at.selvonix.selvonix.delay", -1);
		assertTrue(delay >= 0 && delay < 20);
		update.removeExtra("at.selvonix.selvonix.delay");
		// Run by hand, the forced update fetches the new page and reports to config_feedback.
		Robolectric.buildIntentService(BackgroundUpdateIntentService.class, update).create().handleIntent();
		assertEquals("<p>Push</p>", FileUtils.readFileToString(new File(context().getFilesDir(), "config/news/index.html"), StandardCharsets.UTF_8));
		assertFalse(db.log("config_feedback").isEmpty());
	}
}
