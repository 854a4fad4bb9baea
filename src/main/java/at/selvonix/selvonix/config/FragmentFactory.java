/*
 * Builds the screen fragment for one configured feature by testing its runtime type; the first
 * matching branch wins. A Karte becomes an RAMapFragment whose arguments hold its parcelable
 * Standort list. Every other handled type becomes a WebViewFragment with an arguments bundle plus
 * the whole SelvoNix passed by setter. Most of those bundles carry the feature's attachments
 * string, the content background color and, for some types, a mode flag. A type that no branch
 * matches gives null, so callers must handle a null fragment.
 */
package at.selvonix.selvonix.config;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import at.selvonix.selvonix.R;
import at.selvonix.selvonix.RAMapFragment;
import at.selvonix.selvonix.WebViewFragment;
import at.selvonix.selvonix.model.AboutUs;
import at.selvonix.selvonix.model.Feature;
import at.selvonix.selvonix.model.FreeText;
import at.selvonix.selvonix.model.Gallery;
import at.selvonix.selvonix.model.Karte;
import at.selvonix.selvonix.model.Kontakt;
import at.selvonix.selvonix.model.News;
import at.selvonix.selvonix.model.Oeffnungszeiten;
import at.selvonix.selvonix.model.SelvoNix;
import at.selvonix.selvonix.model.Sync;
import at.selvonix.selvonix.model.WebSite;

public class FragmentFactory {
	/**
	 * ctx is used only to resolve the background color. r is needed both for the web view setter
	 * and for the opening-hours check, which reads all of r's features, not only f.
	 */
	public static Fragment fragmentForFeature(Context ctx, Feature f, SelvoNix r) {
		Fragment fragment = null;
		if (f instanceof Karte) {
			fragment = new RAMapFragment();
			Bundle args = new Bundle();
			// This works only because Standort implements Parcelable; the key string must equal
			// the one RAMapFragment reads.
			args.putParcelableArrayList("at.selvonix.standorte", ((Karte)f).standorte);
			fragment.setArguments(args);
		} else if (f instanceof Oeffnungszeiten) {
			Oeffnungszeiten oe = (Oeffnungszeiten)f;
			Bundle args = new Bundle();
			args.putString(WebViewFragment.ARG_ATTACHMENTS, oe.attachments);
			// The color is resolved here to an ARGB int, so the fragment receives a ready value
			// rather than a resource id.
			args.putInt("at.selvonix.contentbgcolor", ctx.getResources().getColor(R.color.content_bgcolor));
			args.putBoolean(WebViewFragment.ARG_IS_OEFFNUNGSZEITEN, true);
			// The open state is computed once, when the fragment is created, so the flag keeps
			// that value for as long as the bundle is reused.
			args.putBoolean(WebViewFragment.ARG_OEFFNUNGSZEITEN_OPEN, new OeffnungszeitenChecker().isOpen(r));
			WebViewFragment wvFragment = new WebViewFragment();
			// The SelvoNix is handed over by setter. It is not in the arguments bundle.
			wvFragment.setSelvoNix(r);
			fragment = wvFragment;
			fragment.setArguments(args);
		} else if (f instanceof Kontakt) {
			Kontakt k = (Kontakt)f;
			Bundle args = new Bundle();
			args.putString(WebViewFragment.ARG_ATTACHMENTS, k.attachments);
			args.putInt("at.selvonix.contentbgcolor", ctx.getResources().getColor(R.color.content_bgcolor));
			WebViewFragment wvFragment = new WebViewFragment();
			wvFragment.setSelvoNix(r);
			fragment = wvFragment;
			fragment.setArguments(args);
		} else if (f instanceof AboutUs) {
			AboutUs au = (AboutUs)f;
			Bundle args = new Bundle();
			args.putString(WebViewFragment.ARG_ATTACHMENTS, au.attachments);
			args.putInt("at.selvonix.contentbgcolor", ctx.getResources().getColor(R.color.content_bgcolor));
			WebViewFragment wvFragment = new WebViewFragment();
			wvFragment.setSelvoNix(r);
			fragment = wvFragment;
			fragment.setArguments(args);
		} else if (f instanceof FreeText) {
			FreeText ft = (FreeText)f;
			Bundle args = new Bundle();
			args.putString(WebViewFragment.ARG_ATTACHMENTS, ft.attachments);
			args.putInt("at.selvonix.contentbgcolor", ctx.getResources().getColor(R.color.content_bgcolor));
			WebViewFragment wvFragment = new WebViewFragment();
			wvFragment.setSelvoNix(r);
			fragment = wvFragment;
			fragment.setArguments(args);
		} else if(f instanceof WebSite) {
			WebSite ws = (WebSite)f;
			Bundle args = new Bundle();
			// WebSite passes a URL instead of attachments and switches the web view into external
			// mode.
			args.putString(WebViewFragment.ARG_URL, ws.url);
			args.putBoolean(WebViewFragment.ARG_EXTERNAL_MODE, true);
			args.putInt("at.selvonix.contentbgcolor", ctx.getResources().getColor(R.color.content_bgcolor));
			WebViewFragment wvFragment = new WebViewFragment();
			wvFragment.setSelvoNix(r);
			fragment = wvFragment;
			fragment.setArguments(args);
		} else if (f instanceof News) {
			News ne = (News)f;
			Bundle args = new Bundle();
			args.putString(WebViewFragment.ARG_ATTACHMENTS, ne.attachments);
			args.putInt("at.selvonix.contentbgcolor", ctx.getResources().getColor(R.color.content_bgcolor));
			// The IS_NEWS flag tells the web view to show its news mode for these attachments.
			args.putBoolean(WebViewFragment.ARG_IS_NEWS, true);
			WebViewFragment wvFragment = new WebViewFragment();
			wvFragment.setSelvoNix(r);
			fragment = wvFragment;
			fragment.setArguments(args);
		} else if (f instanceof Sync) {
			Sync sy = (Sync)f;
			Bundle args = new Bundle();
			args.putString(WebViewFragment.ARG_ATTACHMENTS, sy.attachments);
			args.putInt("at.selvonix.contentbgcolor", ctx.getResources().getColor(R.color.content_bgcolor));
			WebViewFragment wvFragment = new WebViewFragment();
			wvFragment.setSelvoNix(r);
			fragment = wvFragment;
			fragment.setArguments(args);
		} else if(f instanceof Gallery) {
			Gallery ga = (Gallery)f;
			Bundle args = new Bundle();
			args.putString(WebViewFragment.ARG_ATTACHMENTS, ga.attachments);
			args.putInt("at.selvonix.contentbgcolor", ctx.getResources().getColor(R.color.content_bgcolor));
			// The IS_GALLERY flag tells the web view to show its gallery mode for these
			// attachments.
			args.putBoolean(WebViewFragment.ARG_IS_GALLERY, true);
			WebViewFragment wvFragment = new WebViewFragment();
			wvFragment.setSelvoNix(r);
			fragment = wvFragment;
			fragment.setArguments(args);
		}
		// Still null when f is null, because instanceof is false for null, or when f has an
		// unhandled subtype.
		return fragment;
	}
}
