/*
 * Keeps an on-device app configuration in a "config" folder under the app's files directory and
 * turns its config.xml into a SelvoNix model. The constructor makes sure that folder exists,
 * filling it from the bundled config.zip on first run or after the app's versionCode grows.
 * reloadModel parses the folder's config.xml through parseConfigXML and can verify the MD5 of
 * every file the XML lists. update asks the server for a newer version and builds a staging folder
 * "config-<version>" from a copy of the current one plus the new config.xml and any changed files.
 * It re-verifies that folder and then swaps it in for "config". Calls share the context field and
 * two default SharedPreferences entries: the last seen versionCode and the day of year of the last
 * successful update.
 */
package at.selvonix.selvonix.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import at.selvonix.selvonix.SelvoNixAPI;
import at.selvonix.selvonix.model.AboutUs;
import at.selvonix.selvonix.model.Abwesenheit;
import at.selvonix.selvonix.model.FeatureComparator;
import at.selvonix.selvonix.model.FreeText;
import at.selvonix.selvonix.model.Gallery;
import at.selvonix.selvonix.model.Karte;
import at.selvonix.selvonix.model.Kontakt;
import at.selvonix.selvonix.model.Layout;
import at.selvonix.selvonix.model.News;
import at.selvonix.selvonix.model.NewsItem;
import at.selvonix.selvonix.model.Oeffnungszeit;
import at.selvonix.selvonix.model.Oeffnungszeiten;
import at.selvonix.selvonix.model.SelvoNix;
import at.selvonix.selvonix.model.Standort;
import at.selvonix.selvonix.model.Sync;
import at.selvonix.selvonix.model.WebSite;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppConfig {
	/**
	 * Log tag for every message of this class.
	 */
	private static String TAG = "at.selvonix.selvonix.AppConfig";
	/**
	 * Highest config format major version parseConfigXML accepts; every server call also sends it,
	 * so the server can pick a matching format.
	 */
	public static int PARSER_GENERATION = 2;
	/**
	 * Source of the files directory, default preferences, assets, package info and connectivity
	 * service for all methods.
	 */
	private Context context = null;
	
	/**
	 * On first install the stored version is 0, so with versionCode 5 the value 5 is saved and,
	 * since "config" does not exist yet, config.zip is unpacked. With an unchanged versionCode the
	 * existing folder is only checked for config.xml. Any exception ends in the catch, which
	 * deletes the whole folder, so the next construction unpacks config.zip again. Until then
	 * reloadModel finds no config.xml and throws.
	 */
	public AppConfig(Context ctx) {
		context = ctx;
		try {
			File fp = new File(context.getFilesDir() + "/config/");
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int version = pInfo.versionCode;
			String sptag = context.getPackageName() + ".version";
			int oldVersion = sp.getInt(sptag, 0);
			
			if (version > oldVersion) {
				Log.d(TAG, "app got updated from version " + oldVersion + " to version " + version);
				// commit() writes synchronously, so the new version is recorded even if unpacking
				// fails below; the catch still removes the folder, and a missing folder triggers
				// unpacking next time anyway.
				sp.edit().putInt(sptag, version).commit();
			}
			
			// After an app update, whatever update() installed in "config" is thrown away here, so
			// the bundled config.zip takes over again.
			if (fp.exists() && fp.isDirectory() && version > oldVersion) {
				Log.d(TAG, "App version " + version + " is newer than last known version " + oldVersion + " - removing unpacked config so that config.zip will be used");
				recursiveDelete(fp);
			}
			
			// A folder left without config.xml counts as broken: the exception sends it to the
			// catch and the folder is deleted.
			if (fp.exists() && fp.isDirectory()) {
				File fpconfig = new File(fp + "/config.xml");
				if (!(fpconfig.exists() && fpconfig.isFile())) {
					throw new Exception("required config.xml not found in the unpacked config.zip");
				}
				Log.d(TAG, "config directory " + fp + " exists OK");
			}
			else {
				// Reached only when nothing usable sits at the path; if a plain file blocks it,
				// mkdirs fails, and recursiveDelete in the catch deletes that file because it is
				// not a directory.
				if (!fp.mkdirs()) {
					throw new Exception("Can't create directory " + fp);
				}
				else {
					InputStream is = context.getResources().getAssets().open("config.zip");
					// The trailing "/" matters because unpackZip builds entry paths by plain
					// string concatenation.
					unpackZip(is, fp.getAbsolutePath() + "/");
					is.close();
					
					File fpconfig = new File(fp + "/config.xml");
					if (!(fpconfig.exists() && fpconfig.isFile())) {
						throw new Exception("required config.xml not found in the unpacked config.zip");
					}
					Log.d(TAG, "created config directory " + fp + " OK");
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "something went wrong while unpacking the app's config.zip, removing the config folder again");
			// recursiveDelete also copes with a folder that was never created, since its delete()
			// call just returns false.
			recursiveDelete(new File(context.getFilesDir() + "/config/"));
		}
	}
	
	/**
	 * Returns the digest as 32 lowercase hex digits, or null if the file cannot be opened
	 * (missing, or a directory) or reading fails; callers compare it case-insensitively.
	 */
	public static String calculateMD5(File updateFile) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			InputStream is;
			try {
				is = new FileInputStream(updateFile);
			} catch (FileNotFoundException e1) {
				return null;
			}
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 at end of file; an empty file skips the loop and yields the digest
			// of zero bytes.
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			byte[] md5sum = digest.digest();
			// BigInteger drops leading zero digits, so a digest whose first byte is 0x00 prints at
			// most 30 digits; the %32s format left-pads with spaces, which become '0', giving the
			// full 32 again.
			BigInteger bigInt = new BigInteger(1, md5sum);
			String output = bigInt.toString(16);
			output = String.format("%32s", output).replace(' ', '0');
			is.close();
			return output;
		} catch (Exception ex) {
			Log.e("calculateMD5", "Exception while calculating MD5: " + ex.toString());
		} 
		return null;
	}
	
	/**
	 * Throws when config.xml is missing or parseConfigXML fails. With doMD5check false it returns
	 * the parsed model. With doMD5check true it returns null as soon as one listed file is
	 * missing, unreadable or has a different MD5. configDir is a folder name relative to the files
	 * directory, as with "config" or "config-12".
	 */
	public SelvoNix reloadModel(String configDir, boolean doMD5check) throws Exception {
		if (configDir == null || configDir.isEmpty()) {
			configDir = "config";
		}
		
		File fpconfig = new File(context.getFilesDir() + "/" + configDir + "/config.xml");
		if (!(fpconfig.exists() && fpconfig.isFile())) {
			throw new Exception("config file not found: " + fpconfig);
		} 
		
		FileInputStream fis = new FileInputStream(fpconfig);
		SelvoNix r;
		try {
			r = parseConfigXML(fis);
		} finally {
			fis.close();
		}
		Log.d(TAG, "parsed config file " + fpconfig + " OK!");
		
		if (doMD5check) {
			File fpconfigdir = new File(context.getFilesDir() + "/" + configDir);
			for (String file : r.checksums.keySet()) {
				// The checksum name resolves inside configDir, with or without a leading separator;
				// a name that escapes it fails the containment check below and returns null.
				File checkFile = new File(fpconfigdir, file);
				if (!isInsideDirectory(fpconfigdir, checkFile)) {
					Log.e(TAG, "file " + file + " is outside of the config directory");
					return null;
				}
				String md5 = calculateMD5(checkFile);
				if (md5 == null) {
					Log.e(TAG, "can't calculate MD5 for file " + file);
					return null;
				}
				if (!md5.equalsIgnoreCase(r.checksums.get(file))) {
					Log.e(TAG, "MD5 doesn't match for file " + file + ": we calculated " + md5 + ", config.xml says it should be " + r.checksums.get(file));
					return null;
				}
			}
			Log.d(TAG, "MD5 checksum match succeeded");
		}
		
		return r;
	}
	
	/**
	 * Deletes the children depth-first before their parents, since File.delete only removes empty
	 * directories. A plain file passed in is deleted directly, and a missing path is a no-op.
	 * Results of delete() are ignored, so a partly deleted tree is not reported.
	 */
	private void recursiveDelete(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File f = new File(dir, children[i]);
				if (f.isFile()) {
					f.delete();
				} else if (f.isDirectory()) {
					recursiveDelete(f);
					f.delete();
				}
			}
		}
		dir.delete();
	}
	
	/**
	 * Canonical paths resolve "..", "." and symlinks before comparing. The separator added to
	 * basePath stops sibling names from matching: "/files/config-7/a" starts with "/files/config"
	 * but not with "/files/config/". The base path itself counts as inside.
	 */
	private static boolean isInsideDirectory(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.equals(basePath) || path.startsWith(basePath + File.separator);
	}
	
	/**
	 * outputPath must end with a separator because entry names are appended to it directly. Parent
	 * folders are created only for directory entries, so FileOutputStream throws for a file whose
	 * folder has not appeared as an earlier entry. Errors surface as IOException; the return value
	 * is always true.
	 */
	private boolean unpackZip(InputStream zipInputStream, String outputPath) throws IOException
	{
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(zipInputStream));
		ZipEntry ze;
		int count;
		byte[] buffer = new byte[1024];
		while ((ze = zis.getNextEntry()) != null) {
			String filename = ze.getName();
			// The check runs before any folder or file is written, so an entry such as "../x"
			// aborts the whole unpack with nothing written for it.
			if (!isInsideDirectory(new File(outputPath), new File(outputPath + filename))) {
				throw new IOException("zip entry outside of target directory: " + filename);
			}
			if (ze.isDirectory()) {
				File fmd = new File(outputPath + filename);
				fmd.mkdirs();
				continue;
			}

			FileOutputStream fout = new FileOutputStream(outputPath + filename);
			// ZipInputStream.read returns -1 at the end of the current entry, not the whole
			// archive, so each file receives exactly its own bytes.
			while ((count = zis.read(buffer)) != -1) {
				fout.write(buffer, 0, count);
			}
			fout.close();
			zis.closeEntry();
		}
		zis.close();
		
		return true;
	}

	/**
	 * Returns the newly installed model, or null in every other case: already updated today
	 * without force, no connected network, server not newer, download or parse errors, an older
	 * parsed version, or a failed rename. currentConfig must be non-null because its token and
	 * version are read. last_updated_day is written only on success, so a failed attempt is
	 * retried on the same day.
	 */
	public SelvoNix update(SelvoNix currentConfig, boolean force) {
		SelvoNix rval;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		int day_of_year = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		if (!force) {
			// Example: a success on day 45 stores 45; a later unforced call on day 45 returns null
			// here, and one on day 46 goes on.
			int last_updated_day = sp.getInt("last_updated_day", -1);
			if (last_updated_day == day_of_year) {
				Log.d(TAG, "Config update was already fetched today and not forcing an update - not performing update");
				return null;
			}
		}
		
		
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected()) {
	        // fetch data
	    	String appVersion;
	    	try {
	    		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			    appVersion = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// A missing package entry still lets the update go ahead, reporting version "0.0"
				// to the server.
				appVersion = "0.0";
				e.printStackTrace();
			}
	    	
	    	int currentVersion = SelvoNixAPI.getCurrentConfigVersion(currentConfig.securityToken, PARSER_GENERATION, appVersion);
	    	// Equal versions count as "not newer", so the server must raise the number for any
	    	// change to be fetched.
	    	if (currentVersion <= currentConfig.version) {
	    		Log.d(TAG, "update: server has no newer config version than we have (server has: " + String.valueOf(currentVersion) + ", we have: " + String.valueOf(currentConfig.version) + ")");
	    		return null;
	    	}
	    	
	    	Log.d(TAG, "update: server has newer config, downloading it (server has: " + String.valueOf(currentVersion) + ", we have: " + String.valueOf(currentConfig.version) + ")");
	    	InputStream is = SelvoNixAPI.getCurrentConfig(currentConfig.securityToken, PARSER_GENERATION, appVersion);
	    	if (is == null) {
	    		Log.d(TAG, "update: error downloading new config from server");
	    		return null;
	    	}
	    	
	    	FileOutputStream configOut = null;
	    	// Example: server version 12 gives the staging folder "config-12" beside "config".
	    	String configname = "config-" + Integer.valueOf(currentVersion).toString();
	    	try {
	    		File fpoldconfig = new File(context.getFilesDir() + "/config/");
	    		File fpnewconfig = new File(context.getFilesDir() + "/" + configname + "/");
	    		
	    		// Clears any staging folder left by an earlier attempt, then copies the whole
	    		// current config so files with unchanged MD5 need no download.
	    		recursiveDelete(fpnewconfig);
	    		FileUtils.copyDirectory(fpoldconfig, fpnewconfig);
		    	
		    	/* write new config.xml */
		    	configOut = new FileOutputStream(new File(context.getFilesDir() + "/" + configname + "/config.xml"));
		    	byte[] buffer = new byte[8192];
		    	int len = is.read(buffer);
		    	while(len != -1) {
		    		configOut.write(buffer, 0, len);
		    		len = is.read(buffer);
		    	}
		    	// Both streams are closed here on success; the finally block closes them again,
		    	// which Closeable allows with no effect.
		    	configOut.close();
		    	is.close();
		    	
		    	// Building an AppConfig runs the constructor's folder check on "config" again;
		    	// with the stored version already current, it only confirms config.xml exists
		    	// there.
		    	AppConfig conf = new AppConfig(context);
		    	
		    	try {
		    		// Without the MD5 check only config.xml has to parse; the files it lists may
		    		// still be stale copies at this point.
		    		SelvoNix r = conf.reloadModel(configname, false);
		    		if (r == null) {
		    			Log.e(TAG, "Failed parsing downloaded config.xml!");
		    			return null;
		    		}
		    		else {
		    			Log.d(TAG, "Parsing downloaded config.xml succeeded!");
		    			
		    			// Compares the version inside the downloaded XML, not the number the
		    			// server reported earlier, so a mismatching download is ignored.
		    			if (currentConfig.version < r.version) {
		    				/* check which files need to be updated */
		    				ArrayList<String> updateFiles = new ArrayList<String>();
		    				rval = r;
		    				// Each file listed in the new checksums is compared with the copy in
		    				// the staging folder. Example: a file with a matching MD5 is skipped,
		    				// a changed one is queued, and one missing from the copy has null MD5
		    				// and is queued too. Any name that resolves outside the staging folder
		    				// aborts the whole update through the catch below.
		    				for (String file : rval.checksums.keySet()) {		
		    					if (!isInsideDirectory(fpnewconfig, new File(fpnewconfig, file))) {
		    						throw new Exception("file " + file + " is outside of the config directory");
		    					}
		    					String md5local = calculateMD5(new File(fpnewconfig, file));
		    					
		    					if (md5local == null) {
		    						Log.d(TAG, "MD5 check: file " + file + " doesn't exist, will download it");
		    						updateFiles.add(file);
		    					}
		    					else if (md5local.equalsIgnoreCase(rval.checksums.get(file))) {
		    						Log.d(TAG, "MD5 check: skipping " + file);
		    					}
		    					else {
		    						Log.d(TAG, "MD5 check: file " + file + " changed, will download it");
		    						updateFiles.add(file);
		    					}
		    					
		    				}
		    				if (updateFiles.size() > 0) {
		    					/* download files that need an update */
		    					for (String file : updateFiles) {
		    						// Each download writes straight into the staging folder. Its
		    						// result is not checked here; the MD5 pass below is what
		    						// detects a failed or partial download.
		    						SelvoNixAPI.downloadConfigPart(file, rval.securityToken, PARSER_GENERATION, rval.app_id, rval.version, new File(fpnewconfig, file));
		    					}
		    				}
		    				else {
		    					Log.d(TAG, "update: all files are current!");
		    				}
		    				
		    				// This second parse verifies every listed file against its MD5. A null
		    				// here is a failed update: the catch below removes config-<version>
		    				// and reports status 1.
		    				r = conf.reloadModel(configname, true);
			    			if (r == null) {
			    				Log.e(TAG, "Failed parsing downloaded config.xml (with MD5 check)!");
			    				throw new Exception("MD5 check of the downloaded config failed");
			    			}
		    				
			    			/* 
			    			 * delete old config
			    			 * rename newconfig dir to `config`
			    			 */
			    			recursiveDelete(fpoldconfig);
			    			if (!fpnewconfig.renameTo(fpoldconfig)) {
			    				Log.d(TAG, "can't rename " + fpnewconfig + " to " + fpoldconfig);
			    				return null;
			    			}
			    			
			    			// Status 0 reports success; the version sent is the one that was
			    			// replaced, not the new one.
			    			SelvoNixAPI.configFeedback(currentConfig.securityToken, PARSER_GENERATION, appVersion, currentConfig.version, 0, "OK", "");
			    			SharedPreferences.Editor editor = sp.edit();
			    			// apply() saves in the background; the in-memory preferences already
			    			// hold the day for the next call.
			    			editor.putInt("last_updated_day", day_of_year);
			    			editor.apply();
			    			return r;
		    			}
		    			else {
		    				Log.d(TAG, "Server sent old config, ignoring it (server sent: " + r.version + ", we have: " + currentConfig.version + ")");
		    				return null;
		    			}
		    		}
		    	} catch (Exception ex) {
		    		// Catches failures after config.xml was written: parse errors, the MD5
		    		// failure, an outside path and download errors. The staging folder is deleted
		    		// so a broken set never replaces "config", and the server gets status 1.
		    		Log.e(TAG, "Error parsing downloaded config.xml file!");
		    		ex.printStackTrace();
		    		
		    		recursiveDelete(fpnewconfig);
		    		Log.d(TAG, "removed " + fpnewconfig);
		    		SelvoNixAPI.configFeedback(currentConfig.securityToken, PARSER_GENERATION, appVersion, currentConfig.version, 1, "error parsing config", "");
		    		return null;
		    	}
	    	}
	    	catch (Exception ex2) {
	    		// Errors before that point, such as copying the folder or writing config.xml,
	    		// leave the staging folder behind; the next attempt removes it before copying.
	    		ex2.printStackTrace();
	    		return null;
	    	}
	    	finally {
	    		// Also runs on the early returns, so the download stream is closed on every path
	    		// that gets this far.
	    		if (configOut != null) {
	    			try {
						configOut.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
	    		}
	    		if (is != null) {
	    			try {
						is.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
	    		}
	    	}
	    }
	    else {
	    	Log.d(TAG, "connection not ready - not performing an update");
	    	return null;
	    }
	    
	}
	
	/**
	 * s holds the names of the open elements, so s.size() is the depth of the current element. The
	 * root selvonix is depth 1. Layout, checksums, features, titel and customer_info are depth 2.
	 * File and each feature element are depth 3. Feature titel, attachments, url, abwesenheit,
	 * frei and standort are depth 4. Weekday elements, news_item and standort fields are depth 5.
	 */
	private SelvoNix parseConfigXML(InputStream is) throws Exception {
		// The model is filled in while events arrive; features are collected unsorted and ordered
		// only after the loop.
		SelvoNix r = new SelvoNix();
		
		// Each START_TAG pushes a name and each END_TAG pops one, so the depth checks below tell
		// same-named elements at different levels apart, such as titel at depth 2 and depth 4.
		ArrayDeque<String> s = new ArrayDeque<String>();
		// in_features must be true for any feature element to be taken; in_checksums limits file
		// elements to the checksums block.
		boolean in_features = false, in_layout = false, in_checksums = false;
		// Each of these holds the feature being built: it is set at the feature's start tag and
		// set back to null at its end tag. TEXT and child elements are routed to whichever one is
		// non-null.
		Oeffnungszeiten ö = null;
		Kontakt k = null;
		Karte ka = null;
		AboutUs au = null;
		Standort st = null;
		FreeText ft = null;
		WebSite ws = null;
		News ne = null;
		Sync sy = null;
		Gallery ga = null;
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        // A null encoding lets the parser work the charset out from the input itself.
        xpp.setInput( is, null );

        int eventType = xpp.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
            	s.add(xpp.getName());
            	if (s.size() == 1 && xpp.getName().equalsIgnoreCase("selvonix")) {
            		// configformatmajor, version, updates_enabled and debug must all be present on
            		// the root element. A missing number fails Integer.parseInt, and a missing
            		// flag fails on equalsIgnoreCase of null, so parsing aborts.
            		int configformatmajor = Integer.parseInt(xpp.getAttributeValue(null, "configformatmajor"));
            		// With PARSER_GENERATION 2, a config with configformatmajor 3 is rejected,
            		// while 1 and 2 are read.
            		if (configformatmajor > PARSER_GENERATION) {
            			throw new Exception("Config parse error: unable to parse config format major version " + configformatmajor);
            		}
            		else {
            			r.generated = xpp.getAttributeValue(null, "generated");
            			r.app_id = xpp.getAttributeValue(null, "app_id");
            			r.version = Integer.parseInt(xpp.getAttributeValue(null, "version"));
            			r.updatesEnabled = xpp.getAttributeValue(null, "updates_enabled").equalsIgnoreCase("true");
            			r.debug = xpp.getAttributeValue(null, "debug").equalsIgnoreCase("true");
            			r.securityToken = xpp.getAttributeValue(null, "security_token");
            		}
            	}
            	else if (xpp.getName().equalsIgnoreCase("layout") && s.size() == 2) {
            		r.layout = new Layout();
            		r.layout.type = xpp.getAttributeValue(null, "type");
            		r.layout.subtype = xpp.getAttributeValue(null, "subtype");
            		// A missing subtype attribute becomes "" so later code can compare it without
            		// a null check.
            		if (r.layout.subtype == null) {
            			r.layout.subtype = "";
            		}
            		in_layout = true;
            	}
            	else if (xpp.getName().equalsIgnoreCase("checksums") && s.size() == 2) {
            		in_checksums = true;
            	}
            	else if (xpp.getName().equalsIgnoreCase("file") && s.size() == 3) {
            		if (in_checksums) {
            			// Each file entry records its name and md5 attributes; these names are
            			// what reloadModel and update check and download.
            			r.checksums.put(xpp.getAttributeValue(null, "name"), xpp.getAttributeValue(null, "md5"));
            		}
            	}
            	else if (xpp.getName().equalsIgnoreCase("features") && s.size() == 2 && !in_features) {
            		in_features = true;
            	}
            	else if (xpp.getName().equalsIgnoreCase("oeffnungszeiten") && s.size() == 3 && in_features) {
            		// Every feature element needs a numeric seq attribute, otherwise parseInt
            		// throws and the whole config is rejected.
            		int seq = Integer.parseInt(xpp.getAttributeValue(null, "seq"));
            		ö = new Oeffnungszeiten(seq);
            	}
            	else if (xpp.getName().equalsIgnoreCase("kontakt") && s.size() == 3 && in_features) {
            		int seq = Integer.parseInt(xpp.getAttributeValue(null, "seq"));
            		k = new Kontakt(seq);
            	}
            	else if (xpp.getName().equalsIgnoreCase("freetext") && s.size() == 3 && in_features) {
            		int seq = Integer.parseInt(xpp.getAttributeValue(null, "seq"));
            		ft = new FreeText(seq);
            	}
            	else if (xpp.getName().equalsIgnoreCase("news") && s.size() == 3 && in_features) {
            		int seq = Integer.parseInt(xpp.getAttributeValue(null, "seq"));
            		ne = new News(seq);
            	}
            	else if (xpp.getName().equalsIgnoreCase("sync") && s.size() == 3 && in_features) {
            		int seq = Integer.parseInt(xpp.getAttributeValue(null, "seq"));
            		sy = new Sync(seq);
            	}
            	else if (xpp.getName().equalsIgnoreCase("gallery") && s.size() == 3 && in_features) {
            		int seq = Integer.parseInt(xpp.getAttributeValue(null, "seq"));
            		ga = new Gallery(seq);
            	}
            	else if (xpp.getName().equalsIgnoreCase("website") && s.size() == 3 && in_features) {
            		int seq = Integer.parseInt(xpp.getAttributeValue(null, "seq"));
            		ws = new WebSite(seq);
            	}
            	else if (xpp.getName().equalsIgnoreCase("karte") && s.size() == 3 && in_features) {
            		int seq = Integer.parseInt(xpp.getAttributeValue(null, "seq"));
            		ka = new Karte(seq);
            	}
            	else if (xpp.getName().equalsIgnoreCase("aboutus") && s.size() == 3 && in_features) {
            		int seq = Integer.parseInt(xpp.getAttributeValue(null, "seq"));
            		au = new AboutUs(seq);
            	}
            	else if ((xpp.getName().equalsIgnoreCase("Montag")
            			|| xpp.getName().equalsIgnoreCase("Dienstag")
            			|| xpp.getName().equalsIgnoreCase("Mittwoch")
            			|| xpp.getName().equalsIgnoreCase("Donnerstag")
            			|| xpp.getName().equalsIgnoreCase("Freitag")
            			|| xpp.getName().equalsIgnoreCase("Samstag")
            			|| xpp.getName().equalsIgnoreCase("Sonntag")
            			|| xpp.getName().equalsIgnoreCase("Feiertag"))
            		    && s.size() == 5 && in_features && ö != null) 
            	{
            		Oeffnungszeit öz = new Oeffnungszeit();
            		öz.wochentag = xpp.getName();
            		
            		String von = xpp.getAttributeValue(null, "von");
            		String bis = xpp.getAttributeValue(null, "bis");
            		
            		if (von != null) {
            			// A "+00" offset is stripped and the rest is read as UTC, so "08:30:00+00"
            			// becomes 08:30. Missing von or bis leaves that field unset.
            			öz.von = new LocalTime(von.replace("+00", ""), DateTimeZone.UTC);
            		}
            		if (bis != null) {
            			öz.bis = new LocalTime(bis.replace("+00", ""), DateTimeZone.UTC);
            		}
            		// ruhetag defaults to false when the attribute is absent; any value other than
            		// "true" (ignoring case) also means false.
            		öz.ruhetag = false;
            		if (xpp.getAttributeValue(null, "ruhetag") != null) {
            			öz.ruhetag = xpp.getAttributeValue(null, "ruhetag").equalsIgnoreCase("true");
            		}
            		ö.öffnungszeiten.add(öz);
            	}
            	else if (xpp.getName().equalsIgnoreCase("abwesenheit") && s.size() == 4 && in_features && ö != null) 
            	{
            		Abwesenheit a = new Abwesenheit();
            		String von = xpp.getAttributeValue(null, "von");
            		String bis = xpp.getAttributeValue(null, "bis");
            		// von and bis are read as ISO-style dates by Joda LocalDate; a string that is
            		// not a date throws and stops the parse.
            		a.von = new LocalDate(von);
            		a.bis = new LocalDate(bis);
            		a.grund = xpp.getAttributeValue(null, "grund");
            		ö.abwesenheiten.add(a);
            	}
            	else if (xpp.getName().equalsIgnoreCase("frei") && s.size() == 4 && in_features && ö != null) 
            	{
            		String datum = xpp.getAttributeValue(null, "datum");
            		LocalDate d = new LocalDate(datum);
            		ö.feiertage.add(d);
            	}
            	else if (xpp.getName().equalsIgnoreCase("standort") && s.size() == 4 && in_features && ka != null) {
            		// A standort is only started inside a karte; its fields arrive as depth-5 TEXT
            		// events and it is attached to ka at its end tag.
            		st = new Standort();
            	}
            	else if (xpp.getName().equalsIgnoreCase("news_item") && s.size() == 5 && in_features && ne != null) {
            		NewsItem ni = new NewsItem();
            		// The id attribute must be numeric; news items are attached to ne in document
            		// order.
            		ni.id = Integer.parseInt(xpp.getAttributeValue(null, "id"));
            		ni.titel = xpp.getAttributeValue(null, "titel");
            		ne.newsItems.add(ni);
            	}
            }
            else if (eventType == XmlPullParser.END_TAG) {
            	if (xpp.getName().equalsIgnoreCase("features") && s.size() == 2 && in_features) {
            		in_features = false;
            	}
            	else if (xpp.getName().equalsIgnoreCase("layout") && s.size() == 2 && in_layout) {
            		in_layout = false;
            	}
            	else if (xpp.getName().equalsIgnoreCase("checksums") && s.size() == 2) {
            		in_checksums = false;
            	}
            	else if (xpp.getName().equalsIgnoreCase("oeffnungszeiten") && s.size() == 3 && in_features) {
            		// Each feature is validated at its end tag: an empty titel aborts the parse;
            		// otherwise the feature is added and its variable cleared so later text cannot
            		// reach it.
            		if (ö.titel.isEmpty()) {
            			throw new Exception("Config XML error: oeffnungszeiten must have titel");
            		}
            		r.features.add(ö); ö = null;
            	}
            	else if (xpp.getName().equalsIgnoreCase("kontakt") && s.size() == 3 && in_features) {
            		if (k.titel.isEmpty()) {
            			throw new Exception("Config XML error: kontakt must have titel");
            		}
            		r.features.add(k); k = null;
            	}
            	else if (xpp.getName().equalsIgnoreCase("karte") && s.size() == 3 && in_features) {
            		if (ka.titel.isEmpty()) {
            			throw new Exception("Config XML error: karte must have titel");
            		}
            		r.features.add(ka); ka = null;
            	}
            	else if (xpp.getName().equalsIgnoreCase("aboutus") && s.size() == 3 && in_features) {
            		if (au.titel.isEmpty()) {
            			throw new Exception("Config XML error: aboutus must have titel");
            		}
            		r.features.add(au); au = null;
            	}
            	else if (xpp.getName().equalsIgnoreCase("freetext") && s.size() == 3 && in_features) {
            		if (ft.titel.isEmpty()) {
            			throw new Exception("Config XML error: freetext must have titel");
            		}
            		r.features.add(ft); ft = null;
            	}
            	else if (xpp.getName().equalsIgnoreCase("news") && s.size() == 3 && in_features) {
            		if (ne.titel.isEmpty()) {
            			throw new Exception("Config XML error: news must have titel");
            		}
            		r.features.add(ne); ne = null;
            	}
            	else if (xpp.getName().equalsIgnoreCase("sync") && s.size() == 3 && in_features) {
            		if (sy.titel.isEmpty()) {
            			throw new Exception("Config XML error: sync must have titel");
            		}
            		r.features.add(sy); sy = null;
            	}
            	else if (xpp.getName().equalsIgnoreCase("gallery") && s.size() == 3 && in_features) {
            		if (ga.titel.isEmpty()) {
            			throw new Exception("Config XML error: gallery must have titel");
            		}
            		r.features.add(ga); ga = null;
            	}
            	else if (xpp.getName().equalsIgnoreCase("website") && s.size() == 3 && in_features) {
            		if (ws.titel.isEmpty()) {
            			throw new Exception("Config XML error: website must have titel");
            		}
            		r.features.add(ws); ws = null;
            	}
            	else if (xpp.getName().equalsIgnoreCase("standort") && s.size() == 4 && ka != null && st != null) {
            		// A standort without adresse text aborts the parse.
            		if (st.adresse.isEmpty()) {
            			throw new Exception("Config XML error: standort must have adresse");
            		}
            		ka.standorte.add(st);
            		st = null;
            	}
            	// Popped only after the checks above, so during them s.size() still equals the
            	// depth of the element being closed.
            	s.removeLast();
            }
            else if (eventType == XmlPullParser.TEXT) {
            	// TEXT belongs to the innermost open element, whose name is the last one pushed.
            	String xpp_name = s.peekLast();
            	
            	// Only titel and customer_info directly under the root fill the model's own
            	// fields; text at depth 2 elsewhere is dropped.
            	if (xpp_name.equalsIgnoreCase("titel") && s.size() == 2) {
            		r.titel = xpp.getText();
            	}
            	else if (xpp_name.equalsIgnoreCase("customer_info") && s.size() == 2) {
            		r.customerInfo = xpp.getText();
            	}
            	else if (in_features) {
            		// A depth-4 titel goes to the first non-null feature in this chain; at most
            		// one of them is non-null while a single feature element is open.
            		if (s.size() == 4 && xpp_name.equalsIgnoreCase("titel") && ö != null) {
                		ö.titel = xpp.getText();
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("titel") && k != null) {
                		k.titel = xpp.getText();
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("titel") && ka != null) {
                		ka.titel = xpp.getText();
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("titel") && au != null) {
                		au.titel = xpp.getText();
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("titel") && ft != null) {
                		ft.titel = xpp.getText();
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("titel") && ne != null) {
                		ne.titel = xpp.getText();
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("titel") && sy != null) {
                		sy.titel = xpp.getText();
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("titel") && ga != null) {
                		ga.titel = xpp.getText();
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("titel") && ws != null) {
                		ws.titel = xpp.getText();
                	}
                	else if (s.size() == 5 && xpp_name.equalsIgnoreCase("titel") && st != null) {
                		st.titel = xpp.getText();
                	}
                	else if (s.size() == 5 && xpp_name.equalsIgnoreCase("lat") && st != null) {
                		// lat and lon must be plain decimal numbers; Double.parseDouble throws
                		// otherwise and the whole config is rejected.
                		st.lat = Double.parseDouble(xpp.getText());
                	}
                	else if (s.size() == 5 && xpp_name.equalsIgnoreCase("lon") && st != null) {
                		st.lon = Double.parseDouble(xpp.getText());
                	}
                	else if (s.size() == 5 && xpp_name.equalsIgnoreCase("adresse") && st != null) {
                		st.adresse = xpp.getText();
                	}
                	else if (s.size() == 5 && xpp_name.equalsIgnoreCase("telefon") && st != null) {
                		// telefon and email may repeat, and each occurrence is appended.
                		st.telefon.add(xpp.getText());
                	}
                	else if (s.size() == 5 && xpp_name.equalsIgnoreCase("email") && st != null) {
                		st.email.add(xpp.getText());
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("attachments") && ö != null) {
                		ö.attachments = xpp.getText();
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("attachments") && k != null) {
                		k.attachments = xpp.getText();
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("attachments") && au != null) {
                		au.attachments = xpp.getText();
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("attachments") && ft != null) {
                		ft.attachments = xpp.getText();
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("attachments") && ne != null) {
                		ne.attachments = xpp.getText();
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("attachments") && sy != null) {
                		sy.attachments = xpp.getText();
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("attachments") && ga != null) {
                		ga.attachments = xpp.getText();
                	}
                	else if (s.size() == 4 && xpp_name.equalsIgnoreCase("url") && ws != null) {
                		ws.url = xpp.getText();
                	}
            	}
            }
            // next() skips document-level events such as processing instructions, so the loop sees
            // only tags and text until END_DOCUMENT.
            eventType = xpp.next();
        }
        
        /* sort features by sequence number */
        Collections.sort(r.features, new FeatureComparator());
        
        /* do a basic syntax check */
        r.configCheck();
        
        // Reached only after the features are sorted and configCheck has run on the finished
        // model.
        return r;
	}
}
