/*
 * Stand-in for Google Maps v2's GoogleMap (see SupportMapFragment): markers are shown as labels,
 * the camera is kept as a CameraPosition, and the open info window is shown in the map's view.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final ViewGroup view;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2.0f);
	private InfoWindowAdapter infoWindowAdapter = null;
	private OnCameraChangeListener cameraChangeListener = null;
	private OnInfoWindowClickListener infoWindowClickListener = null;
	private View infoWindow = null;

	GoogleMap(ViewGroup mapView) {
		view = mapView;
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				cameraChanged();
			}
		});
	}

	/**
	 * Unlike Google Maps, which draws a marker icon at its position, this stub adds a text label
	 * with the title to a vertical list and ignores the position; tapping the label opens the
	 * marker's info window.
	 */
	public final Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(this, options);
		TextView label = new TextView(view.getContext());
		label.setText(options.getTitle());
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				marker.showInfoWindow();
			}
		});
		view.addView(label);
		return marker;
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public final CameraPosition getCameraPosition() {
		return camera;
	}

	public final void moveCamera(CameraUpdate update) {
		camera = update.apply(view.getWidth(), view.getHeight());
		view.post(new Runnable() {
			@Override
			public void run() {
				cameraChanged();
			}
		});
	}

	private void cameraChanged() {
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	/** Called by Marker.showInfoWindow; the window is drawn with the map's next frame. */
	public void showInfoWindow(final Marker marker) {
		view.post(new Runnable() {
			@Override
			public void run() {
				drawInfoWindow(marker);
			}
		});
	}

	/** The adapter's window or contents, else title and snippet. */
	private void drawInfoWindow(final Marker marker) {
		View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
		// Here the contents view becomes the whole window, whereas Google Maps places it inside
		// its default frame.
		if (window == null && infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoContents(marker);
		}
		if (window == null) {
			TextView text = new TextView(view.getContext());
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			window = text;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		if (infoWindow != null) {
			view.removeView(infoWindow);
		}
		infoWindow = window;
		view.addView(window);
	}
}
