/*
 * Handles push-service callbacks. Each incoming message starts a forced config update through the
 * wakeful background update service. Registration and unregistration each start their own thread,
 * which reloads the config model to get its security token and then reports the registration ID to
 * the server API. Errors are only logged.
 */
package at.selvonix.selvonix;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import at.selvonix.selvonix.config.AppConfig;
import at.selvonix.selvonix.model.SelvoNix;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {
	@Override
	protected String[] getSenderIds(Context ctx) {
		return new String[] {getString(R.string.gcm_sender_id)};
	}

	@Override
	protected void onError(Context ctx, String errorId) {
		Log.e("at.selvonix.selvonix.GCMIntentService", "onError: " + errorId);
	}

	@Override
	protected void onMessage(Context ctx, Intent intent) {
		Log.e("at.selvonix.selvonix.GCMIntentService", "onMessage: message received!");
		Intent i = new Intent(this, BackgroundUpdateIntentService.class);
		i.putExtra("at.selvonix.selvonix.forceUpdate", true);
        i.putExtra("at.selvonix.selvonix.delay", new Random().nextInt(20));  // throttle update by a random delay of 0 to 19 seconds
		// Hands the work to the wakeful service so a wake lock is held until the update runs; the
		// forceUpdate flag is passed on to AppConfig.update.
		WakefulIntentService.sendWakefulWork(this, i);
	}

    /**
     * Turns a null model into an exception, so the worker threads skip the server call and log the
     * failure instead of dereferencing null.
     */
    private SelvoNix pullConfig(Context ctx) throws Exception {
        AppConfig config = new AppConfig(ctx);
        SelvoNix app = config.reloadModel("config", true);
        if (app == null) {
            throw new Exception("GCMBaseIntentService: can't parse config.xml");
        }
        return app;
    }

	@Override
	protected void onRegistered(final Context ctx, final String registerId) {
		Log.d("at.selvonix.selvonix.GCMIntentService", "onRegistered: " + registerId);
        // Does the config load and server call off the callback thread; any failure is printed,
        // and nothing here retries it.
        new Thread(new Runnable() {
            public void run() {
                try {
                    SelvoNix app = pullConfig(ctx);
                    // A failed package lookup for the version name throws, and the catch below
                    // handles it.
                    SelvoNixAPI.pnRegister(app.securityToken, registerId, AppConfig.PARSER_GENERATION, ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
	}

	@Override
	protected void onUnregistered(final Context ctx, final String registerId) {
		Log.d("at.selvonix.selvonix.GCMIntentService", "onUnregistered: " + registerId);

        new Thread(new Runnable() {
            public void run() {
                try {
                    SelvoNix app = pullConfig(ctx);
                    // Deregistration sends only the token and the ID being dropped.
                    SelvoNixAPI.pnDeregister(app.securityToken, registerId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
	}
}
