package at.selvonix.selvonix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.apache.commons.lang.RandomStringUtils;

public class Installation {
	public static String TAG = "at.selvonix.selvonix.Installation";

	// Keeps track of installation IDs between app restarts.
	// Generates one if it doesn't yet exist, and stores it for later use.
	// IDs are alphanumeric (a-z,A-Z,0-9), 32 characters long.
	public static String installationId(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String installationId = sp.getString("installationId", "");
		// An absent value and a stored empty string both count as missing. A new 32-character ID
		// is generated and written with commit() before it is returned.
		if (installationId.equals("") == true) {
			installationId = RandomStringUtils.randomAlphanumeric(32);
			sp.edit().putString("installationId", installationId).commit();
			Log.d(TAG, "creating a new installation ID of " + installationId);
		} else {
			Log.d(TAG, "returning previously created installation ID of " + installationId);
		}
		return installationId;
	}
}
