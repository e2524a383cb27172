// Stand-in del Google Maps SDK: la mappa non disegna nulla, tiene solo marker, percorso,
// tipo di mappa, camera e listener in campi privati.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	// marker presenti sulla mappa
	private final List<Marker> markers = new ArrayList<>();
	// linea del percorso (null se non c'è)
	private PolylineOptions polyline;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	// ultima posizione chiesta con animateCamera
	private CameraPosition cameraPosition;
	private OnMapLongClickListener onMapLongClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMarkerClickListener onMarkerClickListener;

	GoogleMap() {
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public void addPolyline(PolylineOptions options) {
		polyline = options;
	}

	public void animateCamera(CameraUpdate update) {
		cameraPosition = update.position;
		final CameraPosition arrivo = update.position;
		// a fine animazione la camera avvisa il suo listener, sul thread principale
		new Handler(Looper.getMainLooper()).post(() -> {
			if (onCameraChangeListener != null)
				onCameraChangeListener.onCameraChange(arrivo);
		});
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}
}
