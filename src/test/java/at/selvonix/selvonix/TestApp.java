/*
 * Tests build a config by copying src/main/config to a temp folder and editing its config.xml,
 * renewing the md5 attributes after each edit. The result is either installed where the app keeps
 * its unpacked config or served by StandInServer for one test. start launches MainActivity with a
 * reset LocalBroadcastManager and runs the main looper until idle.
 */
package at.selvonix.selvonix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import at.selvonix.selvonix.config.AppConfig;

import db.example.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers: configs of the tests' own, the app's start, and the server stand-in. */
class TestApp {
	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A copy of the bundled config with config.xml's text replaced pairwise and checksums renewed. */
	static File config(String... replacements) throws Exception {
		// Each call makes a new temp folder, so edits never reach src/main/config.
		File dir = Files.createTempDirectory("config").toFile();
		FileUtils.copyDirectory(new File("src/main/config"), dir);
		edit(dir, replacements);
		return dir;
	}

	static void edit(File dir, String... replacements) throws Exception {
		File xml = new File(dir, "config.xml");
		String s = FileUtils.readFileToString(xml, StandardCharsets.UTF_8);
		// Arguments are find/replace pairs applied in order, each replacing every occurrence in
		// the text left by the pairs before it.
		for (int i = 0; i < replacements.length; i += 2) {
			s = s.replace(replacements[i], replacements[i + 1]);
		}
		// Every name/md5 pair gets the current MD5 of dir/x, so files rewritten before this call
		// still match. new File(dir, x) finds x below dir with or without a leading /.
		Matcher m = Pattern.compile("name=\"([^\"]+)\" md5=\"[0-9a-f]*\"").matcher(s);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(out, "name=\"" + m.group(1) + "\" md5=\"" + AppConfig.calculateMD5(new File(dir, m.group(1))) + "\"");
		}
		m.appendTail(out);
		FileUtils.writeStringToFile(xml, out.toString(), StandardCharsets.UTF_8);
	}

	/** Puts a config in place as the unpacked config of an app that has already started once. */
	static void install(File dir) throws Exception {
		FileUtils.copyDirectory(dir, new File(context().getFilesDir(), "config"));
		int versionCode = context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionCode;
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt(context().getPackageName() + ".version", versionCode).commit();
	}

	static ActivityController<MainActivity> start(Intent intent) {
		// support-v4's LocalBroadcastManager is a static of the library, which a new test's app must not share
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// setup() runs create, start, post-create, resume and visible, and idle() then runs what
		// they posted to the main looper.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return c;
	}

	static ActivityController<MainActivity> start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The server stand-in serving a copy of the bundled config, for one test. */
	static class Server extends ExternalResource {
		/**
		 * served is what the server reads, and it reads config.xml afresh on each request, so a
		 * test may edit it after the server starts; log collects what the server records.
		 */
		File log;
		File served;
		StandInServer server;

		@Override
		protected void before() throws Exception {
			log = File.createTempFile("server", ".log");
			served = config();
			// keytool makes the keystore under target/ on first use, and later tests reuse it.
			server = new StandInServer(served, log, new File("target/db.example.p12"));
			server.start();
		}

		@Override
		protected void after() {
			server.stop();
		}

		/** The log, after waiting up to 5 s for a line that contains the given text. */
		String log(String awaited) throws Exception {
			// Polls every 100 ms up to 50 times and returns the whole log even if the text never
			// came, so the caller's assertion fails on it.
			for (int i = 0; i < 50 && !FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains(awaited); i++) {
				Thread.sleep(100);
			}
			return FileUtils.readFileToString(log, StandardCharsets.UTF_8);
		}
	}
}
