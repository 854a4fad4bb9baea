/*
 * Stand-in for Google's GCM client library and its push cloud, which can't be had here. It plays
 * the cloud on this machine: register hands the app a new registration id by delivering the
 * REGISTRATION intent to <package>.GCMIntentService, unregister delivers the unregistration.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Push needs Android 2.2 or later. */
	public static void checkDevice(Context context) {
		// The GCM library also throws when the Google Services Framework package is missing, but
		// this stub checks only the API level.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** The app must ask for its own C2D_MESSAGE permission to get push messages. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(permission)) {
				throw new IllegalStateException("Application does not define permission " + permission);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get package info for " + context.getPackageName(), e);
		}
	}

	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		Intent intent = serviceIntent(context, ACTION_REGISTRATION);
		intent.putExtra(EXTRA_REGISTRATION_ID, "APA91" + UUID.randomUUID().toString().replace("-", ""));
		context.startService(intent);
	}

	public static void unregister(Context context) {
		Intent intent = serviceIntent(context, ACTION_REGISTRATION);
		intent.putExtra(EXTRA_UNREGISTERED, getRegistrationId(context));
		context.startService(intent);
	}

	public static String getRegistrationId(Context context) {
		// The GCM library returns an empty id once the app's versionCode differs from the one at
		// registration, but this stub keeps the id.
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	static Intent serviceIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		return intent;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
