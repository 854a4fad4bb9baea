/*
 * Builds the app's main screen from a configuration model and rebuilds it whenever an update
 * broadcast arrives. onCreate registers the device with GCM, calls init with the new-news count
 * from the launching intent and, if updates are enabled, queues a background update. init loads
 * the model through AppConfig and picks one of five layouts: scrollable tabs, action-bar tabs,
 * list navigation, a button menu or freestyle. Each layout turns features into fragments through
 * FragmentFactory. Receivers registered in onResume and removed in onPause let an update re-run
 * init, and let a local broadcast switch the freestyle frame to another feature.
 */
package at.selvonix.selvonix;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import at.selvonix.selvonix.config.AppConfig;
import at.selvonix.selvonix.config.FragmentFactory;
import at.selvonix.selvonix.model.Feature;
import at.selvonix.selvonix.model.News;
import at.selvonix.selvonix.model.SelvoNix;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.OnNavigationListener;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gcm.GCMRegistrar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends SherlockFragmentActivity {

	private static final String TAG = "at.selvonix.selvonix.MainActivity";

	/**
	 * Current configuration model, replaced on each init call; onCreate, the navigation callbacks
	 * and the options menu all read it after init has run.
	 */
	SelvoNix selvoNix = null;

	/**
	 * Weak references to every fragment reported to onAttachFragment, in attach order;
	 * onBackPressed walks them and skips cleared references, and no code here removes entries.
	 */
	List<WeakReference<Fragment>> activeFragments = new ArrayList<WeakReference<Fragment>>(); // used for back press event

	/**
	 * Fragment cache per feature, filled by the freestyle branch of init and by navigateToFeature,
	 * so showing a feature again reuses its fragment instead of building a new one.
	 */
	private HashMap<Feature, Fragment> featureToFragmentMap = new HashMap<Feature, Fragment>();

	/**
	 * Created in onCreate; the activity's lifecycle callbacks forward to it, so it must exist
	 * before onResume and onPause run.
	 */
	private UiLifecycleHelper uiHelper;

	/**
	 * Handles the update broadcast registered in onResume; the count extra becomes the news badge
	 * when the layout is rebuilt.
	 */
	private BroadcastReceiver updateBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("at.selvonix.selvonix.MainActivity.broadcastReceiver", "onReceive");

			// A missing extra gives 0, which means no badge is drawn.
			final int newNewsItems = intent.getIntExtra("at.selvonix.selvonix.newNewsItems", 0);

			// Stops the ordered broadcast here, so receivers of lower priority do not get it while
			// this activity is resumed.
			abortBroadcast();

			Log.d("at.selvonix.selvonix", "New valid config downloaded! Applying...");

			View rootView = findViewById(android.R.id.content);

			// The old views are removed before init builds the new layout; if the content root is
			// not a ViewGroup, the update is ignored.
			if (rootView instanceof ViewGroup) {
				((ViewGroup) rootView).removeAllViews();
				init(newNewsItems);
			}
		}
	};

	private BroadcastReceiver navigateToFeatureBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing index gives 0, the first feature in the model.
			int index = intent.getIntExtra("at.selvonix.selvonix.featureIndex", 0);

			View rootView = findViewById(android.R.id.content);

			if (rootView instanceof ViewGroup) {
				navigateToFeature(index);
			}
		}
	};

	/**
	 * Session changes need no handling; the callback exists only because UiLifecycleHelper
	 * requires one.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// nothing to do here
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		final MainActivity activity = this;

		// Lets the helper match results from the Facebook native dialog to the call tracked in
		// presentFacebookShareDialog; errors show a long toast, and success is only logged.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Toast.makeText(activity, String.format("Facebook Error: %s", error.toString()), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				boolean didComplete = FacebookDialog.getNativeDialogDidComplete(data);
				String completionGesture = FacebookDialog.getNativeDialogCompletionGesture(data);
				String postId = FacebookDialog.getNativeDialogPostId(data);
				Log.i(TAG, "Facebook Call Success! didComplete = " + didComplete + ", completionGesture = " + completionGesture + ", postId = " + postId);
			}
		});
	}

	public void presentFacebookShareDialog(FacebookDialog dlg) {
		// Registers the pending call so that onActivityResult can resolve the dialog's result
		// later.
		uiHelper.trackPendingDialogCall(dlg.present());
	}

	/**
	 * Looks up the feature by position, so an index outside selvoNix.features throws. It reuses or
	 * creates and caches its fragment, then replaces the contents of frameLayoutFreestyle, the
	 * container the freestyle branch of init also fills. The entry goes on the back stack under
	 * the feature title, so Back returns to the previous feature.
	 */
	public void navigateToFeature(int idx) {
		Feature f = selvoNix.features.get(idx);

		Fragment fr = featureToFragmentMap.get(f);
		if (fr == null) {
			fr = FragmentFactory.fragmentForFeature(this, f, selvoNix);
			featureToFragmentMap.put(f, fr);
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.frameLayoutFreestyle, fr, f.titel);
		ft.addToBackStack(f.titel);
		ft.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null stops the framework from restoring old fragments, so init always rebuilds
		// the UI from scratch; the helper still receives the real bundle.
		super.onCreate(null); // disable saved instance state

		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);

		// Window features must be requested before any content view is set, and init sets the
		// content later.
		requestWindowFeature(Window.FEATURE_PROGRESS);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // lock portrait mode

		// ----------------- GCM STUFF
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		// An empty registration id means the device is not registered yet, so registration with
		// the sender id is started; the new id arrives asynchronously, not as a result of this
		// call.
		final String regId = GCMRegistrar.getRegistrationId(this);

		if (regId.equals("")) {
			GCMRegistrar.register(this, getString(R.string.gcm_sender_id));
		} else {
			Log.v("at.selvonix.selvonix", "GCM already registered");
		}

		// ----------------- GCM STUFF

		final int newNewsItems = getIntent().getIntExtra("at.selvonix.selvonix.newNewsItems", 0);

		// Must run before the check below, because selvoNix is only set inside init.
		init(newNewsItems);

		if (selvoNix.updatesEnabled) {
			final Intent i = new Intent(this, BackgroundUpdateIntentService.class);
			// Queues a non-forced update; the menu's reload action sends the same intent with
			// forceUpdate set to true.
			i.putExtra("at.selvonix.selvonix.forceUpdate", false);
			WakefulIntentService.sendWakefulWork(this, i);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the registrations in onResume, so updates and navigation requests are handled
		// only while the activity is in the foreground.
		unregisterReceiver(updateBroadcastReceiver);

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(navigateToFeatureBroadcastReceiver);

		uiHelper.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// register new broadcast receiver
		final IntentFilter filter = new IntentFilter();
		filter.addAction(getPackageName() + ".updatebroadcast.EVENT");
		// Priority 1 puts this receiver ahead of receivers at the default priority of 0 for the
		// same ordered broadcast, which is what lets abortBroadcast keep the event from them.
		filter.setPriority(1);
		registerReceiver(updateBroadcastReceiver, filter);

		uiHelper.onResume();

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("at.selvonix.selvonix.navigateFeature");
		// Local broadcasts stay inside the process, so only the app itself can trigger navigation.
		lbm.registerReceiver(navigateToFeatureBroadcastReceiver, filter2);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Set only by the scrollable-tabs branch of init.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	ViewPager mViewPager;

	/**
	 * Runs from onCreate and again after each update broadcast. If AppConfig cannot be built, it
	 * returns before touching selvoNix or any views.
	 */
	private void init(final int newNewsItems) {
		AppConfig appConfig;
		try {
			appConfig = new AppConfig(this);
		} catch (Exception e) {
			e.printStackTrace();
			// can't continue without the config, just quit
			return;
		}

		// After this block selvoNix is never null. A failed reload falls back to a default
		// SelvoNix.
		selvoNix = null;
		try {
			// always update config
			selvoNix = appConfig.reloadModel("config", true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (selvoNix == null) {
				// ensures that selvoNix object isn't null, so that we don't have to check for null every time
				selvoNix = new SelvoNix();
			}
		}

		// In debug mode, the layout and subtype extras put on the intent by
		// restartActivityWithLayout override the configured layout; subtype may be null.
		if (selvoNix.debug) {
			// override config with startup parameters
			Intent i = getIntent();
			String layout_override = i.getStringExtra("layout");
			if (layout_override != null) {
				selvoNix.layout.type = layout_override;
				selvoNix.layout.subtype = i.getStringExtra("subtype");
			}
		}

		// Layout names are compared case-insensitively. For example, "Tabs" with "Scrollable"
		// takes this branch, while "tabs" with a null or empty subtype takes the next one. "tabs"
		// with any other subtype, or an unknown type, matches no branch, so only the title below
		// is changed.
		if (selvoNix.layout.type.equalsIgnoreCase("tabs") && selvoNix.layout.subtype != null && selvoNix.layout.subtype.equalsIgnoreCase("scrollable")) {
			setContentView(R.layout.activity_scrollable_tabs_top);

			// The adapter reads selvoNix, so it must be created after the reload above.
			mSectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), selvoNix); // has to be after we set selvoNix, in order to work
			mViewPager = (ViewPager) findViewById(R.id.pager);
			mViewPager.setAdapter(mSectionsPagerAdapter);
		} else if (selvoNix.layout.type.equalsIgnoreCase("tabs") && (selvoNix.layout.subtype == null || selvoNix.layout.subtype.isEmpty())) {
			// native tabs from ActionBarSherlock, top, not scrollable

			final HashMap<Tab, Feature> tabmap = new HashMap<Tab, Feature>();

			final MainActivity activity = this;

			// Builds each tab's fragment on first selection and keeps it for that tab, so
			// switching tabs detaches and reattaches the same fragment instead of creating a new
			// one.
			TabListener tl = new TabListener() {

				private HashMap<Tab, Fragment> fragmentmap = new HashMap<Tab, Fragment>();

				@Override
				public void onTabUnselected(Tab tab, FragmentTransaction ft) {
					Fragment fr = fragmentmap.get(tab);
					if (fr != null) {
						ft.detach(fr); // keeps content alive
					}
				}

				@Override
				public void onTabSelected(Tab tab, FragmentTransaction ft) {
					Fragment fr = fragmentmap.get(tab);

					if (fr == null) {
						Feature f = tabmap.get(tab);

						// A tab with no feature in tabmap gets no content.
						if (f == null) {
							Log.e("MainActivity", "ActionBar.TabListener onTabSelected: feature is null!");
							return;
						}

						fr = FragmentFactory.fragmentForFeature(activity, f, selvoNix);
						// Added straight into the activity content, since this branch sets no
						// content view of its own.
						ft.add(android.R.id.content, fr, f.titel);

						fragmentmap.put(tab, fr);
					} else {
						ft.attach(fr);
					}

					tab.setIcon(null); // clear notification badge
				}

				@Override
				public void onTabReselected(Tab tab, FragmentTransaction ft) {
				}
			};

			ActionBar actionBar = getSupportActionBar();
			// Tabs left from an earlier init call are removed first, so rebuilding after an update
			// does not duplicate them.
			actionBar.removeAllTabs();
			tabmap.clear();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			for (Feature feature : selvoNix.features) {
				Tab tab = actionBar.newTab().setText(feature.titel).setTabListener(tl);

				// Only News features get a badge. Counts 1 to 9 pick the matching drawable and
				// larger counts use badge_9, so 12 new items shows badge_9; a count of 0 or less
				// shows no badge.
				if (feature instanceof News) {
					if (newNewsItems > 0) {
						switch (newNewsItems) {
						case 1:
							tab.setIcon(R.drawable.badge_1);
							break;
						case 2:
							tab.setIcon(R.drawable.badge_2);
							break;
						case 3:
							tab.setIcon(R.drawable.badge_3);
							break;
						case 4:
							tab.setIcon(R.drawable.badge_4);
							break;
						case 5:
							tab.setIcon(R.drawable.badge_5);
							break;
						case 6:
							tab.setIcon(R.drawable.badge_6);
							break;
						case 7:
							tab.setIcon(R.drawable.badge_7);
							break;
						case 8:
							tab.setIcon(R.drawable.badge_8);
							break;
						case 9:
							tab.setIcon(R.drawable.badge_9);
							break;
						default:
							tab.setIcon(R.drawable.badge_9);
							break;
						}
					}
				}

				// Lets the shared listener find the feature behind the tab it was called for.
				tabmap.put(tab, feature);
				actionBar.addTab(tab);
			}
		} else if (selvoNix.layout.type.equalsIgnoreCase("navigation_logo_top")) {
			// Positions in the dropdown index this list, which is in the same order as the titles
			// given to the adapter.
			final ArrayList<Feature> features = new ArrayList<Feature>(selvoNix.features);

			final MainActivity activity = this;
			// Each selection builds a new fragment and replaces the content without touching the
			// back stack, so Back does not step through earlier selections.
			OnNavigationListener nl = new OnNavigationListener() {

				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					Feature f = features.get(itemPosition);
					Fragment fr = FragmentFactory.fragmentForFeature(activity, f, selvoNix);
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(android.R.id.content, fr, f.titel);
					ft.commit();

					return true;
				}
			};

			ArrayList<String> featureTitles = new ArrayList<String>();
			for (Feature feature : features) {
				featureTitles.add(feature.titel);
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, featureTitles);

			ActionBar actionBar = getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

			actionBar.setListNavigationCallbacks(adapter, nl);
		} else if (selvoNix.layout.type.equalsIgnoreCase("mainmenu")) {
			final MainActivity activity = this;

			setContentView(R.layout.activity_homescreen_menu);
			final LinearLayout lMenu = (LinearLayout) findViewById(R.id.menuLayout);
			// Clears any views the layout file may contain before one button per feature is added.
			lMenu.removeAllViews();

			// Maps each button to its feature, so the click handler can find the feature from the
			// view it receives.
			final HashMap<View, Feature> featuremap = new HashMap<View, Feature>();

			for (Feature f : selvoNix.features) {
				Button btn = new Button(this);
				featuremap.put(btn, f);

				btn.setText(f.titel);
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Feature f = featuremap.get(v);
						Fragment fr = FragmentFactory.fragmentForFeature(activity, f, selvoNix);
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.replace(R.id.frameLayout, fr, f.titel);
						// Pushed on the back stack, so Back removes the feature fragment again.
						ft.addToBackStack(f.titel);
						ft.commit();
					}
				});
				lMenu.addView(btn, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			}
		} else if (selvoNix.layout.type.equalsIgnoreCase("freestyle")) {

			setContentView(R.layout.activity_freestylelayout);

			// Only the first feature is shown and cached, because of the break below; an empty
			// feature list shows nothing. The other features are reached through
			// navigateToFeature, and no back-stack entry is added, so the first feature stays at
			// the bottom.
			for (Feature f : selvoNix.features) {

				Fragment fr = FragmentFactory.fragmentForFeature(this, f, selvoNix);
				featureToFragmentMap.put(f, fr);

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.frameLayoutFreestyle, fr, f.titel);
				ft.commit();

				break; // show first feature
			}

		}

		// clear the action bar title
		ActionBar actionBar = getSupportActionBar();
		// Runs for every layout, including an unmatched one.
		actionBar.setTitle("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Debug mode inflates the developer menu resource instead of the normal one.
		if (selvoNix.debug) {
			getSupportMenuInflater().inflate(R.menu.main_developer, menu);
		} else {
			getSupportMenuInflater().inflate(R.menu.main, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;
		// The layout items restart the activity with override extras, which init applies only when
		// selvoNix.debug is true.
		if (item.getItemId() == R.id.action_layout_scrollable_tabs) {
			restartActivityWithLayout("tabs", "scrollable");
		} else if (item.getItemId() == R.id.action_layout_fixed_tabs) {
			restartActivityWithLayout("tabs", null);
		} else if (item.getItemId() == R.id.action_layout_navigation) {
			restartActivityWithLayout("navigation_logo_top", null);
		} else if (item.getItemId() == R.id.action_layout_homescreen) {
			restartActivityWithLayout("mainmenu", null);
		} else if (item.getItemId() == R.id.action_layout_freestyle) {
			restartActivityWithLayout("freestyle", null);
		} else if (item.getItemId() == R.id.action_reload) {
			final Intent i = new Intent(this, BackgroundUpdateIntentService.class);
			i.putExtra("at.selvonix.selvonix.forceUpdate", true);
			WakefulIntentService.sendWakefulWork(this, i);
		} else if (item.getItemId() == R.id.action_unregister_gcm) {
			GCMRegistrar.unregister(this);
		} else if (item.getItemId() == R.id.action_about) {
			// Stays "0.0" if the package lookup fails.
			String appVersion = "0.0";
			try {
				appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String html_format = "<html><body background=\"white\"><center><h1>%s %s</h1><p>%s</p>" + "<hr/><small><small><p>Powered by <font color=\"red\">Sample Studio</font> - Ihre App f\u00fcr Ihr Unternehmen - <a href=\"http://www.samplestudio.example\">http://www.samplestudio.example</a></p>"
					+ "<p>Uses <b>ActionBarSherlock</b> from http://actionbarsherlock.com/ which is licensed under the Apache License 2.0.<br/>"
					+ "Uses <b>WakefulIntentService</b> from https://github.com/commonsguy/cwac-wakeful/ which is licensed under the Apache License 2.0.<br/>"
					+ "Uses <b>fancybox</b> from http://fancybox.net/ which is licensed under the MIT license.<br/>"
					+ "Uses <b>JodaTime</b> from http://joda-time.sourceforge.net/ which is licensed under the Apache License 2.0.<br/>"
					+ "Config version %d</p></small></small></body></html>";
			// Fills the placeholders in order: app name, version, customer info, then the config
			// version through %d. Newlines in the customer info become <br/> because Html.fromHtml
			// does not turn plain newlines into line breaks.
			String html = String.format(html_format, getString(R.string.app_name), appVersion, selvoNix.customerInfo.replace("\n", "<br/>"), selvoNix.version);

			new AlertDialog.Builder(this).setTitle(getString(R.string.about, getString(R.string.app_name))).setMessage(Html.fromHtml(html)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			}).create().show();
			r = super.onOptionsItemSelected(item);
		} else {
			r = super.onOptionsItemSelected(item);
		}

		return r;
	}

	/**
	 * Reuses the launching intent, so its other extras, such as the news count, carry over, and
	 * adds the layout extras before starting it again. The zero transitions and
	 * FLAG_ACTIVITY_NO_ANIMATION suppress the animations so the switch looks instant. A null
	 * subtype is stored as a null extra and read back as null.
	 */
	private void restartActivityWithLayout(String layout, String subtype) {
		// restart the activity manually with the layout override as extras
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();

		overridePendingTransition(0, 0);
		intent.putExtra("layout", layout);
		intent.putExtra("subtype", subtype);
		startActivity(intent);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Records every attached fragment, in attach order, for onBackPressed.
		activeFragments.add(new WeakReference<Fragment>(fragment));
		super.onAttachFragment(fragment);
	}

	@Override
	public void onBackPressed() {
		// pressing the back button will go back through the fragments,
		// if they support it
		// (we rely on initialization order here)

		for (WeakReference<Fragment> ref : activeFragments) {
			Fragment f = ref.get();

			if (f == null) {
				continue;
			}

			if (f.isVisible() && f instanceof WebViewFragment) {
				WebViewFragment wvf = (WebViewFragment) f;
				if (wvf.goBack()) {
					return;
				}
			}
		}
		super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only logs; Android calls this just for configuration changes the manifest declares the
		// activity handles itself.
		super.onConfigurationChanged(newConfig);
		
		Log.v(TAG, "onConfigurationChanged");
	}
}
