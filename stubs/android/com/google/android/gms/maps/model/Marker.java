// Stand-in del Google Maps SDK: marker posto sulla mappa da GoogleMap.addMarker.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;
	// lista dei marker della mappa che contiene questo marker
	private final List<Marker> mappa;

	// usato solo da GoogleMap.addMarker
	public Marker(MarkerOptions options, List<Marker> mappa) {
		position = options.getPosition();
		title = options.getTitle();
		icon = options.getIcon();
		this.mappa = mappa;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	// toglie il marker dalla mappa
	public void remove() {
		mappa.remove(this);
	}
}
