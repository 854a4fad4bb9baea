/*
 * Shows one WebView whose setup is chosen by ARG_EXTERNAL_MODE in the fragment arguments. In
 * internal mode it loads a local index.html from the app's files directory. Links on that page are
 * turned into dial or mail intents, calls back into the page's JavaScript, local navigation
 * broadcasts or external views. An "Android" bridge lets the page submit the contact form and
 * start a Facebook share. In external mode it loads ARG_URL, or a bundled offline page when there
 * is no connection, and drives the host activity's progress bar. setSelvoNix passes the shared
 * SelvoNix model on to that bridge.
 */
package at.selvonix.selvonix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import at.selvonix.selvonix.config.AppConfig;
import at.selvonix.selvonix.model.SelvoNix;

import com.facebook.widget.FacebookDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends Fragment {
	private static final String TAG = "WebViewFragment";
	/**
	 * Keys read from getArguments(); the background colour key read in onCreateView is a literal
	 * and not one of these.
	 */
	public static final String ARG_URL         = "at.selvonix.url";
	public static final String ARG_ATTACHMENTS = "at.selvonix.attachments";
	public static final String ARG_IS_GALLERY  = "at.selvonix.is_gallery";
	public static final String ARG_IS_NEWS     = "at.selvonix.is_news";
	public static final String ARG_IS_OEFFNUNGSZEITEN = "at.selvonix.is_oeffnungszeiten";
	public static final String ARG_OEFFNUNGSZEITEN_OPEN = "at.selvonix.oeffnungszeiten_open";
	public static final String ARG_EXTERNAL_MODE = "at.selvonix.external_mode";

	/**
	 * Kept so that setSelvoNix and the bridge built in onCreateView see the same model, whichever
	 * runs first.
	 */
	private SelvoNix selvoNix = null;
	private JavascriptInterface javascriptInterface = null;

	@Override
	@SuppressLint({ "SetJavaScriptEnabled" })
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_webview, container, false);
		WebView wv = (WebView) v.findViewById(R.id.webView);

		Bundle args = getArguments();
		if(args != null) {
			// With no colour argument the WebView is transparent, so the layout behind it shows
			// through.
			wv.setBackgroundColor(args.getInt("at.selvonix.contentbgcolor", Color.TRANSPARENT));
		}

		// Needed for the javascript: URLs loaded below and for the "Android" bridge.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setHorizontalScrollBarEnabled(false);

		if(!getArguments().getBoolean(ARG_EXTERNAL_MODE, false)) {
			final Context context = getActivity();
			// Names the subdirectory under config/ that holds this page's index.html.
			final String att = getArguments().getString(ARG_ATTACHMENTS);

			wv.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					try {
						// Opens the dialer with the number filled in rather than placing a call;
						// returning true keeps the WebView from loading the tel: URL.
						if(url.startsWith("tel:")) {
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse(url));
							startActivity(intent);
							return true;
						} if(url.startsWith("mailto:")) {
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("message/rfc822");
							intent.putExtra(Intent.EXTRA_EMAIL , new String[]{ url.substring(7) });
							startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
							return true;
						} else if(url.startsWith("selvonix:contact")) {
							// Asks the page to run its own contactSendAndroid function; the method
							// then returns true at the end.
							wv.loadUrl("javascript:contactSendAndroid();");
						} else if(url.startsWith("selvonix:share_fb")) {
							// Skips the prefix plus one separator character, e.g.
							// "selvonix:share_fb/42" gives "42". A bare "selvonix:share_fb" throws
							// here; the outer catch logs it and the URL is not loaded.
							String newsItemId = url.substring("selvonix:share_fb".length() + 1);
							Log.d(TAG, "news item ID: " + newsItemId);

							// The share request goes back through the page only when the Facebook
							// share dialog can be shown; otherwise the user gets a toast.
							if(FacebookDialog.canPresentShareDialog((Activity) context, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
								wv.loadUrl("javascript:shareNewsItemAndroid(" + jsString(newsItemId) + ", 'facebook');");
							} else {
								Toast.makeText(context, "Um Beiträge zu teilen muss die offizielle Facebook-App installiert sein.", Toast.LENGTH_LONG).show();
							}
						} else if(url.startsWith("feature://")) {
							url = url.substring("feature://".length());

							LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
							Intent i = new Intent();
							i.putExtra("at.selvonix.selvonix.featureIndex", Integer.parseInt(url));
							i.setAction("at.selvonix.selvonix.navigateFeature");
							lbm.sendBroadcast(i);
						} else if(getArguments().getBoolean(ARG_IS_NEWS, false)) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								startActivity(intent);
							} catch(ActivityNotFoundException e) {
								if(url.startsWith("fb:")) {
									Toast.makeText(context, "Facebook-App benötigt!", Toast.LENGTH_LONG).show();
								}

								e.printStackTrace();
							}
						} else if(!getArguments().getBoolean(ARG_IS_GALLERY, false) || !url.startsWith("file:")) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								startActivity(intent);
							} catch(ActivityNotFoundException e) {
								if(url.startsWith("fb:")) {
									Toast.makeText(context, "Facebook-App benötigt!", Toast.LENGTH_LONG).show();
								}

								e.printStackTrace();
							}
						} else {
							// gallery: let the WebView load its local config page itself
							return false;
						}
					} catch(Exception e) {
						e.printStackTrace();
					}

					// Every branch that does not return false ends here, including after a caught
					// exception, so the WebView never loads those URLs itself.
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					// Runs after each real page load, skipping javascript: URLs, and calls the
					// page function that matches the open flag fixed when the fragment was
					// created.
					if(getArguments().getBoolean(ARG_IS_OEFFNUNGSZEITEN, false)) {
						if(!url.startsWith("javascript:")) {
							if(getArguments().getBoolean(ARG_OEFFNUNGSZEITEN_OPEN, false)) {
								Log.d("at.selvonix.selvonix.WebViewFragment", "we're currently OPEN!");
								view.loadUrl("javascript:oeffnungszeitenOpen()");
							} else {
								Log.d("at.selvonix.selvonix.WebViewFragment", "we're currently CLOSED!");
								view.loadUrl("javascript:oeffnungszeitenClosed()");
							}
						}
					}

					/* populate the contact form with the previously used sender */

					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					// The sender saved by sendContactForm after an online submission; an empty
					// default means nothing is filled in.
					String contact_sender = sp.getString("contact_sender", "");
					if(!contact_sender.equals("")) {
						// filter quotation marks
						contact_sender = StringUtils.replaceChars(contact_sender, "'\"", null);
						view.loadUrl("javascript:$('#contact_sender').val(" + jsString(contact_sender) + ");");
					}
				}
			});

			wv.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
				}
			});

			// Touches request focus on down and up; returning false still lets the WebView handle
			// the event itself.
			wv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_UP:
							if(!v.hasFocus()) {
								v.requestFocus();
							}
							break;
					}

					return false;
				}
			});

			// selvoNix may still be null here; setSelvoNix forwards a later value to this bridge.
			javascriptInterface = new JavascriptInterface(getActivity(), selvoNix);
			// Page scripts reach the bridge's annotated methods as the global object "Android".
			wv.addJavascriptInterface(javascriptInterface, "Android");

			String urlString = "file://" + getActivity().getFilesDir() + "/config/" + att + "/index.html";
			wv.loadUrl(urlString);
		} else {
			/*
			 * external mode: load a full web page
			 */
			String url = getArguments().getString(ARG_URL);

			ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			// Connectivity is checked once, at view creation; without an active, connected network
			// the bundled offline.html is shown instead of ARG_URL.
			if(networkInfo == null || !networkInfo.isConnected()) {
				url = "file:///android_asset/offline.html";
			}

			final Activity activity = getActivity();

			wv.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					try {
						if(url.startsWith("tel:")) {
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse(url));
							startActivity(intent);
						} else if(url.startsWith("mailto:")) {
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("message/rfc822");
							intent.putExtra(Intent.EXTRA_EMAIL , new String[]{ url.substring(7) });
							startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
						} else {
							// Every other URL is loaded in this same WebView, so full web pages
							// stay inside the fragment; true is returned because the load is
							// started by hand.
							view.loadUrl(url);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}

					return true;
				}

				@Override
				public void onLoadResource(WebView view, String url) {
					// Each resource load shows the bar and resets it to 0 until onProgressChanged
					// reports again.
					activity.setProgressBarVisibility(true);
					activity.setProgress(0);
					super.onLoadResource(view, url);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					activity.setProgressBarVisibility(false);
					super.onPageFinished(view, url);
				}
			});

			wv.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// Activity progress runs from 0 to 10000 and WebView progress from 0 to 100,
					// e.g. 45 becomes 4500.
					activity.setProgress(newProgress * 100);
					super.onProgressChanged(view, newProgress);
				}
			});

			wv.loadUrl(url);
		}

		return v;
	}

	private static String jsString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}

	public void setSelvoNix(SelvoNix r) {
		selvoNix = r;
		// The bridge exists only after onCreateView in internal mode; otherwise the value is just
		// kept for when the bridge is built.
		if(javascriptInterface != null) {
			javascriptInterface.setSelvoNix(r);
		}
	}

	/**
	 * goBack() proxies through to the WebView's internal goBack(), but only
	 * if the WebView is being used in "external_mode" (mode that is used for
	 * displaying full webpages instead of the internal app-webviews) or as
	 * a gallery.
	 *
	 * @return true if the internal WebView was able to go back, false if not
	 */
	public boolean goBack() {
		// In internal mode with no gallery flag, the back press is left to the caller even if the
		// WebView has history.
		if(getArguments().getBoolean(ARG_EXTERNAL_MODE, false) || getArguments().getBoolean(ARG_IS_GALLERY, false)) {
			WebView wv = (WebView) getView().findViewById(R.id.webView);
			if(wv != null) {
				if(wv.canGoBack()) {
					wv.goBack();
					return true;
				}
			}
		}

		return false;
	}

	class JavascriptInterface {
		private static final String TAG = "at.selvonix.WebViewFragment.JavascriptInterface";
		private Context context = null;
		private SelvoNix selvoNix = null;

		public JavascriptInterface(Context ctx, SelvoNix r) {
			context = ctx;
			selvoNix = r;
		}

		public void setSelvoNix(SelvoNix r) {
			selvoNix = r;
		}

		@android.webkit.JavascriptInterface
		public void sendContactForm(String fields_json) {
			/* contact form */
			try {
				// Expects a flat JSON object; every value is read with getString and sent as a
				// form field with the same name.
				JSONObject fields = new JSONObject(fields_json);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				Iterator<?> keys = fields.keys();

				String contact_sender = "";

				while(keys.hasNext()) {
					String key = (String) keys.next();
					Log.d(TAG, key + " = " + fields.getString(key));
					params.add(new BasicNameValuePair(key, fields.getString(key)));

					// Remembers the sender so it can be saved and filled in on later page loads.
					if(key.equals("contact_sender")) {
						contact_sender = fields.getString(key);
					}
				}

				ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

				// Requires selvoNix to be set; its token and version go with the submission.
				if(networkInfo != null && networkInfo.isConnected()) {
					String result = SelvoNixAPI.contactFormSubmit(
						params,
						selvoNix.securityToken,
						Installation.installationId(context),
						AppConfig.PARSER_GENERATION,
						context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
						selvoNix.version
					);

					// The server reply counts as success only when it starts with "OK"; any other
					// reply is shown to the user in the error toast.
					if(result.startsWith("OK")) {
						Toast.makeText(context, "Kontaktformular erfolgreich versandt!", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, "Fehler beim Senden des Kontaktformulars: " + result, Toast.LENGTH_LONG).show();
					}

					/* store sender info in the preferences */
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					// Saved after any online attempt, even one the server rejected, but never when
					// the sender was empty.
					if(!contact_sender.equals("")) {
						sp.edit().putString("contact_sender", contact_sender).apply();
					}
				} else {
					Toast.makeText(context, "Für das Versenden des Kontaktformulars ist eine Internetverbindung erforderlich!", Toast.LENGTH_LONG).show();
				}
			} catch(JSONException e) {
				// A malformed JSON string is only logged; the user sees no toast.
				Log.e(TAG, "JSON decode failed, JSON was: " + fields_json);
			} catch(PackageManager.NameNotFoundException e) {
				// Thrown by getPackageInfo when the app's own package name cannot be found.
				e.printStackTrace();
			}
		}

		@android.webkit.JavascriptInterface
		public void shareNewsItem(String fields_json, String method, String newsItemId) {
			try {
				JSONObject fields = new JSONObject(fields_json);
				Map<String, String> params = new HashMap<String, String>();
				Iterator<?> keys = fields.keys();

				while(keys.hasNext()) {
					String key = (String) keys.next();
					Log.d(TAG, key + " = " + fields.getString(key));

					// Values are kept as strings under their JSON keys; the share fields are then
					// looked up by news item ID.
					params.put(key, fields.getString(key));
				}

				if(method.equals("facebook")) {
					FacebookDialog.ShareDialogBuilder sb = new FacebookDialog.ShareDialogBuilder((Activity) context);
					// E.g. news item 42 gives SHARED_URL/news/<app_id>/42/, used as the shared
					// link and as the base for the picture path.
					String sharedUrl = String.format(Locale.US, "%s/news/%s/%s/", SelvoNixAPI.SHARED_URL, selvoNix.app_id, newsItemId);
					sb.setApplicationName("regio.app");

					// Fields are named news-<id>-titel, news-<id>-text and news-<id>-bild; any
					// that are missing are left unset on the dialog.
					if(params.get("news-" + newsItemId + "-titel") != null) sb.setName(params.get("news-" + newsItemId + "-titel"));
					if(params.get("news-" + newsItemId + "-text" ) != null) sb.setDescription(params.get("news-" + newsItemId + "-text"));
					if(params.get("news-" + newsItemId + "-bild" ) != null) sb.setPicture(sharedUrl + "content/" + params.get("news-" + newsItemId + "-bild"));

					FacebookDialog shareDialog = sb.setLink(sharedUrl).build();
					((MainActivity) context).presentFacebookShareDialog(shareDialog);
				} else {
					// Only "facebook" is handled; other methods are logged and ignored.
					Log.e(TAG, "Unsupported sharing method: " + method);
				}
			} catch(JSONException e) {
				Log.e(TAG, "JSON decode failed, JSON was: " + fields_json);
			}
		}
	}
}
