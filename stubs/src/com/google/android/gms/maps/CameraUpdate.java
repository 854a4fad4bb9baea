/*
 * Stand-in for Google Maps v2's CameraUpdate (see SupportMapFragment): a target and zoom, or
 * bounds that are fitted into the map's size less the padding (Web Mercator, 256 px tiles).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition apply(int width, int height) {
		if (bounds == null) {
			return new CameraPosition(target, zoom);
		}
		if (width <= 0 || height <= 0) {
			throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
		}
		// Google Maps fits bounds that cross the 180th meridian, but here they give a negative
		// span floored at 1e-9, so the latitude span alone sets the zoom.
		double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
		double ySpan = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / Math.PI * 180;
		double zoomX = Math.log((width - 2.0 * padding) * 360 / (256 * Math.max(lngSpan, 1e-9))) / Math.log(2);
		double zoomY = Math.log((height - 2.0 * padding) * 360 / (256 * Math.max(ySpan, 1e-9))) / Math.log(2);
		LatLng center = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
				(bounds.northeast.longitude + bounds.southwest.longitude) / 2);
		return new CameraPosition(center, (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY))));
	}

	private static double mercator(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 * Math.log((1 + sin) / (1 - sin));
	}
}
