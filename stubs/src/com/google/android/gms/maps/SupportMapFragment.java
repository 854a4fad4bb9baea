/*
 * Stand-in for Google Maps v2 (served versions lack getMap() and setOnCameraChangeListener, and a
 * map is a renderer): a plain map view that keeps the markers and the camera, shows each marker
 * and the open info window as views, and calls the app's listeners as a map does.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A vertical LinearLayout of labels takes the place of a rendered map.
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		map = new GoogleMap(view);
		return view;
	}

	public final GoogleMap getMap() {
		return map;
	}
}
