package at.selvonix.selvonix;

import android.content.Intent;
import android.util.Log;

import at.selvonix.selvonix.config.AppConfig;
import at.selvonix.selvonix.model.Feature;
import at.selvonix.selvonix.model.News;
import at.selvonix.selvonix.model.NewsItem;
import at.selvonix.selvonix.model.SelvoNix;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.HashMap;

/*
 * Wakeful IntentService: updates config.xml if a new version is available.  If the app has updates
 * enabled, it also broadcasts the number of new news items (and the title of the newest one).
 */
public class BackgroundUpdateIntentService extends WakefulIntentService {
	public BackgroundUpdateIntentService() {
		super("BackgroundUpdateIntentService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		Log.v("at.selvonix.selvonix.BackgroundUpdateIntentService", "doWakefulWork start");
		boolean forceUpdate = false;
		int configPullDelay = 0;
        // Without extras there is no forced update and no delay.
        if (intent.getExtras() != null) {
			forceUpdate = intent.getExtras().getBoolean("at.selvonix.selvonix.forceUpdate", false);
            configPullDelay = intent.getIntExtra("at.selvonix.selvonix.delay", 0);
        }
		try {
            if (configPullDelay != 0) {
                Log.d("at.selvonix.selvonix.BackgroundUpdateIntentService", "config pull throttle: sleeping for " + configPullDelay + " seconds");
                // The delay is in seconds, so 19 becomes a sleep of 19000 ms.
                Thread.sleep(configPullDelay * 1000);
            }
			AppConfig appConfig = new AppConfig(this);
			SelvoNix currentApp = appConfig.reloadModel("config", true);
			// If no config loads, or updates are disabled, nothing is broadcast.
			if (currentApp != null && currentApp.updatesEnabled == true) {
				SelvoNix updatedApp = appConfig.update(currentApp, forceUpdate);
				// A null result from update() sends no broadcast.
				if (updatedApp != null) {
					// see if updated config contains additional news items, if so send a broadcast with the number of new news items so that app can display that to user (if app is running)
					int newNewsItems = 0;
					String newNewsItemTitle = "";
					News currentNews = null;
					News updatedNews = null;
					// If several News features exist, the last one in the list wins.
					for (Feature f : updatedApp.features) {
						if (f instanceof News) {
							updatedNews = (News) f;
						}
					}
					for (Feature f : currentApp.features) {
						if (f instanceof News) {
							currentNews = (News) f;
						}
					}
					// If either config has no News feature, the broadcast still goes out with 0
					// and an empty title.
					if (currentNews != null && updatedNews != null) {
						// Only the keys are used; the map acts as a set of known ids.
						HashMap<Integer,Object> idTable = new HashMap<Integer,Object>();
						for (NewsItem n : currentNews.newsItems) {
							idTable.put(n.id, null);
						}
						// The title comes from the new item with the highest id. For new ids 5, 9
						// and 7, the count is 3 and the title is item 9's. Ids of 0 or below never
						// set a title.
						int newestNewsItemIdSeen = 0;
						for (NewsItem n : updatedNews.newsItems) {
							if (!idTable.containsKey(n.id)) {
								newNewsItems++;
								if (n.id > newestNewsItemIdSeen) {
									newestNewsItemIdSeen = n.id;	// so we can grab the title of the most recent news item (so that it can be displayed to user in the app)
									newNewsItemTitle = n.titel;
								}
							}
						}
					}
					// The action is built from the package name, so each app build gets its own
					// action.
					Intent i = new Intent(getApplicationContext().getPackageName() + ".updatebroadcast.EVENT");
					i.putExtra("at.selvonix.selvonix.newNewsItems", newNewsItems);
					i.putExtra("at.selvonix.selvonix.newNewsItemTitle", newNewsItemTitle);
					sendOrderedBroadcast(i, null);	// optional null permission means any broadcast receiver can pick this up...
				}
			}
		} catch (Exception e) {
			// Any failure, including an interrupted sleep, is only printed and ends the work
			// without a broadcast.
			e.printStackTrace();
		}
		Log.v("at.selvonix.selvonix.BackgroundUpdateIntentService", "doWakefulWork finish");
	}
}
